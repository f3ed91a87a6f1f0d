package ro.dalvetec.adminauth.oidc;

import com.github.scribejava.core.builder.api.DefaultApi20;

/**
 * The coordinates of one OpenID Connect provider, set from <code>shiro.ini</code>: its authorization,
 * token and user info endpoints, this application's client id and secret there, and the provider's
 * name.
 */
public class OidcApi extends DefaultApi20 {

  private String authorizationBaseUrl;
  private String accessTokenEndpoint;
  private String userInfoEndpoint;
  private String clientId;
  private String clientSecret;
  private String providerName;

  @Override
  protected String getAuthorizationBaseUrl() {
    return authorizationBaseUrl;
  }

  /**
   * @param authorizationBaseUrl The provider's authorization endpoint.
   */
  public void setAuthorizationBaseUrl(String authorizationBaseUrl) {
    this.authorizationBaseUrl = authorizationBaseUrl;
  }

  /**
   * @return The provider's token endpoint.
   */
  @Override
  public String getAccessTokenEndpoint() {
    return accessTokenEndpoint;
  }

  /**
   * @param accessTokenEndpoint The provider's token endpoint.
   */
  public void setAccessTokenEndpoint(String accessTokenEndpoint) {
    this.accessTokenEndpoint = accessTokenEndpoint;
  }

  /**
   * @return The provider's user info endpoint.
   */
  public String getUserInfoEndpoint() {
    return userInfoEndpoint;
  }

  /**
   * @param userInfoEndpoint The provider's user info endpoint.
   */
  public void setUserInfoEndpoint(String userInfoEndpoint) {
    this.userInfoEndpoint = userInfoEndpoint;
  }

  /**
   * @return This application's client id at the provider.
   */
  public String getClientId() {
    return clientId;
  }

  /**
   * @param clientId This application's client id at the provider.
   */
  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  /**
   * @return This application's client secret at the provider.
   */
  public String getClientSecret() {
    return clientSecret;
  }

  /**
   * @param clientSecret This application's client secret at the provider.
   */
  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  /**
   * @return The provider's name, for the login page.
   */
  public String getProviderName() {
    return providerName;
  }

  /**
   * @param providerName The provider's name, for the login page.
   */
  public void setProviderName(String providerName) {
    this.providerName = providerName;
  }
}
