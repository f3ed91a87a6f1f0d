package ro.dalvetec.ecss.extensions.api;

/**
 * Stand-in for the editor engine's error of an editor operation, reported to the client (the engine
 * is not part of this code).
 */
public class AuthorOperationException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What went wrong.
   */
  public AuthorOperationException(String message) {
    super(message);
  }
}
