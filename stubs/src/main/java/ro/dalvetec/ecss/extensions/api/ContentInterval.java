package ro.dalvetec.ecss.extensions.api;

import java.io.Serializable;

/**
 * Stand-in for the editor engine's range of positions in a document (the engine is not part of this
 * code).
 */
public class ContentInterval implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int startOffset;
  private final int endOffset;

  /**
   * Constructor.
   *
   * @param startOffset The first position.
   * @param endOffset The position after the last.
   */
  public ContentInterval(int startOffset, int endOffset) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  /**
   * @return The first position.
   */
  public int getStartOffset() {
    return startOffset;
  }

  /**
   * @return The position after the last.
   */
  public int getEndOffset() {
    return endOffset;
  }
}
