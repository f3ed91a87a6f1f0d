package ro.dalvetec.ecss.extensions.api.highlights;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Stand-in for the editor engine's highlight kept with the document (the engine is not part of
 * this code): a range of positions, both ends included, with properties.
 */
public class AuthorPersistentHighlight implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int startOffset;
  private final int endOffset;
  private final LinkedHashMap<String, String> properties;

  /**
   * Constructor.
   *
   * @param startOffset The first position.
   * @param endOffset The last position.
   * @param properties The properties.
   */
  public AuthorPersistentHighlight(int startOffset, int endOffset, LinkedHashMap<String, String> properties) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.properties = new LinkedHashMap<>(properties);
  }

  /**
   * @return The first position.
   */
  public int getStartOffset() {
    return startOffset;
  }

  /**
   * @return The last position (included).
   */
  public int getEndOffset() {
    return endOffset;
  }

  /**
   * @return A copy of the properties.
   */
  public LinkedHashMap<String, String> getClonedProperties() {
    return new LinkedHashMap<>(properties);
  }
}
