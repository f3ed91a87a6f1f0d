package ro.dalvetec.ecss.webapp.auth;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the editor engine's store of the signed-in application users (the engine is not
 * part of this code): one user per session id, kept in memory.
 */
public class ApplicationUserStore {

  private final Map<String, ApplicationUser> users = new ConcurrentHashMap<>();

  /**
   * @param sessionId The session id.
   *
   * @return The user signed in for the session, if any.
   */
  public Optional<ApplicationUser> getApplicationUser(String sessionId) {
    return Optional.ofNullable(users.get(sessionId));
  }

  /**
   * Signs a user in for a session.
   *
   * @param sessionId The session id.
   * @param user The user.
   */
  public void setApplicationUser(String sessionId, ApplicationUser user) {
    users.put(sessionId, user);
  }
}
