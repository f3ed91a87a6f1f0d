package ro.dalvetec.ecss.extensions.api.access;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.swing.text.BadLocationException;

import ro.dalvetec.ecss.css.Styles;
import ro.dalvetec.ecss.extensions.api.AuthorSelectionModel;
import ro.dalvetec.ecss.extensions.api.ExtensionsBundle;
import ro.dalvetec.ecss.extensions.api.highlights.AuthorPersistentHighlighter;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.exml.workspace.api.editor.page.author.actions.AuthorActionsProvider;

/**
 * Stand-in for the editor engine's access to one editor (the engine is not part of this code): its
 * location, its modified flag, its editing context, its content, its caret and selection, its
 * highlights, its actions and how it shows the nodes. There is no rendering: a refresh is written to
 * the log. Its styles are HTML's defaults for two things: an element with the <code>hidden</code>
 * attribute is not displayed, and a <code>table</code> or <code>simpletable</code> element is
 * displayed as a table.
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
   * Told of each change of the document made through this editor; not kept when the editor is
   * serialized.
   */
  private transient List<Runnable> changeListeners;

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
   * @param modified The modified flag; <code>true</code> after a change of the document made through
   * this editor, which the change listeners are told of.
   */
  public void setModified(boolean modified) {
    this.modified = modified;
    List<Runnable> listeners = changeListeners;
    if (modified && listeners != null) {
      listeners.forEach(Runnable::run);
    }
  }

  /**
   * @param listener Called after each change of the document made through this editor.
   */
  public synchronized void addChangeListener(Runnable listener) {
    if (changeListeners == null) {
      changeListeners = new CopyOnWriteArrayList<>();
    }
    changeListeners.add(listener);
  }

  /**
   * @param listener A listener added by {@link #addChangeListener(Runnable)}, told of no more changes.
   */
  public synchronized void removeChangeListener(Runnable listener) {
    if (changeListeners != null) {
      changeListeners.remove(listener);
    }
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
   * @param node A node.
   * @return Its computed styles.
   */
  public Styles getStyles(AuthorNode node) {
    return new Styles(display(node));
  }

  /**
   * @param offset A position.
   * @return <code>true</code> when the position is inside a node that is not displayed (its start
   * position is outside it).
   * @throws BadLocationException When the position is outside the document.
   */
  public boolean isOffsetInInvisibleBounds(int offset) throws BadLocationException {
    return outermostHidden(offset) != null;
  }

  /**
   * @param offset A position.
   * @param forward Where to go from a position that is not displayed: after the hidden node
   * (<code>true</code>) or to its start.
   * @return The nearest displayed position in that direction, the position itself when displayed.
   * @throws BadLocationException When the position is outside the document.
   */
  public int moveOutOfInvisibleBounds(int offset, boolean forward) throws BadLocationException {
    AuthorNode hidden = outermostHidden(offset);
    if (hidden == null) {
      return offset;
    }
    return forward ? hidden.getEndOffset() + 1 : hidden.getStartOffset();
  }

  /**
   * @param offset A position.
   * @return The outermost node that holds the position and is not displayed, <code>null</code> when
   * there is none.
   * @throws BadLocationException When the position is outside the document.
   */
  private AuthorNode outermostHidden(int offset) throws BadLocationException {
    AuthorNode hidden = null;
    for (AuthorNode node = document.getNodeAtOffset(offset); node != null; node = node.getParent()) {
      if ("none".equals(display(node))) {
        hidden = node;
      }
    }
    return hidden;
  }

  /**
   * @param node A node.
   * @return The value of its CSS <code>display</code> property.
   */
  private static String display(AuthorNode node) {
    if (!(node instanceof AuthorElement)) {
      return "block";
    }
    AuthorElement element = (AuthorElement) node;
    if (element.getAttribute("hidden") != null) {
      return "none";
    }
    return "table".equals(element.getName()) || "simpletable".equals(element.getName()) ? "table" : "block";
  }

  /**
   * @return The highlights kept with the document.
   */
  public AuthorPersistentHighlighter getPersistentHighlighter() {
    return persistentHighlighter;
  }
}
