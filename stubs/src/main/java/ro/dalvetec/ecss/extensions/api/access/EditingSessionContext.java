package ro.dalvetec.ecss.extensions.api.access;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the editor engine's editing session context (the engine is not part of this code):
 * the attributes of one editor.
 */
public class EditingSessionContext implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Map<String, Object> attributes = new ConcurrentHashMap<>();

  /**
   * @param name The attribute name.
   * @return The value, <code>null</code> when the attribute is not set.
   */
  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  /**
   * @param name The attribute name.
   * @param value The value; <code>null</code> removes the attribute.
   */
  public void setAttribute(String name, Object value) {
    if (value == null) {
      attributes.remove(name);
    } else {
      attributes.put(name, value);
    }
  }
}
