package ro.dalvetec.ecss.extensions.api;

import java.io.Serializable;

import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.access.AuthorWorkspaceAccess;

/**
 * Stand-in for the editor engine's access to one open document (the engine is not part of this code).
 */
public class AuthorAccess implements Serializable {

  private static final long serialVersionUID = 1L;

  private final AuthorEditorAccess editorAccess;
  private final AuthorDocumentController documentController;

  /**
   * Constructor.
   *
   * @param editorAccess The editor.
   * @param documentController The document controller.
   */
  public AuthorAccess(AuthorEditorAccess editorAccess, AuthorDocumentController documentController) {
    this.editorAccess = editorAccess;
    this.documentController = documentController;
  }

  /**
   * @return The editor.
   */
  public AuthorEditorAccess getEditorAccess() {
    return editorAccess;
  }

  /**
   * @return The document controller.
   */
  public AuthorDocumentController getDocumentController() {
    return documentController;
  }

  /**
   * @return The access to the workspace (messages to the user).
   */
  public AuthorWorkspaceAccess getWorkspaceAccess() {
    return new AuthorWorkspaceAccess(editorAccess.getEditorLocation());
  }

  /**
   * @return Messages that are their own keys: the engine's translations are not here.
   */
  public AuthorResourceBundle getAuthorResourceBundle() {
    return key -> key;
  }
}
