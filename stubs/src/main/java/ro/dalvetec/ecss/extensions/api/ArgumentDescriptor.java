package ro.dalvetec.ecss.extensions.api;

/**
 * Stand-in for the editor engine's description of an argument of an editor operation (the engine
 * is not part of this code).
 */
public class ArgumentDescriptor {

  /**
   * Constructor. The engine keeps the description; nothing here reads it, so the stand-in keeps
   * none of the parameters.
   *
   * @param name The argument name.
   * @param type The kind of value (3: one of the allowed values).
   * @param description What the argument does.
   * @param allowedValues The allowed values.
   * @param defaultValue The value when none is given.
   */
  public ArgumentDescriptor(String name, int type, String description, String[] allowedValues, String defaultValue) {
  }
}
