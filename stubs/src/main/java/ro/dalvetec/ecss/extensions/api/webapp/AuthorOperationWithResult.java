package ro.dalvetec.ecss.extensions.api.webapp;

import ro.dalvetec.ecss.extensions.api.ArgumentsMap;
import ro.dalvetec.ecss.extensions.api.AuthorOperationException;

/**
 * Stand-in for the editor engine's editor operation of the web editor that gives a result to the
 * client (the engine is not part of this code).
 */
public abstract class AuthorOperationWithResult {

  /**
   * Runs the operation on a document.
   *
   * @param model The document.
   * @param args The arguments.
   * @return The result for the client.
   * @throws IllegalArgumentException When an argument is not right.
   * @throws AuthorOperationException When the operation fails.
   */
  public abstract String doOperation(AuthorDocumentModel model, ArgumentsMap args)
      throws IllegalArgumentException, AuthorOperationException;

  /**
   * @return What the operation does, <code>null</code> when it does not say.
   */
  public String getDescription() {
    return null;
  }
}
