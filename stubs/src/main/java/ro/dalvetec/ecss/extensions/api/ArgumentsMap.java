package ro.dalvetec.ecss.extensions.api;

/**
 * Stand-in for the editor engine's arguments of an editor operation, as the client sent them (the
 * engine is not part of this code).
 */
public interface ArgumentsMap {

  /**
   * @param argumentName The argument name.
   * @return Its value (a string, a boolean...), <code>null</code> when it was not sent.
   */
  Object getArgumentValue(String argumentName);
}
