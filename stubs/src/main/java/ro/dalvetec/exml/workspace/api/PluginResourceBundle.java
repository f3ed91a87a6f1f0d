package ro.dalvetec.exml.workspace.api;

/**
 * Stand-in for the editor engine's translated messages (the engine is not part of this code).
 */
public interface PluginResourceBundle {

  /**
   * @param key The message key.
   * @return The message.
   */
  String getMessage(String key);
}
