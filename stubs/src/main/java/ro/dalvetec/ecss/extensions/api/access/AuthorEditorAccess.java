package ro.dalvetec.ecss.extensions.api.access;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;

/**
 * Stand-in for the editor engine's access to one editor (the engine is not part of this code): its
 * location, its modified flag, its editing context and its content.
 */
public class AuthorEditorAccess implements Serializable {

  private static final long serialVersionUID = 1L;

  private final URL location;
  private final AuthorDocument document;
  private final EditingSessionContext editingContext;
  private final UnsavedContentReferenceManager unsavedContentReferenceManager = new UnsavedContentReferenceManager();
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
}
