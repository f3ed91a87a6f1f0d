package ro.dalvetec.ecss.extensions.api.node;

import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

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
   * The URL of the resource that the element was read from.
   */
  URL baseURL;
  /**
   * The pseudo-classes set on the element (for styling).
   */
  private final Set<String> pseudoClasses = new HashSet<>();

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

  /**
   * @param attributeName The qualified attribute name.
   * @param value The value.
   */
  public void setAttribute(String attributeName, AttrValue value) {
    attributes.put(attributeName, value);
  }

  /**
   * @return The URL of the resource that the element was read from.
   */
  public URL getXMLBaseURL() {
    return baseURL;
  }

  /**
   * @param pseudoClass A pseudo-class name.
   * @return <code>true</code> when the pseudo-class is set on the element.
   */
  public boolean hasPseudoClass(String pseudoClass) {
    return pseudoClasses.contains(pseudoClass);
  }

  /**
   * @return The pseudo-classes set on the element.
   */
  public Set<String> getPseudoClasses() {
    return new TreeSet<>(pseudoClasses);
  }

  /**
   * @param pseudoClass A pseudo-class name to set on the element.
   */
  public void setPseudoClass(String pseudoClass) {
    pseudoClasses.add(pseudoClass);
  }

  /**
   * @param pseudoClass A pseudo-class name to remove from the element.
   */
  public void removePseudoClass(String pseudoClass) {
    pseudoClasses.remove(pseudoClass);
  }

  @Override
  public int getType() {
    return NODE_TYPE_ELEMENT;
  }
}
