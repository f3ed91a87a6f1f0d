package ro.dalvetec.basic.util;

import java.util.Locale;

/**
 * Tells the operating system that runs this JVM.
 */
public class PlatformDetector {

  private PlatformDetector() {
  }

  /**
   * @return <code>true</code> on macOS.
   */
  public static boolean isMacOS() {
    return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
  }
}
