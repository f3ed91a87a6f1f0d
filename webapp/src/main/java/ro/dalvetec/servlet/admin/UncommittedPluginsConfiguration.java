package ro.dalvetec.servlet.admin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
    List<PluginDescriptorSerialization> descriptors = new ArrayList<>();
    for (String name : getNotLoaded(WebappAuthorDocumentFactory.getPluginsDir(), WebappAuthorDocumentFactory.getLoadedPlugins())) {
      descriptors.add(new PluginDescriptorSerialization(name));
    }
    return descriptors;
  }

  /**
   * @param dir A folder of plugins or frameworks, may be <code>null</code>.
   * @param loaded The folders loaded at start.
   * @return The names of the sub-folders that are not loaded, sorted.
   */
  public static List<String> getNotLoaded(File dir, Collection<File> loaded) {
    File[] folders = dir == null ? null : dir.listFiles(File::isDirectory);
    List<String> names = new ArrayList<>();
    if (folders != null) {
      Arrays.sort(folders);
      for (File folder : folders) {
        if (!loaded.contains(folder)) {
          names.add(folder.getName());
        }
      }
    }
    return names;
  }
}
