package ro.dalvetec.servlet.spellcheck;

import ro.dalvetec.servlet.patches.CaretPosition;

/**
 * A request to replace a misspelled word with a suggestion, as the client sends it in JSON (read
 * into the fields that the getters show).
 */
public class SpellingReplacement {

  private String docId;
  private CaretPosition caretPosition;
  private String oldWord;
  private String newWord;
  private CaretPosition startPosition;

  /**
   * @return The document id or URL.
   */
  public String getDocId() {
    return docId;
  }

  /**
   * @return The client's caret, <code>null</code> to keep the caret where it is.
   */
  public CaretPosition getCaretPosition() {
    return caretPosition;
  }

  /**
   * @return The word to replace.
   */
  public String getOldWord() {
    return oldWord;
  }

  /**
   * @return The word that replaces it.
   */
  public String getNewWord() {
    return newWord;
  }

  /**
   * @return Where the word to replace starts, <code>null</code> to find the word at the caret.
   */
  public CaretPosition getStartPosition() {
    return startPosition;
  }
}
