package ro.dalvetec.basic.util;

import java.lang.reflect.Method;

/**
 * Used to access Operating system look and feel settings.
 *
 */
public class OSXAppearanceUtil {

  /**
   * <code>true</code> if we have "Blue" appearance in MacOSX.
   * "Graphite" appearance is <code>false</code>.
   * It has any meaning only in MacOSX.
   */
  private static final Boolean isBlueAppearanceMacLF = computeIsBlueAppearanceMacLF();
  
  /**
   * Computes that at class loading time.
   * @return see {@link #isBlueAppearanceMacLF}
   */
  private static Boolean computeIsBlueAppearanceMacLF() {
    Boolean isBlueAppearanceMacLF = null;
    try {
      // Reflection is used so this class loads and runs even when the JIDE Aqua class is absent.
      Class<?> jideUtils = Class.forName("com.jidesoft.plaf.aqua.AquaJideUtils");
      Method isGraphiteMeth = jideUtils.getMethod("isGraphite");
      isBlueAppearanceMacLF = !(Boolean)isGraphiteMeth.invoke(null);
    } catch (Throwable t) {
      // Any failure, including a missing class or a non-Mac platform, falls back to Blue.
      isBlueAppearanceMacLF = Boolean.TRUE;
    }

    return isBlueAppearanceMacLF;
  }
  
  /**
   * Private constructor to prevent instantiation of this class.
   */
  private OSXAppearanceUtil() {}

  /**
   * @return <code>true</code> if on Mac OS X this is the "Blue" default appearance.
   */
  public static boolean isBlueAppearance() {
    // Never null here, because both paths of the computation assign a value before it is unboxed.
    return isBlueAppearanceMacLF;
  }
}
