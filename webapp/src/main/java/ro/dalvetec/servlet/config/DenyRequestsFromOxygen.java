package ro.dalvetec.servlet.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

/**
 * Marks the REST resources (classes or methods) that {@link DenyRequestsFromOxygenFilter}
 * guards: they answer only requests that do not come from the desktop editor application.
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface DenyRequestsFromOxygen {
}
