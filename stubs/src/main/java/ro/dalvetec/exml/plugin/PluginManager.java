package ro.dalvetec.exml.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import ro.dalvetec.ecss.extensions.api.webapp.plugin.ServletPluginExtension;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.WebappServletPluginExtension;

/**
 * Stand-in for the editor engine's plugin manager (the engine is not part of this code): each
 * plugin servlet that the context class loader sees as a service
 * ({@link WebappServletPluginExtension}, {@link ServletPluginExtension}) is one plugin with one
 * "WebappServlet" extension.
 */
public class PluginManager {

  private static final PluginManager INSTANCE = new PluginManager();

  private PluginManager() {
  }

  /**
   * @return The plugin manager.
   */
  public static PluginManager getInstance() {
    return INSTANCE;
  }

  /**
   * @return The plugins.
   */
  public List<PluginDescriptor> getPluginDescriptors() {
    List<PluginDescriptor> plugins = new ArrayList<>();
    ServiceLoader.load(WebappServletPluginExtension.class)
        .forEach(extension -> plugins.add(new PluginDescriptor("WebappServlet", extension)));
    ServiceLoader.load(ServletPluginExtension.class)
        .forEach(extension -> plugins.add(new PluginDescriptor("WebappServlet", extension)));
    return plugins;
  }
}
