package ro.dalvetec.ecss.extensions.api.webapp;

/**
 * Stand-in for the editor engine's message to show to a web user (the engine is not part of this
 * code).
 */
public class WebappMessage {

  private final int type;
  private final String title;
  private final String message;
  private final boolean closable;

  /**
   * Constructor.
   *
   * @param type The severity: 0 information, 1 warning, 2 error.
   * @param title The title, <code>null</code> for none.
   * @param message The message.
   * @param closable <code>true</code> when the user can close the message.
   */
  public WebappMessage(int type, String title, String message, boolean closable) {
    this.type = type;
    this.title = title;
    this.message = message;
    this.closable = closable;
  }

  /**
   * @return The severity: 0 information, 1 warning, 2 error.
   */
  public int getType() {
    return type;
  }

  /**
   * @return The title, <code>null</code> for none.
   */
  public String getTitle() {
    return title;
  }

  /**
   * @return The message.
   */
  public String getMessage() {
    return message;
  }

  /**
   * @return <code>true</code> when the user can close the message.
   */
  public boolean isClosable() {
    return closable;
  }
}
