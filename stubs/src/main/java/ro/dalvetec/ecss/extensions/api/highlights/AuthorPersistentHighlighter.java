package ro.dalvetec.ecss.extensions.api.highlights;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;

/**
 * Stand-in for the editor engine's highlighter of the highlights kept with a document (the engine
 * is not part of this code). The highlights are the document's: they are saved with it. Changing
 * them marks the editor modified.
 */
public class AuthorPersistentHighlighter implements Serializable {

  private static final long serialVersionUID = 1L;

  private final AuthorDocument document;
  private final AuthorEditorAccess editorAccess;

  /**
   * Constructor.
   *
   * @param document The document.
   * @param editorAccess Its editor.
   */
  public AuthorPersistentHighlighter(AuthorDocument document, AuthorEditorAccess editorAccess) {
    this.document = document;
    this.editorAccess = editorAccess;
  }

  /**
   * @param startOffset The first position.
   * @param endOffset The last position.
   * @return The highlights that have a position in the range, <code>null</code> when there are
   *         none.
   */
  public AuthorPersistentHighlight[] getHighlights(int startOffset, int endOffset) {
    AuthorPersistentHighlight[] found = document.getPersistentHighlights().stream()
        .filter(highlight -> highlight.getStartOffset() <= endOffset && highlight.getEndOffset() >= startOffset)
        .toArray(AuthorPersistentHighlight[]::new);
    return found.length == 0 ? null : found;
  }

  /**
   * @param highlight A highlight to remove.
   */
  public void removeHighlight(AuthorPersistentHighlight highlight) {
    if (document.getPersistentHighlights().remove(highlight)) {
      editorAccess.setModified(true);
    }
  }

  /**
   * @param startOffset The first position.
   * @param endOffset The last position (included).
   * @param properties The properties of the highlight.
   * @return The added highlight, <code>null</code> when the range is not inside the root element.
   */
  public AuthorPersistentHighlight addHighlight(int startOffset, int endOffset, LinkedHashMap<String, String> properties) {
    AuthorElement root = document.getRootElement();
    if (startOffset > endOffset || startOffset < root.getStartOffset() || endOffset > root.getEndOffset()) {
      return null;
    }
    AuthorPersistentHighlight highlight = new AuthorPersistentHighlight(startOffset, endOffset, properties);
    List<AuthorPersistentHighlight> highlights = document.getPersistentHighlights();
    highlights.add(highlight);
    editorAccess.setModified(true);
    return highlight;
  }
}
