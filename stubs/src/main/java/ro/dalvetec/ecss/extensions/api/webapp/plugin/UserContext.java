package ro.dalvetec.ecss.extensions.api.webapp.plugin;

import java.util.Map;

/**
 * Stand-in for the editor engine's user context (the engine is not part of this code): the headers
 * of a user's request and the id of the user's session.
 */
public class UserContext {

  private final Map<String, String> headers;

  private final String sessionId;

  /**
   * @param headers The request headers, one value per name.
   * @param sessionId The user's session id.
   */
  public UserContext(Map<String, String> headers, String sessionId) {
    this.headers = headers;
    this.sessionId = sessionId;
  }

  /**
   * @return The request headers, one value per name.
   */
  public Map<String, String> getHeaders() {
    return headers;
  }

  /**
   * @return The user's session id.
   */
  public String getSessionId() {
    return sessionId;
  }
}
