package ro.dalvetec.servlet;

import java.io.IOException;
import java.io.Serializable;
import java.util.Optional;

import javax.swing.text.BadLocationException;
import javax.swing.text.Segment;

import ro.dalvetec.ecss.extensions.api.AuthorAccess;
import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.servlet.patches.CaretPosition;
import ro.dalvetec.servlet.patches.DocumentUpdate;
import ro.dalvetec.servlet.patches.Selection;

/**
 * The server side of a document open in the web editor, as kept in the document store (which may
 * write it to disk).
 */
public class ServletDocumentModel implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The engine's model of the document.
   */
  private final AuthorDocumentModel authorDocumentModel;

  /**
   * The characters of the document when the client last learned of them: when it got the document
   * or its last update.
   */
  private String charsSentToClient;

  /**
   * Constructor.
   *
   * @param authorDocumentModel The engine's model of the document.
   */
  public ServletDocumentModel(AuthorDocumentModel authorDocumentModel) {
    this.authorDocumentModel = authorDocumentModel;
    charsSentToClient = chars();
  }

  /**
   * @return The engine's model of the document.
   */
  public AuthorDocumentModel getAuthorDocumentModel() {
    return authorDocumentModel;
  }

  /**
   * Prepares the model for an action of the client: the caret goes where the client has it.
   *
   * @param caretPosition The client's caret, <code>null</code> to leave the caret where it is.
   * @throws IOException When the caret's node is no longer in the document.
   */
  public void prepare(CaretPosition caretPosition) throws IOException {
    if (caretPosition != null) {
      int offset;
      try {
        offset = caretPosition.getOffset(authorDocumentModel.getNodeIndexer());
      } catch (IllegalArgumentException e) {
        throw new IOException("The document changed, the caret is lost: " + caretPosition, e);
      }
      authorDocumentModel.getSelectionModel().moveTo(offset);
    }
  }

  /**
   * @return What the client applies since it got the document or its last update: the change of the
   * text (from the first to the last character that differ), the caret and no messages yet.
   */
  public DocumentUpdate getUpdate() {
    AuthorAccess access = authorDocumentModel.getAuthorAccess();
    String before = charsSentToClient;
    String now = chars();
    charsSentToClient = now;
    CaretPosition start = null;
    String removed = null;
    String inserted = null;
    if (!before.equals(now)) {
      int[] shared = sharedEnds(before, now);
      int prefix = shared[0];
      int suffix = shared[1];
      start = CaretPosition.createCaretPosition(prefix, access, authorDocumentModel.getNodeIndexer(), false)
          .orElse(null);
      removed = before.substring(prefix, before.length() - suffix);
      inserted = now.substring(prefix, now.length() - suffix);
    }
    Optional<CaretPosition> caret = CaretPosition.createCaretPosition(access.getEditorAccess().getCaretOffset(),
        access, authorDocumentModel.getNodeIndexer(), true);
    return new DocumentUpdate(start, removed, inserted, caret.map(c -> new Selection(c, c)).orElse(null));
  }

  /**
   * @param before A text.
   * @param now The text after a change.
   * @return The lengths of the start and of the end that the two texts share, the end not
   *         overlapping the start.
   */
  public static int[] sharedEnds(String before, String now) {
    int max = Math.min(before.length(), now.length());
    int prefix = 0;
    while (prefix < max && before.charAt(prefix) == now.charAt(prefix)) {
      prefix++;
    }
    int suffix = 0;
    while (suffix < max - prefix
        && before.charAt(before.length() - 1 - suffix) == now.charAt(now.length() - 1 - suffix)) {
      suffix++;
    }
    return new int[] {prefix, suffix};
  }

  /**
   * @return The characters of the document, <code>'\0'</code> at the node boundaries.
   */
  private String chars() {
    return charsOf(authorDocumentModel);
  }

  /**
   * @param model A document model.
   * @return The characters of its document, <code>'\0'</code> at the node boundaries.
   */
  public static String charsOf(AuthorDocumentModel model) {
    AuthorDocumentController controller = model.getAuthorDocumentController();
    Segment chars = new Segment();
    try {
      controller.getChars(0, controller.getAuthorDocumentNode().getLength(), chars);
    } catch (BadLocationException e) {
      // The whole document is in the document.
      throw new IllegalStateException(e.getMessage(), e);
    }
    return chars.toString();
  }
}
