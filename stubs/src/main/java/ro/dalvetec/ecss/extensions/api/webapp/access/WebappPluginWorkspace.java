package ro.dalvetec.ecss.extensions.api.webapp.access;

import ro.dalvetec.ecss.extensions.api.webapp.SessionStore;
import ro.dalvetec.exml.workspace.api.PluginResourceBundle;
import ro.dalvetec.exml.workspace.api.util.UtilAccess;

/**
 * Stand-in for the editor engine's plugin workspace interface in the web application (the engine is
 * not part of this code).
 */
public interface WebappPluginWorkspace {

  /**
   * @return The store of per-user-session values.
   */
  SessionStore getSessionStore();

  /**
   * @return The translated messages.
   */
  PluginResourceBundle getResourceBundle();

  /**
   * @return The workspace's utilities, such as the expansion of editor variables.
   */
  UtilAccess getUtilAccess();

  /**
   * @param listener Told when the editing session of a document starts or closes.
   */
  void addEditingSessionLifecycleListener(WebappEditingSessionLifecycleListener listener);

  /**
   * @param listener Told when the editing session of a DITA map starts or closes.
   */
  void addDITAMapEditingSessionLifecycleListener(DITAMapEditingSessionLifecycleListener listener);
}
