package ro.dalvetec.servlet.save;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Builds the snapshots of a saving strategy.
 */
public interface SnapshotFactory {

  /**
   * @param content The content to keep; it is read fully.
   * @param url Where the snapshot is saved.
   * @param isReference <code>true</code> for a reference, <code>false</code> for the main document.
   * @return The snapshot.
   * @throws IOException When the content cannot be read.
   */
  DocumentSnapshot build(InputStream content, URL url, boolean isReference) throws IOException;
}
