package ro.dalvetec.servlet.operation.colorhighlight;

/**
 * The exception thrown when a highlight could not be added.
 */
public class HighlightCanootBeAddedException extends Exception {

}
