package ro.dalvetec.ecss.extensions.api;

/**
 * Stand-in for the editor engine's spelling suggestions for one word of a document (the engine is
 * not part of this code).
 */
public class SpellSuggestionsInfo {

  private final int startOffset;
  private final String word;
  private final String[] suggestions;

  /**
   * Constructor.
   *
   * @param startOffset The position of the first character of the word in the document.
   * @param word The word.
   * @param suggestions The words that could replace it, none when it is spelled right.
   */
  public SpellSuggestionsInfo(int startOffset, String word, String[] suggestions) {
    this.startOffset = startOffset;
    this.word = word;
    this.suggestions = suggestions;
  }

  /**
   * @return The position of the first character of the word in the document.
   */
  public int getStartOffset() {
    return startOffset;
  }

  /**
   * @return The word.
   */
  public String getWord() {
    return word;
  }

  /**
   * @return The words that could replace it, none when it is spelled right.
   */
  public String[] getSuggestions() {
    return suggestions;
  }
}
