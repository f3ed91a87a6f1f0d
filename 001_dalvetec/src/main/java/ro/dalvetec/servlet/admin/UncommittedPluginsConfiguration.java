package ro.dalvetec.servlet.admin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.dalvetec.ecss.extensions.api.webapp.WebappAuthorDocumentFactory;

/**
 * The plugins that are in the plugins folder but were not loaded at start: they take effect at
 * the next start.
 */
public class UncommittedPluginsConfiguration {

  /**
   * @return The descriptors of the plugins in the plugins folder that are not loaded, by name.
   */
  public List<PluginDescriptorSerialization> getPluginDescriptors() {
    File[] folders = WebappAuthorDocumentFactory.getPluginsDir() == null ? null
        : WebappAuthorDocumentFactory.getPluginsDir().listFiles(File::isDirectory);
    List<PluginDescriptorSerialization> descriptors = new ArrayList<>();
    if (folders != null) {
      Arrays.sort(folders);
      for (File folder : folders) {
        if (!WebappAuthorDocumentFactory.getLoadedPlugins().contains(folder)) {
          descriptors.add(new PluginDescriptorSerialization(folder.getName()));
        }
      }
    }
    return descriptors;
  }
}
