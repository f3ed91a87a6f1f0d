package ro.dalvetec.ecss.webapp.auth;

import java.util.Map;

import ro.dalvetec.ecss.extensions.api.webapp.access.InternalWebappPluginWorkspace;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.UserContext;
import ro.dalvetec.exml.options.Options;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Stand-in for a sign-in service's application login provider (the sign-in services are not part
 * of this code): it signs the user in silently under the name that a request header carries, as a
 * front proxy that has already checked the user would send it. The option {@value #HEADER_OPTION}
 * names the header; without it nobody is signed in. The provider's icon and callback are served by
 * its plugin (not part of this code either).
 */
public class HeaderAuthenticationProvider implements ApplicationAuthenticationProvider {

  /**
   * The option that names the header holding the user name.
   */
  public static final String HEADER_OPTION = "application.authentication.header";

  @Override
  public String getName() {
    return "header";
  }

  @Override
  public String getIcon() {
    return "../plugin-resources/header-auth/icon.svg";
  }

  @Override
  public String getCallbackPath() {
    return "../plugins-dispatcher/header-auth/callback";
  }

  @Override
  public void authenticateWithoutRedirect(UserContext userContext, String requestPathWithQuery) {
    String header = Options.getInstance().getStringProperty(HEADER_OPTION);
    if (header == null || header.trim().isEmpty()) {
      return;
    }
    for (Map.Entry<String, String> entry : userContext.getHeaders().entrySet()) {
      // Header names are case-insensitive.
      if (entry.getKey().equalsIgnoreCase(header.trim()) && entry.getValue() != null
          && !entry.getValue().trim().isEmpty()) {
        ((InternalWebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace())
            .getApplicationAuthenticationManager().getApplicationUserStore()
            .setApplicationUser(userContext.getSessionId(), new ApplicationUser(entry.getValue().trim()));
        return;
      }
    }
  }
}
