/*
 * Checks the Java release checks in two ways: through the runtime version API, and through the
 * java.version property once that API is skipped. The tests change the property and the detector's
 * static flags. After each test the property is set back to the captured value and the detector's
 * reset is called.
 */
package ro.dalvetec.basic.util.java;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The Java release check.
 */
class JavaVersionTest {

  /**
   * This is read when the test instance is created, before any test sets the property.
   */
  private final String runningVersion = System.getProperty("java.version");

  @AfterEach
  void restore() {
    System.setProperty("java.version", runningVersion);
    JavaVersionDetector.reset();
  }

  @Test
  void runningJavaIsAtLeastTheReleasesUpToItsOwn() {
    // The major release of the running runtime, for example 17 for 17.0.2.
    int feature = Runtime.version().feature();
    assertTrue(JavaVersion.V_1_8.isCurrentVersionOrNewer());
    assertEquals(feature >= 17, JavaVersion.V_17.isCurrentVersionOrNewer());
    assertEquals(feature >= 24, JavaVersion.V_24.isCurrentVersionOrNewer());
  }

  @Test
  void versionFromThePropertyWhenTheApiIsSkipped() throws Exception {
    JavaVersionDetector.skipVersionAPI = true;
    // With caching off, each check reads the property again, so the changes below take effect.
    JavaVersionDetector.versionCachingEnabled = false;
    System.setProperty("java.version", "1.8.0_202");
    // "1.8.0_202" is read as [8, 0, 202]. The leading 1 of the old scheme is dropped, and the
    // number after the underscore becomes the third element.
    assertArrayEquals(new int[] {8, 0, 202}, JavaVersionDetector.getVersion());
    assertTrue(JavaVersion.V_1_8.isCurrentVersionOrNewer());
    assertFalse(JavaVersion.V_9.isCurrentVersionOrNewer());
    // The "-ea" suffix is not part of the number, so this counts as 11: at least 11, but not 12.
    System.setProperty("java.version", "11-ea");
    assertTrue(JavaVersion.V_11.isCurrentVersionOrNewer());
    assertFalse(JavaVersion.V_12.isCurrentVersionOrNewer());
    // A version that cannot be read counts as newer.
    System.setProperty("java.version", "eleven");
    // The exception thrown is the project's own NumberFormatException, not java.lang's.
    assertThrows(ro.dalvetec.basic.util.NumberFormatException.class, JavaVersionDetector::getVersion);
    assertTrue(JavaVersion.V_24.isCurrentVersionOrNewer());
  }

  @Test
  void comparatorIgnoresTrailingZerosAndRejectsInvalidVersions() {
    // Trailing zeros do not count, so [11] equals [11, 0, 0, 0].
    assertEquals(0, JavaVersion.JAVA_VERSION_COMPARATOR.compare(new int[] {11}, new int[] {11, 0, 0, 0}));
    assertTrue(JavaVersion.JAVA_VERSION_COMPARATOR.compare(new int[] {11, 0, 1}, new int[] {11}) > 0);
    // Versions are ordered by their first differing element, so 9 comes before 10 whatever
    // follows.
    assertTrue(JavaVersion.JAVA_VERSION_COMPARATOR.compare(new int[] {9}, new int[] {10, 0, 2}) < 0);
    // A null array, an empty array, a leading 0 and a negative element are all refused with
    // IllegalArgumentException.
    for (int[] invalid : new int[][] {null, {}, {0, 9}, {11, -1}}) {
      assertThrows(IllegalArgumentException.class,
          () -> JavaVersion.JAVA_VERSION_COMPARATOR.compare(invalid, new int[] {11}));
    }
  }
}
