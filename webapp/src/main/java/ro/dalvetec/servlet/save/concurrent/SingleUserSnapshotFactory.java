package ro.dalvetec.servlet.save.concurrent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

import ro.dalvetec.ecss.extensions.api.webapp.ce.GroupChangesForSinglePeerStrategy;
import ro.dalvetec.ecss.extensions.api.webapp.ce.PeerContext;
import ro.dalvetec.servlet.save.DocumentSnapshot;
import ro.dalvetec.servlet.save.SnapshotFactory;

/**
 * Snapshots of one peer's changes: saved with that peer's user as their author (the request
 * property {@value #AUTHOR_PROPERTY}).
 */
public class SingleUserSnapshotFactory implements SnapshotFactory {

  /**
   * The request property that names the author of a saved snapshot.
   */
  static final String AUTHOR_PROPERTY = "author";

  private final PeerContext author;

  /**
   * Constructor.
   *
   * @param author The peer whose changes the snapshots hold.
   * @param saveStrategy The room's strategy; it has no settings of its own.
   */
  public SingleUserSnapshotFactory(PeerContext author, GroupChangesForSinglePeerStrategy saveStrategy) {
    this.author = author;
  }

  @Override
  public DocumentSnapshot build(InputStream content, URL url, boolean isReference) throws IOException {
    return new DocumentSnapshot(IOUtils.toByteArray(content), url, isReference) {
      @Override
      public URLConnection openConnection() throws IOException {
        URLConnection connection = super.openConnection();
        connection.setRequestProperty(AUTHOR_PROPERTY, author.getUserName());
        return connection;
      }
    };
  }
}
