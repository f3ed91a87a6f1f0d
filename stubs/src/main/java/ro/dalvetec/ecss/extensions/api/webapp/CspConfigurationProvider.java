package ro.dalvetec.ecss.extensions.api.webapp;

import java.util.List;
import java.util.Map;

import ro.dalvetec.exml.plugin.workspace.security.CspDirective;

/**
 * Stand-in for the editor engine's extension point through which a plugin adds to the
 * Content-Security-Policy (the engine is not part of this code). Plugins declare their providers as
 * Java services (<code>META-INF/services</code>).
 */
public interface CspConfigurationProvider {

  /**
   * @return The directives that the plugin adds, with their values.
   */
  Map<CspDirective, List<String>> getCspConfiguration();
}
