package ro.dalvetec.servlet.config;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionListener;

import ro.dalvetec.ecss.extensions.api.webapp.SessionStore;
import ro.dalvetec.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;
import ro.dalvetec.servlet.config.HttpServletRequestWithInternalSession.SessionWithInternalId;

/**
 * Drops the per-session values of a user session from the workspace's session store when its
 * session ends. It listens to the container's sessions (declared in <code>web.xml</code>) and to
 * the security framework's sessions (declared in <code>shiro.ini</code>), which are the ones in use.
 */
public class SessionLifeCycleListener implements HttpSessionListener, SessionListener {

  @Override
  public void sessionDestroyed(HttpSessionEvent event) {
    dropValues(event.getSession().getAttribute(SessionWithInternalId.INTERNAL_SESSION_ID_ATTR_NAME));
  }

  @Override
  public void onStart(Session session) {
    // Nothing is kept for a session before it gets values.
  }

  @Override
  public void onStop(Session session) {
    dropValues(session.getAttribute(SessionWithInternalId.INTERNAL_SESSION_ID_ATTR_NAME));
  }

  @Override
  public void onExpiration(Session session) {
    dropValues(session.getAttribute(SessionWithInternalId.INTERNAL_SESSION_ID_ATTR_NAME));
  }

  /**
   * @param internalSessionId The internal id of the ended session, <code>null</code> if it had none.
   */
  private static void dropValues(Object internalSessionId) {
    WebappPluginWorkspace workspace = PluginWorkspaceProvider.getPluginWorkspace();
    SessionStore sessionStore = workspace == null ? null : workspace.getSessionStore();
    if (internalSessionId != null && sessionStore != null) {
      sessionStore.invalidate((String) internalSessionId);
    }
  }
}
