package com.jidesoft.plaf.aqua;

/**
 * Test input: the look-and-feel utility that OSXAppearanceUtil asks by reflection, set to "Graphite".
 */
public class AquaJideUtils {

  /**
   * @return <code>true</code>: the "Graphite" appearance.
   */
  public static boolean isGraphite() {
    return true;
  }
}
