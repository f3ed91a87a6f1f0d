package ro.dalvetec.servlet.patches;

/**
 * A node has no id (yet) in a document model's index, so a position relative to it cannot be named
 * to that model's client.
 */
public class IdNotGeneratedException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What has no id.
   */
  public IdNotGeneratedException(String message) {
    super(message);
  }
}
