package ro.dalvetec.ecss.extensions.api.node;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the editor engine's element node (the engine is not part of this code): a named node
 * with attributes.
 */
public class AuthorElement extends AuthorParentNode {

  private static final long serialVersionUID = 1L;

  /**
   * The qualified name.
   */
  final String name;
  /**
   * The attributes, in document order.
   */
  final Map<String, AttrValue> attributes = new LinkedHashMap<>();

  /**
   * Constructor.
   *
   * @param name The qualified name.
   */
  AuthorElement(String name) {
    this.name = name;
  }

  /**
   * @return The qualified name.
   */
  public String getName() {
    return name;
  }

  /**
   * @param attributeName The qualified attribute name.
   * @return The attribute value, <code>null</code> when the element does not have the attribute.
   */
  public AttrValue getAttribute(String attributeName) {
    return attributes.get(attributeName);
  }

  @Override
  public int getType() {
    return NODE_TYPE_ELEMENT;
  }
}
