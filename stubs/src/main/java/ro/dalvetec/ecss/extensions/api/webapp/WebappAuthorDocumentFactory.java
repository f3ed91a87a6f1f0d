package ro.dalvetec.ecss.extensions.api.webapp;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the editor engine's document factory (the engine is not part of this code). It
 * loads the plugins and frameworks found in their folders at start (each sub-folder is one) and
 * serves the JS and CSS files of the loaded plugins.
 */
public final class WebappAuthorDocumentFactory {

  /**
   * The plugins folder, null before the loading.
   */
  private static volatile File pluginsDir;

  /**
   * The folders of the loaded plugins.
   */
  private static volatile List<File> loadedPlugins = Collections.emptyList();

  /**
   * The folders of the loaded frameworks.
   */
  private static volatile List<File> loadedFrameworks = Collections.emptyList();

  private WebappAuthorDocumentFactory() {
  }

  /**
   * Loads the plugins: the sub-folders that the given folder holds now.
   *
   * @param pluginsDir The plugins folder.
   */
  public static void loadPlugins(File pluginsDir) {
    WebappAuthorDocumentFactory.pluginsDir = pluginsDir;
    loadedPlugins = subFolders(pluginsDir);
  }

  /**
   * Loads the frameworks: the sub-folders that the given folder holds now.
   *
   * @param frameworksDir The frameworks folder.
   */
  public static void loadFrameworks(File frameworksDir) {
    loadedFrameworks = subFolders(frameworksDir);
  }

  /**
   * @return The plugins folder, null before the loading.
   */
  public static File getPluginsDir() {
    return pluginsDir;
  }

  /**
   * @return The folders of the loaded plugins.
   */
  public static List<File> getLoadedPlugins() {
    return loadedPlugins;
  }

  /**
   * @return The folders of the loaded frameworks.
   */
  public static List<File> getLoadedFrameworks() {
    return loadedFrameworks;
  }

  /**
   * @return The JS files of the loaded plugins, one after the other.
   */
  public static Reader getPluginsJS() {
    return concatenate(".js");
  }

  /**
   * @return The CSS files of the loaded plugins, one after the other.
   */
  public static Reader getPluginsCSS() {
    return concatenate(".css");
  }

  /**
   * @param dir A folder.
   * @return Its sub-folders, by name; none when it does not exist.
   */
  private static List<File> subFolders(File dir) {
    File[] folders = dir.listFiles(File::isDirectory);
    if (folders == null) {
      return Collections.emptyList();
    }
    Arrays.sort(folders);
    return Collections.unmodifiableList(Arrays.asList(folders));
  }

  /**
   * @param extension A file name extension.
   * @return The content of the loaded plugins' files with that extension, by plugin and path. A
   * plugin folder removed since the loading is skipped.
   */
  private static Reader concatenate(String extension) {
    StringBuilder content = new StringBuilder();
    for (File plugin : loadedPlugins) {
      if (!plugin.isDirectory()) {
        continue;
      }
      try (Stream<Path> walk = Files.walk(plugin.toPath())) {
        List<Path> files = walk.filter(p -> p.getFileName().toString().endsWith(extension) && Files.isRegularFile(p))
            .sorted(Comparator.naturalOrder()).collect(Collectors.toList());
        for (Path file : files) {
          content.append(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).append('\n');
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return new StringReader(content.toString());
  }
}
