package ro.dalvetec.ecss.extensions.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the editor engine's caret and selection of an editor (the engine is not part of this
 * code): the caret position and the selected ranges.
 */
public class AuthorSelectionModel implements Serializable {

  private static final long serialVersionUID = 1L;

  private final List<ContentInterval> selectionIntervals = new ArrayList<>();
  private int caretOffset;

  /**
   * Moves the caret; the selection is removed.
   *
   * @param offset The new caret position.
   */
  public void moveTo(int offset) {
    selectionIntervals.clear();
    caretOffset = offset;
  }

  /**
   * Adds a range to the selection; the caret goes to its end.
   *
   * @param startOffset The first position.
   * @param endOffset The position after the last.
   */
  public void addSelection(int startOffset, int endOffset) {
    selectionIntervals.add(new ContentInterval(startOffset, endOffset));
    caretOffset = endOffset;
  }

  /**
   * @return The selected ranges, none when nothing is selected.
   */
  public List<ContentInterval> getSelectionIntervals() {
    return new ArrayList<>(selectionIntervals);
  }

  /**
   * @return The caret position.
   */
  public int getCaretOffset() {
    return caretOffset;
  }
}
