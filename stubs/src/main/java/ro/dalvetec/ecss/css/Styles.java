package ro.dalvetec.ecss.css;

import java.io.Serializable;

/**
 * Stand-in for the editor engine's computed CSS styles of a node (the engine is not part of this
 * code).
 */
public class Styles implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The value of the CSS <code>display</code> property.
   */
  private final String display;

  /**
   * Constructor.
   *
   * @param display The value of the CSS <code>display</code> property.
   */
  public Styles(String display) {
    this.display = display;
  }

  /**
   * @return <code>true</code> when the node is displayed as a table.
   */
  public boolean isTable() {
    return "table".equals(display);
  }
}
