package ro.dalvetec.annotations.obfuscate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells the build-time obfuscator which names of a type to keep.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface SkipObfuscate {
  /**
   * @return The level from which class names are kept.
   */
  SkipLevel classes();
  /**
   * @return The level from which field names are kept.
   */
  SkipLevel fields();
  /**
   * @return The level from which method names are kept.
   */
  SkipLevel methods();
}
