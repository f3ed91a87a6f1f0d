package ro.dalvetec.ecss.extensions.api.webapp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the editor engine's mark of an editor operation that clients may run over REST (the
 * engine is not part of this code).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WebappRestSafe {
}
