package ro.dalvetec.servlet;

import java.io.Serializable;

import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;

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
   * Constructor.
   *
   * @param authorDocumentModel The engine's model of the document.
   */
  public ServletDocumentModel(AuthorDocumentModel authorDocumentModel) {
    this.authorDocumentModel = authorDocumentModel;
  }

  /**
   * @return The engine's model of the document.
   */
  public AuthorDocumentModel getAuthorDocumentModel() {
    return authorDocumentModel;
  }
}
