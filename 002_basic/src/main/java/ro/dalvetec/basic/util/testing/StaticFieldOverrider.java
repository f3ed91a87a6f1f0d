package ro.dalvetec.basic.util.testing;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import ro.dalvetec.annotations.ModifiedFromTests;

/**
 * Static field overriding capabilities.
 * 
 *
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
    Field declaredField = klass.getDeclaredField(fieldName);
    
    if (declaredField.getType().isPrimitive()) {
      throw new IllegalArgumentException("Use boxed types instead of primitives "
          + "(e.g. boolean -> Boolean). Primitive types are most likely inlined "
          + "by the compiler, so they cannot be overriden using this mechanism. ");
    }

    // Only fields explicitly marked for modification from tests may be changed.
    if (declaredField.getAnnotation(ModifiedFromTests.class) == null) {
      throw new IllegalArgumentException("The field " + fieldName + " from " + klass.getName() 
          + " class must be annotated with @" + ModifiedFromTests.class.getName() + " annotation.");
    }
    
    // Store the old accessible flag, so that it can restore it in the 'finally' block at the 
    // end. Setting accessible to true must be temporary.
    boolean oldAccessibleFlag = declaredField.isAccessible();
    // Make the field accessible.
    declaredField.setAccessible(true);
    try {
      // Add the ability to modify the field through its 'modifiers' field.
      Field modifiersField = Field.class.getDeclaredField("modifiers");
      // The 'modifiers' field of Field is private, so it must be made accessible before it can be
      // written.
      modifiersField.setAccessible(true);
      try {
        int oldModifierFlags = declaredField.getModifiers();
        // Update 'modifiers' field of the declaredField by clearing the FINAL flag.
        // This permits modifying the field value using reflection.
        modifiersField.setInt(declaredField, oldModifierFlags & ~Modifier.FINAL);
        try {
          // Finally set the field value using reflection.
          declaredField.set(klass, value);
        } finally {
          // Restore old modifier flags by adding the FINAL flag again.
          modifiersField.setInt(declaredField, oldModifierFlags);
        }
      } finally {
        // Restore accessible flag.
        modifiersField.setAccessible(false);
      }
    } finally {
      // Restore declaredField accessible flag.
      declaredField.setAccessible(oldAccessibleFlag);
    }
  }
}
