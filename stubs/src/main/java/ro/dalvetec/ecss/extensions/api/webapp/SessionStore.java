package ro.dalvetec.ecss.extensions.api.webapp;

/**
 * Stand-in for the editor engine's per-user-session value store interface (the engine is not part
 * of this code); the webapp gives the implementation.
 */
public interface SessionStore {

  /**
   * Drops every value of a user session.
   *
   * @param userSessionId The user session id.
   */
  void invalidate(String userSessionId);

  /**
   * Gives the user session a new session cookie.
   *
   * @param userSessionId The user session id.
   */
  void refreshSessionCookie(String userSessionId);
}
