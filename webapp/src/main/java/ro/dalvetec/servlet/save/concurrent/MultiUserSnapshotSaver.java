package ro.dalvetec.servlet.save.concurrent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.webapp.ce.GroupChangesForMultiplePeersStrategy;
import ro.dalvetec.ecss.extensions.api.webapp.ce.PeerContext;
import ro.dalvetec.ecss.extensions.api.webapp.ce.RoomObserver;
import ro.dalvetec.servlet.collaboration.api.RoomExt;
import ro.dalvetec.servlet.save.DocumentSnapshot;
import ro.dalvetec.servlet.save.ReferencesCouldNotBeSavedException;

/**
 * Snapshot saver for a multi-user collaboration session (where every peer takes part on the final result).
 */
class MultiUserSnapshotSaver extends ConcurrentEditorSnapshotSaver  {

  private static final Logger log = LoggerFactory.getLogger(MultiUserSnapshotSaver.class);

  /**
   * The strategy for saving the document in a multi-user session.
   */
  private GroupChangesForMultiplePeersStrategy saveStrategy;

  /**
   * The peer context of the user that is saving.
   */
  private PeerContext committerPeerContext;

  /**
   * Constructor.
   * @param authorEditorAccess The editor access for the current peer.
   * @param room the room of the collaboration session.
   * @param saveStrategy The strategy for saving the document in multi-user mode.
   * @param unsavedSnapshotsQueue A queue holding the unsaved snapshots.
   */
  public MultiUserSnapshotSaver(AuthorEditorAccess authorEditorAccess, RoomExt room, 
      GroupChangesForMultiplePeersStrategy saveStrategy, UnsavedSnapshotsQueue unsavedSnapshotsQueue) {
    super(room, unsavedSnapshotsQueue, authorEditorAccess);
    this.saveStrategy = saveStrategy;
    // The peer-id attribute must be an Integer; a missing value passes a null id to
    // getPeerContext.
    Integer committerPeerId = (Integer) authorEditorAccess.getEditingContext().getAttribute("peer-id");
    committerPeerContext = room.getPeerContext(committerPeerId);
  }
  
  /**
   * Constructor which sets the specific peer context for the committer.
   * @param authorEditorAccess The editor access for the current peer.
   * @param room the room of the collaboration session.
   * @param saveStrategy The strategy for saving the document in multi-user mode.
   * @param unsavedSnapshotsQueue A queue holding the unsaved snapshots.
   * @param committerPeerContext The peer context of the user that is saving the document.
   */  
  public MultiUserSnapshotSaver(AuthorEditorAccess authorEditorAccess, RoomExt room, 
        GroupChangesForMultiplePeersStrategy saveStrategy, UnsavedSnapshotsQueue unsavedSnapshotsQueue,
        PeerContext committerPeerContext) {
      super(room, unsavedSnapshotsQueue, authorEditorAccess);
      this.saveStrategy = saveStrategy;
      this.committerPeerContext = committerPeerContext;
  }

  @Override
  public List<DocumentSnapshot> takeSnapshots() throws IOException, ReferencesCouldNotBeSavedException {
    try {
      List<PeerContext> authorsPeerContext = new ArrayList<>();
      RoomObserver observer = room.getObserver();
      // sync reports each peer whose changes are included; they all become authors of the new
      // snapshots.
      observer.sync(peerId -> authorsPeerContext.add(room.getPeerContext(peerId)));
  
      List<DocumentSnapshot> newSnapshots = new ArrayList<>();
  
      // With no authors no new snapshots are taken, but queued ones are still returned below.
      if (!authorsPeerContext.isEmpty()) {
        MultiUserSnapshotFactory snapshotFactory = 
            new MultiUserSnapshotFactory(committerPeerContext, authorsPeerContext, saveStrategy);  
        // Main document first, then references, all built by one factory so they share the same
        // committer and authors.
        newSnapshots.add(takeMainDocumentSnapshot(authorEditorAccess.getEditorLocation(), snapshotFactory));
        newSnapshots.addAll(takeReferencesSnapshots(observer.getUnsavedContentReferenceManager(), snapshotFactory));
      }
      
      // Merge already existing unsaved snapshots with the new ones.
      // The already existing ones are re-associated with the committer peer context.
      Queue<DocumentSnapshot> unsavedSnapshots = unsavedSnapshotsQueue.getAndRemoveUnsavedSnapshots();
      List<DocumentSnapshot> toReturn = mergeSnapshots(unsavedSnapshots, newSnapshots);
      // Snapshots are marked saved here, before saveSnapshots writes them.
      markAsSaved(toReturn);
      return toReturn;
    } catch (IOException | ReferencesCouldNotBeSavedException | RuntimeException e) {
      // Any failure, unchecked ones too, closes the room before being rethrown.
      log.warn(e.getMessage(), e);
      // Invalidate/close the room if the save fails.
      room.close();
      throw e;      
    }
  }

  /**
   * Merge the unsaved snapshots with the new ones.
   * @param unsavedSnapshots The unsaved snapshots.
   * @param newSnapshots The new snapshots.
   * @return A list with merged snapshots.
   */
  private List<DocumentSnapshot> mergeSnapshots(Queue<DocumentSnapshot> unsavedSnapshots,
      List<DocumentSnapshot> newSnapshots) {
    List<DocumentSnapshot> toReturn = new ArrayList<>();
    for (DocumentSnapshot unsavedSnapshot : unsavedSnapshots) {
      // Save the old snapshots with the same committer peer context.
      MultiUserSnapshot fixedUnsaveSnapshot = new MultiUserSnapshot((MultiUserSnapshot) unsavedSnapshot, committerPeerContext);
      toReturn.add(fixedUnsaveSnapshot);
    }
    // Queued snapshots come before new ones so older content is written first.
    toReturn.addAll(newSnapshots);
    return toReturn;
  }

  @Override
  public DocumentSnapshot takeMainDocumentSnapshot() throws IOException {
    // Unboxing to int throws NullPointerException when peer-id is missing.
    int currentPeerId = (int) authorEditorAccess.getEditingContext().getAttribute("peer-id");
    PeerContext authorPeerContext = room.getPeerContext(currentPeerId);
    // For a main-only snapshot the current peer is both committer and sole author.
    MultiUserSnapshotFactory snapshotFactory = new MultiUserSnapshotFactory(authorPeerContext, Arrays.asList(authorPeerContext), saveStrategy);
    return takeMainDocumentSnapshot(authorEditorAccess.getEditorLocation(), snapshotFactory); 
  }
}
