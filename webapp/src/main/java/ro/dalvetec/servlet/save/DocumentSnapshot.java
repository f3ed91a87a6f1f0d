package ro.dalvetec.servlet.save;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * An in-memory copy of one resource to save: the main document or a modified reference.
 */
public class DocumentSnapshot {

  private final byte[] content;
  private final URL url;
  private final boolean reference;

  /**
   * Constructor.
   *
   * @param content The bytes to save.
   * @param url Where they are saved.
   * @param reference <code>true</code> for a reference, <code>false</code> for the main document.
   */
  public DocumentSnapshot(byte[] content, URL url, boolean reference) {
    this.content = content;
    this.url = url;
    this.reference = reference;
  }

  /**
   * Copy constructor: the same content, URL and kind.
   *
   * @param original The snapshot to copy.
   */
  protected DocumentSnapshot(DocumentSnapshot original) {
    this(original.content, original.url, original.reference);
  }

  /**
   * @return Where the snapshot is saved.
   */
  public URL getUrl() {
    return url;
  }

  /**
   * @return <code>true</code> for a reference, <code>false</code> for the main document.
   */
  public boolean isReference() {
    return reference;
  }

  /**
   * @return A new stream over the saved bytes on each call.
   */
  public InputStream getInputStream() {
    return new ByteArrayInputStream(content);
  }

  /**
   * @return A connection to the snapshot's URL.
   * @throws IOException When the connection cannot be opened.
   */
  public URLConnection openConnection() throws IOException {
    return url.openConnection();
  }
}
