package ro.dalvetec.ecss.extensions.api;

import java.io.Serializable;

/**
 * Stand-in for the editor engine's selection model of one editor (the engine is not part of this
 * code): where the caret is.
 */
public class AuthorSelectionModel implements Serializable {

  private static final long serialVersionUID = 1L;

  private volatile int caretOffset;

  /**
   * Moves the caret, leaving nothing selected.
   *
   * @param offset The new caret position.
   */
  public void moveTo(int offset) {
    caretOffset = offset;
  }

  /**
   * @return The caret position.
   */
  public int getCaretOffset() {
    return caretOffset;
  }
}
