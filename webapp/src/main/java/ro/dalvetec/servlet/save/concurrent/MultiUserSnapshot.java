package ro.dalvetec.servlet.save.concurrent;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.stream.Collectors;

import ro.dalvetec.ecss.extensions.api.webapp.ce.PeerContext;
import ro.dalvetec.servlet.save.DocumentSnapshot;

/**
 * A snapshot of the changes of several peers: saved with the users of its authors (the request
 * property {@value #AUTHORS_PROPERTY}, comma-separated, each once) and of its committer (the
 * request property {@value #COMMITTER_PROPERTY}).
 */
public class MultiUserSnapshot extends DocumentSnapshot {

  /**
   * The request property that names the user who saves.
   */
  static final String COMMITTER_PROPERTY = "committer";

  /**
   * The request property that names the authors of the changes.
   */
  static final String AUTHORS_PROPERTY = "authors";

  private final PeerContext committer;
  private final List<PeerContext> authors;

  /**
   * Constructor.
   *
   * @param content The bytes to save.
   * @param url Where they are saved.
   * @param reference <code>true</code> for a reference, <code>false</code> for the main document.
   * @param committer The peer that saves.
   * @param authors The peers whose changes it holds.
   */
  MultiUserSnapshot(byte[] content, URL url, boolean reference, PeerContext committer, List<PeerContext> authors) {
    super(content, url, reference);
    this.committer = committer;
    this.authors = authors;
  }

  /**
   * The same snapshot, saved by another peer.
   *
   * @param original The snapshot.
   * @param newCommitter The peer that saves it now.
   */
  public MultiUserSnapshot(MultiUserSnapshot original, PeerContext newCommitter) {
    super(original);
    this.committer = newCommitter;
    this.authors = original.authors;
  }

  @Override
  public URLConnection openConnection() throws IOException {
    URLConnection connection = super.openConnection();
    connection.setRequestProperty(COMMITTER_PROPERTY, committer.getUserName());
    connection.setRequestProperty(AUTHORS_PROPERTY,
        authors.stream().map(PeerContext::getUserName).distinct().collect(Collectors.joining(",")));
    return connection;
  }
}
