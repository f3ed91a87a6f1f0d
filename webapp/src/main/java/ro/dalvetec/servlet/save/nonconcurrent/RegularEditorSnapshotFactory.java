package ro.dalvetec.servlet.save.nonconcurrent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;

import ro.dalvetec.servlet.save.DocumentSnapshot;
import ro.dalvetec.servlet.save.SnapshotFactory;

/**
 * Snapshots of a regular editor: they are saved through a plain connection to their URL.
 */
public class RegularEditorSnapshotFactory implements SnapshotFactory {

  @Override
  public DocumentSnapshot build(InputStream content, URL url, boolean isReference) throws IOException {
    return new DocumentSnapshot(IOUtils.toByteArray(content), url, isReference);
  }
}
