package ro.dalvetec.servlet.save.concurrent;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.webapp.ce.GroupChangesForSinglePeerStrategy;
import ro.dalvetec.ecss.extensions.api.webapp.ce.PeerContext;
import ro.dalvetec.ecss.extensions.api.webapp.ce.RoomObserver;
import ro.dalvetec.servlet.collaboration.api.RoomExt;
import ro.dalvetec.servlet.save.DocumentSnapshot;
import ro.dalvetec.servlet.save.ReferencesCouldNotBeSavedException;

/**
 * Snapshot saver for a single-user collaboration session.
 */
class SingleUserSnapshotSaver extends ConcurrentEditorSnapshotSaver {

  private static final Logger log = LoggerFactory.getLogger(SingleUserSnapshotSaver.class);

  /**
   * The strategy for saving the document in a single user session.
   */
  private GroupChangesForSinglePeerStrategy saveStrategy;

  /**
   * Constructor.
   * @param authorEditorAccess The editor access for the current peer.
   * @param room the room of the collaboration session.
   * @param saveStrategy The strategy for saving the document in single mode.
   * @param unsavedSnapshotsQueue A queue holding the unsaved snapshots.
   */
  public SingleUserSnapshotSaver(AuthorEditorAccess authorEditorAccess, 
          RoomExt room, 
          GroupChangesForSinglePeerStrategy saveStrategy, 
          UnsavedSnapshotsQueue unsavedSnapshotsQueue) {
    super(room, unsavedSnapshotsQueue, authorEditorAccess);
    this.saveStrategy = saveStrategy;
  }

  @Override
  public List<DocumentSnapshot> takeSnapshots() throws IOException, ReferencesCouldNotBeSavedException {
    try {
      List<DocumentSnapshot> newSnapshots = new ArrayList<>();
      // Checked exceptions cannot leave the sync callback, so the first one is stored and rethrown
      // after sync returns.
      AtomicReference<Exception> exOccurred = new AtomicReference<>();
  
      RoomObserver observer = room.getObserver();
      observer.sync(peerId -> {
        // Once a snapshot fails, later callbacks take none.
        if (exOccurred.get() == null) {
          try {
            // Each reported peer gets its own main document and reference snapshots, built with a
            // factory for that peer.
            PeerContext authorPeerContext = room.getPeerContext(peerId);
            SingleUserSnapshotFactory snapshotFactory = new SingleUserSnapshotFactory(authorPeerContext, saveStrategy);
            newSnapshots.add(takeMainDocumentSnapshot(authorEditorAccess.getEditorLocation(), snapshotFactory));
            newSnapshots.addAll(takeReferencesSnapshots(observer.getUnsavedContentReferenceManager(), snapshotFactory));
          } catch (IOException | ReferencesCouldNotBeSavedException | RuntimeException e) {
            exOccurred.set(e);
          }
        }
      });
  
      // The stored exception is rethrown with its original type; only the types caught in the
      // callback can be stored.
      Exception ex = exOccurred.get();
      if (ex != null) {
        // Conforms to the method declaration. These are the expected exceptions.
        Throwables.throwIfInstanceOf(ex, IOException.class);
        Throwables.throwIfInstanceOf(ex, ReferencesCouldNotBeSavedException.class);
        // Rethrow runtime exceptions as they are.
        Throwables.throwIfUnchecked(ex);
      }
      
      // flush unsaved and the new snapshots into a single list. Prepend the unsaved first for correct saving order.
      Queue<DocumentSnapshot> unsavedSnapshots = unsavedSnapshotsQueue.getAndRemoveUnsavedSnapshots();
      // Queued snapshots are kept as they are, unlike the multi-user saver which reassigns their
      // committer.
      List<DocumentSnapshot> toReturn = mergeSnapshots(unsavedSnapshots, newSnapshots);
      // Marking happens before saveSnapshots writes anything.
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
   * Merges the unsaved snapshots with the new ones.
   * @param unsavedSnapshots The unsaved snapshots.
   * @param newSnapshots The new snapshots.
   * @return A new list with merged snapshots.
   */
  private List<DocumentSnapshot> mergeSnapshots(Queue<DocumentSnapshot> unsavedSnapshots,
      List<DocumentSnapshot> newSnapshots) {
    List<DocumentSnapshot> toReturn = new ArrayList<>();
    toReturn.addAll(unsavedSnapshots);
    toReturn.addAll(newSnapshots);
    return toReturn;
  }

  @Override
  public DocumentSnapshot takeMainDocumentSnapshot() throws IOException {
    // Unboxing to int throws NullPointerException when peer-id is missing.
    int currentPeerId = (int) authorEditorAccess.getEditingContext().getAttribute("peer-id");
    PeerContext authorPeerContext = room.getPeerContext(currentPeerId);
    // The current peer alone is the author of this snapshot.
    SingleUserSnapshotFactory snapshotFactory = new SingleUserSnapshotFactory(authorPeerContext, saveStrategy);
    return takeMainDocumentSnapshot(authorEditorAccess.getEditorLocation(), snapshotFactory);
  }
}
