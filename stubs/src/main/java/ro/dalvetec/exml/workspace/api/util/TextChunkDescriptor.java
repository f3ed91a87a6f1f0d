package ro.dalvetec.exml.workspace.api.util;

/**
 * Stand-in for the editor engine's description of a piece of text to spell check (the engine is not
 * part of this code): the text and where it starts in the document.
 */
public class TextChunkDescriptor {

  private final String text;
  private final int startOffset;

  /**
   * Constructor.
   *
   * @param text The text.
   * @param startOffset The position of its first character in the document.
   */
  public TextChunkDescriptor(String text, int startOffset) {
    this.text = text;
    this.startOffset = startOffset;
  }

  /**
   * @return The text.
   */
  public String getText() {
    return text;
  }

  /**
   * @return The position of its first character in the document.
   */
  public int getStartOffset() {
    return startOffset;
  }
}
