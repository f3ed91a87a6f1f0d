package ro.dalvetec.ecss.extensions.api;

/**
 * Stand-in for the editor engine's description of an argument of an editor operation (the engine
 * is not part of this code).
 */
public class ArgumentDescriptor {

  private final String name;
  private final int type;
  private final String description;
  private final String[] allowedValues;
  private final String defaultValue;

  /**
   * Constructor.
   *
   * @param name The argument name.
   * @param type The kind of value (3: one of the allowed values).
   * @param description What the argument does.
   * @param allowedValues The allowed values.
   * @param defaultValue The value when none is given.
   */
  public ArgumentDescriptor(String name, int type, String description, String[] allowedValues, String defaultValue) {
    this.name = name;
    this.type = type;
    this.description = description;
    this.allowedValues = allowedValues;
    this.defaultValue = defaultValue;
  }
}
