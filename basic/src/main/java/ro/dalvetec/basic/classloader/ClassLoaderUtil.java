package ro.dalvetec.basic.classloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Installs on the current thread a context class loader that serves some resources with given
 * content (such as a service provider file that names another implementation) and leaves
 * everything else to the previous context class loader.
 */
public class ClassLoaderUtil {

  private ClassLoaderUtil() {
  }

  /**
   * Installs the context class loader.
   *
   * @param resourcePaths The paths of the resources to serve, such as
   *          <code>META-INF/services/javax.xml.transform.TransformerFactory</code>.
   * @param contents The content of each resource, at the same index.
   * @return The previous context class loader, to give to
   *         {@link #uninstallContextClassLoader(ClassLoader)}.
   */
  public static ClassLoader installContextClassLoader(String[] resourcePaths, String[] contents) {
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    Map<String, String> resources = new HashMap<>();
    for (int i = 0; i < resourcePaths.length; i++) {
      resources.put(resourcePaths[i], contents[i]);
    }
    thread.setContextClassLoader(new ClassLoader(previous) {
      @Override
      public URL getResource(String name) {
        String content = resources.get(name);
        return content == null ? super.getResource(name) : toUrl(name, content);
      }

      @Override
      public Enumeration<URL> getResources(String name) throws IOException {
        String content = resources.get(name);
        return content == null ? super.getResources(name) : Collections.enumeration(Collections.singleton(toUrl(name, content)));
      }
    });
    return previous;
  }

  /**
   * Puts back the context class loader that was there before the install.
   *
   * @param previous What {@link #installContextClassLoader(String[], String[])} returned.
   */
  public static void uninstallContextClassLoader(ClassLoader previous) {
    Thread.currentThread().setContextClassLoader(previous);
  }

  /**
   * @param name A resource path.
   * @param content Its content.
   * @return A URL that reads the content.
   */
  private static URL toUrl(String name, String content) {
    try {
      return new URL(null, "memory:/" + name, new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) {
          return new URLConnection(url) {
            @Override
            public void connect() {
              connected = true;
            }

            @Override
            public InputStream getInputStream() {
              return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
            }
          };
        }
      });
    } catch (MalformedURLException e) {
      // The protocol has its own handler.
      throw new IllegalStateException(e);
    }
  }
}
