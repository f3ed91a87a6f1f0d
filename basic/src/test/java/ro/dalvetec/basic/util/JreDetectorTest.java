/*
 * Tests JreDetector's vendor checks, which read java.vm.vendor, and its version checks, which use
 * the runtime API or, when skipJREVersionAPI is set, the java.version property. It also tests
 * version-string parsing and JavaFX detection. Tests change global system properties and a static
 * flag, so each test instance captures the original values and restore puts them back after every
 * test.
 */
package ro.dalvetec.basic.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * JRE vendor and version checks, and JavaFX presence.
 */
class JreDetectorTest {

  private static final String VENDOR = "java.vm.vendor";
  private final String vendor = System.getProperty(VENDOR);
  private final String version = System.getProperty("java.version");

  @AfterEach
  void restore() {
    System.setProperty(VENDOR, vendor);
    System.setProperty("java.version", version);
    JreDetector.skipJREVersionAPI = false;
  }

  @Test
  void vendorChecks() {
    System.setProperty(VENDOR, "Oracle Corporation");
    // An Oracle vendor string counts as Sun.
    assertTrue(JreDetector.isSunJRE() && JreDetector.isSunOrIBMOrAppleJRE() && JreDetector.isSunJRE1_6_05OrGreater());
    assertFalse(JreDetector.isIBMJRE() || JreDetector.isAppleJRE());
    System.setProperty(VENDOR, "IBM Corporation");
    assertTrue(JreDetector.isIBMJRE() && JreDetector.isSunOrIBMOrAppleJRE());
    assertFalse(JreDetector.isSunJRE() || JreDetector.isSunJRE1_6_05OrGreater());
  }

  @Test
  void versionChecksOfTheRunningJava() throws Exception {
    // Without the skip flag, the first component equals the running runtime's feature number.
    assertEquals(Runtime.version().feature(), JreDetector.getJREVersion()[0]);
    // The running JVM must be at least 11 for these to pass, and not exactly 16.
    assertTrue(JreDetector.isJRE18OrGreater() && JreDetector.isJRE9OrGreater() && JreDetector.isJRE11OrGreater());
    assertFalse(JreDetector.isJRE16());
  }

  @Test
  void versionChecksFromThePropertyWhenTheApiIsSkipped() throws Exception {
    JreDetector.skipJREVersionAPI = true;
    System.setProperty("java.version", "1.8.0_151-b12");
    // The leading 1 is kept here, unlike in JavaVersionParser, and the build suffix after '-' is
    // dropped.
    assertArrayEquals(new int[] {1, 8, 0, 151}, JreDetector.getJREVersion());
    // With version 1.8, the 17 and 18 checks pass while the 9 check fails.
    assertTrue(JreDetector.isJRE17OrGreater() && JreDetector.isJRE18OrGreater());
    assertFalse(JreDetector.isJRE9OrGreater());
    // The -internal suffix is ignored, which places this version at 10, below 11.
    System.setProperty("java.version", "10-internal");
    assertTrue(JreDetector.isJRE10OrGreater());
    assertFalse(JreDetector.isJRE11OrGreater());
    // An unknown form answers false.
    System.setProperty("java.version", "8");
    assertFalse(JreDetector.isJRE16OrGreater());
  }

  @Test
  void parsingRules() throws Exception {
    // Missing update and patch parts are filled with 0, and the _02 update reads as 2.
    assertArrayEquals(new int[] {1, 6, 0, 2}, JreDetector.parseJavaVersion("1.6.0_02-ea"));
    assertArrayEquals(new int[] {1, 6, 0, 0}, JreDetector.parseJavaVersion("1.6"));
    assertArrayEquals(new int[] {9, 0, 4, 0}, JreDetector.parseJavaVersion("9.0.4"));
    // A bare 8, too many parts, a dot in the update position, a missing number or a non-numeric
    // minor are all rejected as unknown shapes.
    for (String unknown : new String[] {"8", "9.0.4.1", "1.8.0.1", "-ea", "1.x"}) {
      assertThrows(IllegalArgumentException.class, () -> JreDetector.parseJavaVersion(unknown), unknown);
    }
    // A known shape with a bad number, or a value too large for int, throws NumberFormatException
    // instead.
    assertThrows(NumberFormatException.class, () -> JreDetector.parseJavaVersion("1.8.0_x"));
    assertThrows(NumberFormatException.class, () -> JreDetector.parseJavaVersion("99999999999"));
  }

  @Test
  void javaFxIsPresentWhenItsPlatformClassLoads() {
    // Passes because the test sources define a class javafx.application.Platform, the name the
    // detector looks for.
    assertTrue(JreDetector.isJavaFXAvailable());
  }
}
