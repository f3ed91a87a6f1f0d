package ro.dalvetec.ecss.extensions.api;

/**
 * Stand-in for the editor engine's translated messages of the document type (the engine is not part
 * of this code).
 */
public interface AuthorResourceBundle {

  /**
   * @param key The message key.
   * @return The message.
   */
  String getMessage(String key);
}
