package javafx.application;

/**
 * Test input: a class by the name that JreDetector looks for to tell that JavaFX is present.
 */
public class Platform {
}
