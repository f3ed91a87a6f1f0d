package ro.dalvetec.ecss.extensions.api.node;

import java.io.Serializable;

/**
 * Stand-in for the editor engine's attribute value (the engine is not part of this code).
 */
public class AttrValue implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String value;

  /**
   * Constructor.
   *
   * @param value The value.
   */
  public AttrValue(String value) {
    this.value = value;
  }

  /**
   * @return The value.
   */
  public String getValue() {
    return value;
  }
}
