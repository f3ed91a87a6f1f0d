package ro.dalvetec.ecss.extensions.api.webapp.plugin;

/**
 * Stand-in for the editor engine's extension point of a plugin servlet, reached under
 * <code>/plugins-dispatcher/&lt;path&gt;/</code> (the engine is not part of this code). Plugins
 * declare theirs as Java services (<code>META-INF/services</code>).
 */
public interface WebappServletPluginExtension {

  /**
   * @return The servlet's path: the first segment after <code>/plugins-dispatcher/</code>.
   */
  String getPath();

  /**
   * @return <code>true</code> when the servlet authorizes its requests itself.
   */
  boolean requiresAuthorization();
}
