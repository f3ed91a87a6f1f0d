package ro.dalvetec.servlet.errors;

/**
 * An exception whose message is meant to be shown to the user as it is.
 */
public class UserReadableException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The message shown to the user. No cause is set, so that subclasses can call
   * initCause.
   */
  public UserReadableException(String message) {
    super(message);
  }
}
