package ro.dalvetec.basic.util;

/**
 * Thrown when a text is not a number in the expected range.
 */
public class NumberFormatException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   *
   * @param message The problem.
   */
  public NumberFormatException(String message) {
    super(message);
  }
}
