package ro.dalvetec.ecss.extensions.api;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.text.BadLocationException;

import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;

/**
 * Stand-in for the editor engine's document controller (the engine is not part of this code): reads
 * and changes the document of one editor.
 */
public class AuthorDocumentController implements Serializable {

  private static final long serialVersionUID = 1L;

  private final AuthorDocument document;
  private final AuthorEditorAccess editorAccess;
  /**
   * Told of each change made through this controller; not kept when the controller is serialized.
   */
  private transient List<Runnable> changeListeners;

  /**
   * Constructor.
   *
   * @param document The document.
   * @param editorAccess The editor, marked modified by changes.
   */
  public AuthorDocumentController(AuthorDocument document, AuthorEditorAccess editorAccess) {
    this.document = document;
    this.editorAccess = editorAccess;
  }

  /**
   * @return The document node.
   */
  public AuthorDocument getAuthorDocumentNode() {
    return document;
  }

  /**
   * @param offset A position.
   * @return The innermost node that holds the position.
   * @throws BadLocationException When the position is outside the document.
   */
  public AuthorNode getNodeAtOffset(int offset) throws BadLocationException {
    return document.getNodeAtOffset(offset);
  }

  /**
   * Inserts text and marks the editor modified.
   *
   * @param offset The position, inside the root element.
   * @param text The text.
   */
  public void insertText(int offset, String text) {
    try {
      document.insertText(offset, text);
    } catch (BadLocationException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    editorAccess.setModified(true);
    fireChanged();
  }

  /**
   * @param listener Called after each change made through this controller.
   */
  public synchronized void addChangeListener(Runnable listener) {
    if (changeListeners == null) {
      changeListeners = new CopyOnWriteArrayList<>();
    }
    changeListeners.add(listener);
  }

  private void fireChanged() {
    List<Runnable> listeners = changeListeners;
    if (listeners != null) {
      listeners.forEach(Runnable::run);
    }
  }
}
