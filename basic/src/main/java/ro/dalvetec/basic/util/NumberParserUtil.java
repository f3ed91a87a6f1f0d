package ro.dalvetec.basic.util;

/**
 * Parses decimal numbers, reporting bad text with the checked {@link NumberFormatException}.
 */
public class NumberParserUtil {

  private NumberParserUtil() {
  }

  /**
   * Parses a decimal int; leading zeros are allowed.
   *
   * @param text The text.
   * @return The number.
   * @throws NumberFormatException When the text is <code>null</code>, not a number or too large.
   */
  public static int parseInt(String text) throws NumberFormatException {
    try {
      return Integer.parseInt(text);
    } catch (java.lang.NumberFormatException e) {
      throw new NumberFormatException("Not an int: " + text);
    }
  }

  /**
   * Parses a decimal long; leading zeros are allowed.
   *
   * @param text The text.
   * @return The number.
   * @throws NumberFormatException When the text is <code>null</code>, not a number or too large.
   */
  public static long parseLong(String text) throws NumberFormatException {
    try {
      return Long.parseLong(text);
    } catch (java.lang.NumberFormatException e) {
      throw new NumberFormatException("Not a long: " + text);
    }
  }
}
