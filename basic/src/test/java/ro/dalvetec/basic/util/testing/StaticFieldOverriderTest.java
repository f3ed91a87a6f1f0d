/*
 * Checks which static fields the overrider will set. A marked static field holding an object is
 * changed. An unmarked or primitive field gets IllegalArgumentException, an unknown name gets
 * NoSuchFieldException, and a final field gets IllegalAccessException and keeps its value.
 */
package ro.dalvetec.basic.util.testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ro.dalvetec.annotations.ModifiedFromTests;
import ro.dalvetec.basic.io.IOUtil;

/**
 * Overriding static fields from tests.
 */
class StaticFieldOverriderTest {

  /**
   * The first test writes "after" into this field and never sets it back.
   */
  private static @ModifiedFromTests String marked = "before";
  private static String unmarked = "before";
  /**
   * This field is marked but is an int, so the boxed 2 passed for it is refused.
   */
  private static @ModifiedFromTests int primitive = 1;

  @Test
  void overridesAMarkedStaticField() throws Exception {
    StaticFieldOverrider.overrideField(StaticFieldOverriderTest.class, "marked", "after");
    assertEquals("after", marked);
  }

  @Test
  void refusesUnmarkedPrimitiveMissingAndFinalFields() throws Exception {
    assertThrows(IllegalArgumentException.class,
        () -> StaticFieldOverrider.overrideField(StaticFieldOverriderTest.class, "unmarked", "x"));
    assertThrows(IllegalArgumentException.class,
        () -> StaticFieldOverrider.overrideField(StaticFieldOverriderTest.class, "primitive", 2));
    assertThrows(NoSuchFieldException.class,
        () -> StaticFieldOverrider.overrideField(StaticFieldOverriderTest.class, "none", "x"));
    // From Java 12 on the FINAL flag cannot be cleared, so a final field stays as it is.
    assertThrows(IllegalAccessException.class,
        () -> StaticFieldOverrider.overrideField(IOUtil.class, "logOutOfMemoryForTc", true));
    // The final field still reads false after the refused attempt.
    assertFalse(IOUtil.logOutOfMemoryForTc);
  }
}
