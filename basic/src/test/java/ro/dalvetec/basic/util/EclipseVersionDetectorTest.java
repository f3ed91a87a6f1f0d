package ro.dalvetec.basic.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Eclipse version detection outside Eclipse, from the OSGi framework property.
 */
class EclipseVersionDetectorTest {

  private static final String PROPERTY = "osgi.framework.version";

  @Test
  void versionFromFrameworkPropertyThenCachedParts() throws Exception {
    try {
      // No property, no Eclipse platform and no plugins folder: the version is unknown.
      System.clearProperty(PROPERTY);
      assertEquals(-1, EclipseVersionDetector.getEclipseMajorVersion());
      assertEquals(-1, EclipseVersionDetector.getEclipseMinorVersion());

      // Bad or short versions cache nothing, so the good one below is still read.
      System.setProperty(PROPERTY, "x.1");
      assertThrows(NumberFormatException.class, EclipseVersionDetector::getEclipseMajorVersion);
      System.setProperty(PROPERTY, "4");
      assertEquals(-1, EclipseVersionDetector.getEclipseMinorVersion());

      System.setProperty(PROPERTY, "4.12.0.v2019");
      assertEquals("4.12.0.v2019", EclipseVersionDetector.getEclipseVersion());
      assertEquals(4, EclipseVersionDetector.getEclipseMajorVersion());
      assertEquals(12, EclipseVersionDetector.getEclipseMinorVersion());
      System.setProperty(PROPERTY, "5.1");
      assertEquals(4, EclipseVersionDetector.getEclipseMajorVersion());
    } finally {
      System.clearProperty(PROPERTY);
    }
  }
}
