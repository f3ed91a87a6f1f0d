package ro.dalvetec.ecss.webapp.auth;

import ro.dalvetec.ecss.extensions.api.webapp.plugin.UserContext;

/**
 * Stand-in for the editor engine's application login provider, contributed by a plugin (the
 * engine is not part of this code). Plugins declare their providers as Java services
 * (<code>META-INF/services</code>).
 */
public interface ApplicationAuthenticationProvider {

  /**
   * @return The provider's name, the one the option <code>application.authentication</code> holds.
   */
  String getName();

  /**
   * @return The path of the provider's icon, relative to <code>app/authenticate.html</code>, or
   *         <code>null</code>.
   */
  String getIcon();

  /**
   * @return The path under which the provider receives the answers of its sign-in service,
   *         relative to <code>app/authenticate.html</code>.
   */
  String getCallbackPath();

  /**
   * Tries to sign the user in without showing a page; on success the user is in the
   * {@link ApplicationUserStore} under the user context's session id.
   *
   * @param userContext The request headers and session id of the user.
   * @param requestPathWithQuery The requested path, with its query.
   */
  void authenticateWithoutRedirect(UserContext userContext, String requestPathWithQuery);
}
