package ro.dalvetec.ecss.extensions.api;

/**
 * Stand-in for the editor engine's editor operation that gives no result (the engine is not part of
 * this code).
 */
public interface AuthorOperation {

  /**
   * Runs the operation on a document.
   *
   * @param authorAccess The access to the document.
   * @param args The arguments.
   * @throws IllegalArgumentException When an argument is not right.
   * @throws AuthorOperationException When the operation fails.
   */
  void doOperation(AuthorAccess authorAccess, ArgumentsMap args) throws IllegalArgumentException, AuthorOperationException;

  /**
   * @return The arguments that the operation takes.
   */
  ArgumentDescriptor[] getArguments();

  /**
   * @return What the operation does.
   */
  String getDescription();
}
