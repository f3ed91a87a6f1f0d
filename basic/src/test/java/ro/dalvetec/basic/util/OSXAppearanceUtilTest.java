/*
 * Checks the macOS appearance query in two ways. Loaded normally, it reports no blue appearance.
 * Loaded again through a fresh class loader that sees only the utility's own code location and the
 * platform classes, it falls back to reporting blue.
 */
package ro.dalvetec.basic.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

/**
 * The macOS appearance, as the look-and-feel utility tells it.
 */
class OSXAppearanceUtilTest {

  @Test
  void graphiteIsNotBlue() {
    assertFalse(OSXAppearanceUtil.isBlueAppearance());
  }

  @Test
  void blueWhenTheLookAndFeelIsMissing() throws Exception {
    // This is where the compiled utility comes from. Giving only this location to a new loader
    // makes that loader define its own copy of the class.
    URL classes = OSXAppearanceUtil.class.getProtectionDomain().getCodeSource().getLocation();
    try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
      Class<?> util = loader.loadClass(OSXAppearanceUtil.class.getName());
      // The copy belongs to another loader and cannot be cast to the normally loaded type, so the
      // static method is called through reflection with a null target.
      assertEquals(true, util.getMethod("isBlueAppearance").invoke(null));
    }
  }
}
