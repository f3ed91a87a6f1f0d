package ro.dalvetec.adminauth.oidc;

import org.apache.shiro.authc.BearerToken;

/**
 * An oauth security token to encapsulate both a principal and 
 * the security token used to authenticate.
 */
public class OidcToken extends BearerToken {

  /**
   * Serializable UID.
   */
  private static final long serialVersionUID = -7725227571967096452L;
  
  private OidcPrincipal oidcPrincipal;
  
  public OidcToken(OidcPrincipal oidcPrincipal, String token, String host) {
    super(token, host);
    this.oidcPrincipal = oidcPrincipal;
  }
  
  /**
   * BearerToken would report the token string as the principal. This returns the OidcPrincipal,
   * while getCredentials still yields the token.
   */
  @Override
  public OidcPrincipal getPrincipal() {
      return oidcPrincipal ;
  }
}
