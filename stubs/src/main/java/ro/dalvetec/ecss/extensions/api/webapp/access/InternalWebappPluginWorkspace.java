package ro.dalvetec.ecss.extensions.api.webapp.access;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ro.dalvetec.ecss.extensions.api.webapp.SessionStore;
import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationManager;
import ro.dalvetec.exml.workspace.api.PluginResourceBundle;
import ro.dalvetec.exml.workspace.api.util.UtilAccess;

/**
 * Stand-in for the editor engine's plugin workspace of the web application (the engine is not part
 * of this code). The web application installs one at its start and hands it the services it
 * implements itself, such as the session store.
 */
public class InternalWebappPluginWorkspace implements WebappPluginWorkspace {

  /**
   * The store of per-user-session values.
   */
  private volatile SessionStore sessionStore;

  /**
   * The listeners of document editing sessions.
   */
  private final List<WebappEditingSessionLifecycleListener> editingSessionListeners = new CopyOnWriteArrayList<>();

  /**
   * The application login providers and signed-in users.
   */
  private final ApplicationAuthenticationManager applicationAuthenticationManager =
      new ApplicationAuthenticationManager();

  /**
   * The workspace's utilities.
   */
  private final UtilAccess utilAccess = new UtilAccess();

  @Override
  public SessionStore getSessionStore() {
    return sessionStore;
  }

  /**
   * @return Messages that are their own keys: the engine's translations are not here.
   */
  @Override
  public PluginResourceBundle getResourceBundle() {
    return key -> key;
  }

  @Override
  public UtilAccess getUtilAccess() {
    return utilAccess;
  }

  /**
   * @return The application login providers and signed-in users.
   */
  public ApplicationAuthenticationManager getApplicationAuthenticationManager() {
    return applicationAuthenticationManager;
  }

  /**
   * @param sessionStore The store of per-user-session values.
   */
  public void setSessionStore(SessionStore sessionStore) {
    this.sessionStore = sessionStore;
  }

  @Override
  public void addEditingSessionLifecycleListener(WebappEditingSessionLifecycleListener listener) {
    editingSessionListeners.add(listener);
  }

  @Override
  public void addDITAMapEditingSessionLifecycleListener(DITAMapEditingSessionLifecycleListener listener) {
    // The stand-in opens no DITA map editing sessions.
  }

  /**
   * Tells the listeners of document editing sessions that one started.
   *
   * @param docId The id of the opened document.
   */
  public void fireEditingSessionStarted(String docId) {
    editingSessionListeners.forEach(listener -> listener.editingSessionStarted(docId));
  }

  /**
   * Tells the listeners of document editing sessions that one closed.
   *
   * @param docId The id of the closed document.
   */
  public void fireEditingSessionClosed(String docId) {
    editingSessionListeners.forEach(listener -> listener.editingSessionClosed(docId));
  }
}
