package ro.dalvetec.basic.util.testing;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import ro.dalvetec.annotations.ModifiedFromTests;

/**
 * Overrides the value of static fields from tests:
 * 
 *1) annotate fields with @ModifiedFromTests
 *2) StaticFieldOverrider.overrideField(MyClass.class, "theField", null);
 */
public class StaticFieldOverrider {

  /**
   * Override the value of a <b>static</b> field.
   * @param klass The class from which the field will be overridden.
   * @param fieldName The name of the field to be overridden.
   * @param value The value that should the static field have.
   * @param <T> The type of the value.
   * @throws Exception If the field cannot be found, accessed or set.
   */
  public static <T> void overrideField(Class<?> klass, String fieldName, T value) throws Exception {
    // Only fields declared by klass itself are found, not inherited ones.
    Field field = klass.getDeclaredField(fieldName);
    if (field.getType().isPrimitive()) {
      throw new IllegalArgumentException(
          "Use boxed types instead of primitives (e.g. boolean -> Boolean). Primitive types are most likely inlined by the compiler, so they cannot be overriden using this mechanism. ");
    }
    // Only fields explicitly marked for modification from tests may be changed.
    if (field.getAnnotation(ModifiedFromTests.class) == null) {
      throw new IllegalArgumentException("The field " + fieldName + " from " + klass.getName() + " class"
          + " must be annotated with @" + ModifiedFromTests.class.getName() + " annotation.");
    }
    // The original accessibility is restored on every exit, including failures.
    boolean wasAccessible = field.isAccessible();
    field.setAccessible(true);
    try {
      Field modifiersField = null;
      try {
        // Without this field, FINAL stays set, so a final target makes the set below throw.
        modifiersField = Field.class.getDeclaredField("modifiers");
      } catch (NoSuchFieldException ex) {
        // EXM-43446 Java version 12 and newer
        System.out.println("Cannot unset final modifier for field " + fieldName + 
            " probably running in Java 12 or newer (EXM-43446) ");
      }
      if (modifiersField != null) {
        modifiersField.setAccessible(true);
      }
      try {
        int modifiersBefore = -1;
        if (modifiersField != null) {
          modifiersBefore = field.getModifiers();
          // Clearing FINAL on this Field object's own modifiers lets the set below succeed on a
          // static final field. The original value is written back afterwards.
          modifiersField.setInt(field, modifiersBefore & ~Modifier.FINAL);
        }
        try {
          // The field is static, so the object argument is ignored.
          field.set(klass, value);
        } finally {
          if (modifiersField != null) {
            modifiersField.setInt(field, modifiersBefore);
          }
        }
      } finally {
        if (modifiersField != null) {
          modifiersField.setAccessible(false);
        }
      }
    } finally {
      field.setAccessible(wasAccessible);
    }
  }

}
