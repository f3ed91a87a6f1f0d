package ro.dalvetec.servlet.util;

import java.util.Optional;

import ro.dalvetec.ecss.extensions.api.webapp.access.InternalWebappPluginWorkspace;
import ro.dalvetec.ecss.webapp.auth.ApplicationUser;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;
import ro.dalvetec.servlet.admin.ApplicationAuthenticationProviderManager;

/**
 * Utility class for getting the authenticated user.
 */
public class ApplicationUserUtils {
  
  /**
   * Private constructor.
   */
  private ApplicationUserUtils() {
    // Nothing
  }
  
  /**
   * Recovers the authenticated user name for the provided context.
   * 
   * @param contextId The authentication context id.
   * 
   * @return the authenticated user name or <code>null</code>
   */
  public static String getAuthenticatedUserName(String contextId) {
    // When application authentication is off, the workspace is not consulted.
    if (!ApplicationAuthenticationProviderManager.isApplicationAuthenticationEnabled()) {
      return null;
    }
    
    // The cast fails with ClassCastException if the workspace is of another type.
    InternalWebappPluginWorkspace pluginWorkspace = (InternalWebappPluginWorkspace) PluginWorkspaceProvider
        .getPluginWorkspace();
    
    Optional<ApplicationUser> authenticatedUserOpt = pluginWorkspace.getApplicationAuthenticationManager()
        .getApplicationUserStore()
        .getApplicationUser(contextId);
    // An unknown context id also yields null, so null does not tell a disabled feature from a
    // missing user.
    if (authenticatedUserOpt.isPresent()) {
      ApplicationUser applicationUser = authenticatedUserOpt.get();
      return applicationUser.getName();
    }
    
    return null;
  }
}
