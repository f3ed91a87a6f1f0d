/*
 * Shiro realm that accepts only tokens whose class is exactly OidcToken and turns them into an
 * account holding the single role "admin". Authentication copies the token's principal and
 * credentials into a SimpleAccount; authorization builds a similar account from an OidcPrincipal,
 * without credentials. The OIDC API coordinates and the author URL are kept as settable properties
 * beside these checks.
 */
package ro.dalvetec.adminauth.oidc;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * The admin oauth security realm.
 */
public class OidcAuthAdminRealm extends AuthorizingRealm {
  
  /**
   * OIDC authorizing realm name.
   */
  public static final String REALM_NAME = "OidcAuthorizingRealm";
  
  /**
   * The OIDC API object containing the needed API coordinates.
   */
  private OidcApi oidcApi;
  
  /**
   * Author URL for redirects and links generation.
   */
  private String webAuthorUrl; 

  @Override
  public boolean supports(AuthenticationToken token) {
      boolean supports = false;
      // Support tokens of OidcToken type
      if (token != null) {
          Class<? extends AuthenticationToken> clazz = token.getClass();
          // This is an exact class comparison, so a subclass of OidcToken is not supported, and a
          // null token gives false.
          supports = clazz.equals(OidcToken.class);
      }
      return supports;
  }


  @Override
  protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
      Object availablePrincipal = getAvailablePrincipal(principals);
      
      // Only a principal of exactly OidcPrincipal class gets the admin role here; any other
      // principal gets null, so this realm adds no roles for it.
      if (availablePrincipal.getClass().equals(OidcPrincipal.class)) {    
        
        OidcPrincipal oidcPrincipal = (OidcPrincipal)availablePrincipal;  
        
        // Credentials are null because authorization needs only the principal and roles.
        SimpleAccount accountInfo = new SimpleAccount(oidcPrincipal, null, REALM_NAME);
        accountInfo.addRole("admin");

        return accountInfo;
      }
      return null;
  }

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token)
          throws AuthenticationException {

      // Shiro normally calls this only after supports() accepted the token, so the exception
      // covers other token types passed in directly.
      if (token.getClass().equals(OidcToken.class)) {
          OidcToken oidcToken = (OidcToken)token;
          // The credentials are the bearer access token taken from this same token, so the
          // credential check compares the token's value with itself.
          SimpleAccount accountInfo = new SimpleAccount(oidcToken.getPrincipal(), oidcToken.getCredentials(), REALM_NAME);
          accountInfo.addRole("admin");

          return accountInfo;
      } else {
          throw new AuthenticationException("Invalid token type.");
      }
  }

  /**
   * @return the oidcApi
   */
  public OidcApi getOidcApi() {
    return oidcApi;
  }
  
  /**
   * @param oidcApi the oidcApi to set
   */
  public void setOidcApi(OidcApi oidcApi) {
    this.oidcApi = oidcApi;
  }

  /**
   * @return the webAuthorUrl
   */
  public String getWebAuthorUrl() {
    return webAuthorUrl;
  }

  /**
   * @param webAuthorUrl the webAuthorUrl to set
   */
  public void setWebAuthorUrl(String webAuthorUrl) {
    this.webAuthorUrl = webAuthorUrl;
  }  
}
