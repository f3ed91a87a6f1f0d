package ro.dalvetec.servlet.save.concurrent;

import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.webapp.ce.GroupChangesForMultiplePeersStrategy;
import ro.dalvetec.ecss.extensions.api.webapp.ce.GroupChangesForSinglePeerStrategy;
import ro.dalvetec.ecss.extensions.api.webapp.ce.SaveStrategy;
import ro.dalvetec.servlet.collaboration.RoomBundle;
import ro.dalvetec.servlet.collaboration.api.RoomExt;

/**
 * Helper class to abstract the creation of a snapshot saver from the actual save strategy. 
 */
public class ConcurrentEditorSnapshotSaverFactory {

  /**
   * private constructor
   */
  private ConcurrentEditorSnapshotSaverFactory() {}

  /**
   * Factory method for building a saver.
   * @param authorEditorAccess The access to the editor
   * @param roomBundle The RoomBundle holding the details of the room.
   * @return The ConcurrentEditorSnapshotSaver instance. 
   */
  public static ConcurrentEditorSnapshotSaver build(AuthorEditorAccess authorEditorAccess, RoomBundle roomBundle) {
    // The room and its unsaved queue come from the same bundle, so the saver retries that room's
    // own snapshots.
    return build(authorEditorAccess, roomBundle.getRoom(), roomBundle.getUnsavedSnapshotsQueue());
  }

  /**
   * Factory method for building a saver.
   * @param authorEditorAccess The access to the editor
   * @param room The room.
   * @param unsavedSnapshotsQueue A queue holding the unsaved snapshots. 
   * @return The ConcurrentEditorSnapshotSaver instance. 
   */
  private static ConcurrentEditorSnapshotSaver build(AuthorEditorAccess authorEditorAccess, RoomExt room, 
          UnsavedSnapshotsQueue unsavedSnapshotsQueue) {
    ConcurrentEditorSnapshotSaver toReturn;
    // The saver type follows the room's save strategy, and each cast matches the instanceof test
    // before it.
    SaveStrategy saveStrategy = room.getSaveStrategy();
    if (saveStrategy instanceof GroupChangesForSinglePeerStrategy) {
      toReturn = new SingleUserSnapshotSaver(
      authorEditorAccess, room, (GroupChangesForSinglePeerStrategy) saveStrategy, unsavedSnapshotsQueue);
    } else if (saveStrategy instanceof GroupChangesForMultiplePeersStrategy) {
      toReturn = new MultiUserSnapshotSaver(
      authorEditorAccess, room, (GroupChangesForMultiplePeersStrategy) saveStrategy, unsavedSnapshotsQueue);
    } else {
      // Any other strategy is rejected. A null strategy fails here with a NullPointerException,
      // since neither instanceof test matches null.
      throw new UnsupportedOperationException("unhandled save strategy " + saveStrategy.getClass());
    }
    return toReturn;
  }

}
