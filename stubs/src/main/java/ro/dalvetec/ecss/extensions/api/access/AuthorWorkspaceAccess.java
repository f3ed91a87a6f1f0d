package ro.dalvetec.ecss.extensions.api.access;

import java.net.URL;
import java.util.logging.Logger;

/**
 * Stand-in for the editor engine's access to the workspace of an editor (the engine is not part of
 * this code): the messages for the user go to the log, with the document they are about.
 */
public class AuthorWorkspaceAccess {

  private static final Logger log = Logger.getLogger(AuthorWorkspaceAccess.class.getName());

  private final URL editorLocation;

  /**
   * @param editorLocation The URL of the edited document.
   */
  public AuthorWorkspaceAccess(URL editorLocation) {
    this.editorLocation = editorLocation;
  }

  /**
   * @param message An error message for the user.
   */
  public void showErrorMessage(String message) {
    log.severe(editorLocation + ": " + message);
  }

  /**
   * @param message A warning for the user.
   */
  public void showWarningMessage(String message) {
    log.warning(editorLocation + ": " + message);
  }
}
