package ro.dalvetec.ecss.extensions.api.access;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.logging.Logger;

import ro.dalvetec.ecss.extensions.api.AuthorSelectionModel;
import ro.dalvetec.ecss.extensions.api.ExtensionsBundle;
import ro.dalvetec.ecss.extensions.api.highlights.AuthorPersistentHighlighter;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.exml.workspace.api.editor.page.author.actions.AuthorActionsProvider;

/**
 * Stand-in for the editor engine's access to one editor (the engine is not part of this code): its
 * location, its modified flag, its editing context, its content, its caret and selection, its
 * highlights and its actions. There is no rendering: a refresh is written to the log.
 */
public class AuthorEditorAccess implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final Logger log = Logger.getLogger(AuthorEditorAccess.class.getName());

  private final URL location;
  private final AuthorDocument document;
  private final EditingSessionContext editingContext;
  private final UnsavedContentReferenceManager unsavedContentReferenceManager = new UnsavedContentReferenceManager();
  private final AuthorSelectionModel selectionModel = new AuthorSelectionModel();
  private final AuthorPersistentHighlighter persistentHighlighter;
  private volatile boolean modified;

  /**
   * Constructor.
   *
   * @param location The document URL.
   * @param document The document.
   * @param editingContext The editing context.
   */
  public AuthorEditorAccess(URL location, AuthorDocument document, EditingSessionContext editingContext) {
    this.location = location;
    this.document = document;
    this.editingContext = editingContext;
    this.persistentHighlighter = new AuthorPersistentHighlighter(document, this);
  }

  /**
   * @return The editing context.
   */
  public EditingSessionContext getEditingContext() {
    return editingContext;
  }

  /**
   * @return The URL of the edited document.
   */
  public URL getEditorLocation() {
    return location;
  }

  /**
   * @return <code>true</code> when the document changed since it was opened or saved.
   */
  public boolean isModified() {
    return modified;
  }

  /**
   * @param modified The modified flag.
   */
  public void setModified(boolean modified) {
    this.modified = modified;
  }

  /**
   * @return The manager of the references edited in place.
   */
  public UnsavedContentReferenceManager getUnsavedContentReferenceManager() {
    return unsavedContentReferenceManager;
  }

  /**
   * @return The current content of the document, as UTF-8 XML.
   * @throws IOException When the content cannot be written.
   */
  public InputStream createContentInputStream() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    document.writeXML(out);
    return new ByteArrayInputStream(out.toByteArray());
  }

  /**
   * Shows the document again, as it is now: here, writes the root element's pseudo-classes (which
   * the styles of the rendering match) to the log.
   */
  public void refresh() {
    log.info("Refreshed " + location + ": root element " + document.getRootElement().getName()
        + ", pseudo-classes " + document.getRootElement().getPseudoClasses());
  }

  /**
   * @return The actions of the editor.
   */
  public AuthorActionsProvider getActionsProvider() {
    return new AuthorActionsProvider(this);
  }

  /**
   * @return The customisation bundle of the document's type.
   */
  public ExtensionsBundle getExtensionsBundle() {
    return new ExtensionsBundle();
  }

  /**
   * @return The caret and the selection.
   */
  public AuthorSelectionModel getAuthorSelectionModel() {
    return selectionModel;
  }

  /**
   * @return <code>true</code> when something is selected.
   */
  public boolean hasSelection() {
    return !selectionModel.getSelectionIntervals().isEmpty();
  }

  /**
   * @param offset The new caret position; the selection is removed.
   */
  public void setCaretPosition(int offset) {
    selectionModel.moveTo(offset);
  }

  /**
   * @return The caret position.
   */
  public int getCaretOffset() {
    return selectionModel.getCaretOffset();
  }

  /**
   * @return The highlights kept with the document.
   */
  public AuthorPersistentHighlighter getPersistentHighlighter() {
    return persistentHighlighter;
  }
}
