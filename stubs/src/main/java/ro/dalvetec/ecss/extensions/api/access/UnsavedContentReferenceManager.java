package ro.dalvetec.ecss.extensions.api.access;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the editor engine's manager of referenced resources edited in place and not saved yet
 * (the engine is not part of this code).
 */
public class UnsavedContentReferenceManager implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The unsaved content, by the external form of the reference URL.
   */
  private final Map<String, byte[]> unsaved = new ConcurrentHashMap<>();

  /**
   * Records the content of a referenced resource edited in place.
   *
   * @param url The URL of the resource.
   * @param content Its new content.
   */
  public void setUnsavedReferenceContent(URL url, byte[] content) {
    unsaved.put(url.toExternalForm(), content);
  }

  /**
   * @return The URLs of the references with unsaved content.
   */
  public List<URL> getUnsavedReferencesList() {
    List<URL> urls = new ArrayList<>();
    for (String url : unsaved.keySet()) {
      try {
        urls.add(new URL(url));
      } catch (MalformedURLException e) {
        // The text comes from a URL.
        throw new IllegalStateException(e);
      }
    }
    return urls;
  }

  /**
   * @param url The URL of a reference.
   * @return Its unsaved content.
   * @throws IOException When the reference has no unsaved content.
   */
  public InputStream getUnsavedReferenceInputStream(URL url) throws IOException {
    byte[] content = unsaved.get(url.toExternalForm());
    if (content == null) {
      throw new FileNotFoundException("No unsaved content for " + url);
    }
    return new ByteArrayInputStream(content);
  }

  /**
   * @param url The URL of a reference whose content was saved.
   */
  public void markReferenceAsSaved(URL url) {
    unsaved.remove(url.toExternalForm());
  }
}
