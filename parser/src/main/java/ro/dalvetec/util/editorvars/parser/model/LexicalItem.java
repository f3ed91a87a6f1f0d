package ro.dalvetec.util.editorvars.parser.model;

/**
 * An item of a parsed text with editor variables.
 */
public abstract class LexicalItem {

  /**
   * The item types.
   */
  public enum Type {
    /**
     * An editor variable.
     */
    EDITOR_VARIABLE,
    /**
     * The variable that asks the user for a value.
     */
    ASK_EDITOR_VARIABLE
  }

  /**
   * The type of this item.
   */
  private final Type type;

  /**
   * Constructor.
   *
   * @param type The item type.
   */
  protected LexicalItem(Type type) {
    this.type = type;
  }

  /**
   * @return The item type.
   */
  public Type getType() {
    return type;
  }

  /**
   * @return The text that the item stands for.
   */
  public abstract String getStringValue();
}
