package ro.dalvetec.adminauth.oidc;

import java.io.Serializable;

/**
 * An admin signed in through OpenID Connect: the provider's user id ("sub"), email and name.
 */
public final class OidcPrincipal implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String userId;
  private final String email;
  private final String name;

  /**
   * @param userId The user's id at the provider ("sub").
   * @param email The user's email, may be <code>null</code>.
   * @param name The user's name, may be <code>null</code>.
   */
  public OidcPrincipal(String userId, String email, String name) {
    this.userId = userId;
    this.email = email;
    this.name = name;
  }

  /**
   * @return The user's name (or email), else the id.
   */
  @Override
  public String toString() {
    return name != null ? name : email != null ? email : userId;
  }
}
