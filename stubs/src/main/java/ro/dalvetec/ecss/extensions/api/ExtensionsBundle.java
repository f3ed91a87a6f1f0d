package ro.dalvetec.ecss.extensions.api;

/**
 * Stand-in for the editor engine's customisation bundle of a document type (the engine is not part
 * of this code): here the one document type of the stand-in, DITA topics.
 */
public class ExtensionsBundle {

  /**
   * @return The handler that inserts references to external objects.
   */
  public AuthorExternalObjectInsertionHandler createExternalObjectInsertionHandler() {
    return new AuthorExternalObjectInsertionHandler();
  }
}
