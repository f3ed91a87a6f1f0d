package ro.dalvetec.options;

/**
 * Stand-in for the editor engine's options tree node (the engine is not part of this code).
 */
public abstract class o {

  private final String name;

  /**
   * Constructor.
   *
   * @param name The node name.
   */
  protected o(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
