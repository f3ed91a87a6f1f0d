package ro.dalvetec.ecss.extensions.api.webapp.plugin;

import java.io.IOException;

import ro.dalvetec.ecss.extensions.api.webapp.WebappMessage;

/**
 * Stand-in for the editor engine's I/O failure that the user can solve, such as a missing login
 * (the engine is not part of this code).
 */
public class UserActionRequiredException extends IOException {

  private final transient WebappMessage userMessage;

  /**
   * @param userMessage The message that tells the user what to do.
   */
  public UserActionRequiredException(WebappMessage userMessage) {
    this.userMessage = userMessage;
  }

  /**
   * @return The message that tells the user what to do.
   */
  public WebappMessage getUserMessage() {
    return userMessage;
  }
}
