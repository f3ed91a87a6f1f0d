package ro.dalvetec.exml.plugin;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the editor engine's description of a loaded plugin (the engine is not part of this
 * code): here a plugin holds one extension, of one type.
 */
public class PluginDescriptor {

  /**
   * An extension of a plugin.
   */
  public static class PluginExtensionDescription {

    private final Object extension;

    PluginExtensionDescription(Object extension) {
      this.extension = extension;
    }

    /**
     * @return The extension object.
     */
    public Object getPluginExtension() {
      return extension;
    }
  }

  private final String extensionType;

  private final PluginExtensionDescription extension;

  /**
   * @param extensionType The type of the plugin's extension, such as "WebappServlet".
   * @param extension The extension object.
   */
  PluginDescriptor(String extensionType, Object extension) {
    this.extensionType = extensionType;
    this.extension = new PluginExtensionDescription(extension);
  }

  /**
   * @return <code>false</code>: the plugins here are the services on the class path, which no
   *         file disables.
   */
  public boolean isDisabledFromFile() {
    return false;
  }

  /**
   * @param extensionType An extension type.
   *
   * @return The plugin's extensions of that type.
   */
  public List<PluginExtensionDescription> getExtensions(String extensionType) {
    return this.extensionType.equals(extensionType) ? List.of(extension) : Collections.emptyList();
  }
}
