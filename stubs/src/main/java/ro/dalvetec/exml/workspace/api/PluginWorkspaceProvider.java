package ro.dalvetec.exml.workspace.api;

import ro.dalvetec.ecss.extensions.api.webapp.access.WebappPluginWorkspace;

/**
 * Stand-in for the editor engine's access point to the plugin workspace (the engine is not part of
 * this code): it gives the workspace that the application installed at its start.
 */
public class PluginWorkspaceProvider {

  /**
   * The installed workspace.
   */
  private static volatile WebappPluginWorkspace pluginWorkspace;

  private PluginWorkspaceProvider() {
  }

  /**
   * @return The installed workspace, <code>null</code> before the start.
   */
  public static WebappPluginWorkspace getPluginWorkspace() {
    return pluginWorkspace;
  }

  /**
   * @param workspace The workspace to install.
   */
  public static void setPluginWorkspace(WebappPluginWorkspace workspace) {
    pluginWorkspace = workspace;
  }
}
