package ro.dalvetec.basic.util;

/**
 * Equality checks.
 */
public class Equaler {

  private Equaler() {
  }

  /**
   * @param first An object, may be <code>null</code>.
   * @param second Another object, may be <code>null</code>.
   * @return <code>true</code> when both are <code>null</code> or the first equals the second.
   */
  public static boolean verifyEquals(Object first, Object second) {
    return first == null ? second == null : first.equals(second);
  }
}
