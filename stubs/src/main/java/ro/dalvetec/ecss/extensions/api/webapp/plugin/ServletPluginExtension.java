package ro.dalvetec.ecss.extensions.api.webapp.plugin;

/**
 * Stand-in for the editor engine's older extension point of a plugin servlet (the engine is not
 * part of this code). Plugins declare theirs as Java services (<code>META-INF/services</code>).
 */
public interface ServletPluginExtension {

  /**
   * @return The servlet's path: the first segment after <code>/plugins-dispatcher/</code>.
   */
  String getPath();

  /**
   * @return <code>true</code> when the servlet authorizes its requests itself.
   */
  boolean requiresAuthorization();
}
