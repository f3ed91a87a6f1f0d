package ro.dalvetec.ecss.extensions.api;

import java.util.List;

/**
 * Stand-in for the editor engine's spelling problem (the engine is not part of this code): a word
 * that the spell checker did not accept, where it is and what could replace it.
 */
public class SpellCheckingProblemInfo {

  /**
   * The word is spelled right.
   */
  public static final int NO_SPELL_CHECKING_PROBLEM = 0;
  /**
   * The dictionaries could not be loaded.
   */
  public static final int SPELL_CHECKING_RESOURCES_ERROR = 1;
  /**
   * There is no dictionary for the language of the word.
   */
  public static final int LANGUAGES_NOT_AVAILABLE_ERROR = 2;
  /**
   * The word is probably misspelled.
   */
  public static final int PROBABLE_ERROR = 3;
  /**
   * The word is not in the dictionary.
   */
  public static final int SURE_ERROR = 4;

  private final int startOffset;
  private final int endOffset;
  private final String word;
  private final String languageIsoName;
  private final int errorCode;
  private final List<String> suggestions;

  /**
   * Constructor.
   *
   * @param startOffset The position of the first character of the word in the document.
   * @param endOffset The position after its last character.
   * @param word The word.
   * @param languageIsoName The language checked against, such as "en_US".
   * @param errorCode One of the error constants.
   * @param suggestions The words that could replace it.
   */
  public SpellCheckingProblemInfo(int startOffset, int endOffset, String word, String languageIsoName,
      int errorCode, List<String> suggestions) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.word = word;
    this.languageIsoName = languageIsoName;
    this.errorCode = errorCode;
    this.suggestions = suggestions;
  }

  /**
   * @return The position of the first character of the word in the document.
   */
  public int getStartOffset() {
    return startOffset;
  }

  /**
   * @return The position after its last character.
   */
  public int getEndOffset() {
    return endOffset;
  }

  /**
   * @return The word.
   */
  public String getWord() {
    return word;
  }

  /**
   * @return The language checked against, such as "en_US".
   */
  public String getLanguageIsoName() {
    return languageIsoName;
  }

  /**
   * @return One of the error constants.
   */
  public int getErrorCode() {
    return errorCode;
  }

  /**
   * @return The words that could replace it.
   */
  public List<String> getSuggestions() {
    return suggestions;
  }
}
