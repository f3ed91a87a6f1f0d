/*
 * Reads and writes the single application authentication provider name kept in the global options
 * under "application.authentication", stored as a one-element string array.
 * getSelectedAuthProvider supplies the stored name, and getActiveAuthProvider resolves it against
 * the providers the workspace's authentication manager reports. setAuthProvider is the only writer
 * here, and a blank name clears the setting.
 */
package ro.dalvetec.servlet.admin;

import java.util.List;
import java.util.Optional;

import ro.dalvetec.ecss.extensions.api.webapp.access.InternalWebappPluginWorkspace;
import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationManager;
import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationProvider;
import ro.dalvetec.exml.options.Options;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Manager for application authentication.
 */
public class ApplicationAuthenticationProviderManager {
  
  /**
   * @return The current active authentication provider
   */
  public static Optional<ApplicationAuthenticationProvider> getActiveAuthProvider() {
    // A null name means no provider was ever saved or it was cleared, so the workspace is not
    // consulted.
    String selectedAuthenticationProvider = getSelectedAuthProvider();
    if(selectedAuthenticationProvider == null) {
      return Optional.empty();
    }

    InternalWebappPluginWorkspace pluginWorkspace = (InternalWebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
    ApplicationAuthenticationManager applicationAuthenticationManager = pluginWorkspace.getApplicationAuthenticationManager();
    List<ApplicationAuthenticationProvider> applicationAuthenticationProviders = 
        applicationAuthenticationManager.getApplicationAuthenticationProviders();
    // The name match is exact and case-sensitive, and the first matching provider wins; a saved
    // name with no matching provider also yields empty.
    for (ApplicationAuthenticationProvider authProvider : applicationAuthenticationProviders) {
      if(authProvider.getName().equals(selectedAuthenticationProvider)) {
        return Optional.of(authProvider);
      }
    }
    return Optional.empty();
  }
  
  /**
   * @return The selected authentication provider
   */
  public static String getSelectedAuthProvider() {
    String appAuthenticafication = null;
    String[] option = Options.getInstance().getStringArrayProperty("application.authentication");
    
    // Only the first array element is used; a missing or zero-length array both give null.
    if(option != null && option.length > 0) {
      appAuthenticafication = option[0];
    }
    
    return appAuthenticafication;
  }

  /**
   * @param authProviderName Sets the provider
   */
  public static void setAuthProvider(String authProviderName) {
    Options options = Options.getInstance();
    // Null, empty or whitespace-only input removes the key, so "  " disables authentication rather
    // than saving a blank name.
    if(authProviderName == null || authProviderName.trim().isEmpty()) {
      options.remove("application.authentication");
    } else {
      options.setStringArrayProperty("application.authentication", new String[]{authProviderName});
    }
  }

  /**
   * @return True if application authentication is enabled
   */
  public static boolean isApplicationAuthenticationEnabled() {
    String[] option = Options.getInstance().getStringArrayProperty("application.authentication");
    // This checks only that something is stored, not that a provider of that name exists.
    return option != null && option.length > 0;
  }
}
