package ro.dalvetec.servlet.save.concurrent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.IOUtils;

import ro.dalvetec.ecss.extensions.api.webapp.ce.GroupChangesForMultiplePeersStrategy;
import ro.dalvetec.ecss.extensions.api.webapp.ce.PeerContext;
import ro.dalvetec.servlet.save.DocumentSnapshot;
import ro.dalvetec.servlet.save.SnapshotFactory;

/**
 * Snapshots of the changes of several peers, saved in one commit by one of them.
 */
public class MultiUserSnapshotFactory implements SnapshotFactory {

  private final PeerContext committer;
  private final List<PeerContext> authors;

  /**
   * Constructor.
   *
   * @param committer The peer that saves.
   * @param authors The peers whose changes the snapshots hold.
   * @param saveStrategy The room's strategy; it has no settings of its own.
   */
  public MultiUserSnapshotFactory(PeerContext committer, List<PeerContext> authors,
      GroupChangesForMultiplePeersStrategy saveStrategy) {
    this.committer = committer;
    this.authors = authors;
  }

  @Override
  public DocumentSnapshot build(InputStream content, URL url, boolean isReference) throws IOException {
    return new MultiUserSnapshot(IOUtils.toByteArray(content), url, isReference, committer, authors);
  }
}
