package ro.dalvetec.servlet.save.concurrent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.io.QuietClosable;
import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.access.EditingSessionContext;
import ro.dalvetec.ecss.extensions.api.access.UnsavedContentReferenceManager;
import ro.dalvetec.ecss.extensions.api.webapp.ce.RoomObserver;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.UserActionRequiredException;
import ro.dalvetec.servlet.collaboration.api.RoomExt;
import ro.dalvetec.servlet.save.DocumentSnapshot;
import ro.dalvetec.servlet.save.EditorSnapshotSaver;
import ro.dalvetec.servlet.save.ReferencesCouldNotBeSavedException;

/**
 * Snapshot saver of a real-time collaboration session (CE).
 */
public abstract class ConcurrentEditorSnapshotSaver extends EditorSnapshotSaver {

  private static final Logger log = LoggerFactory.getLogger(ConcurrentEditorSnapshotSaver.class);

  /**
   * Room associated with this CE session.
   */
  protected final RoomExt room;

  /**
   * Snapshots that could not be written wait here and are put ahead of the new ones on the next
   * takeSnapshots.
   */
  final protected UnsavedSnapshotsQueue unsavedSnapshotsQueue;

  /**
   * Constructor.
   * @param room the room of the collaboration session.
   * @param unsavedSnapshotsQueue queue with unsaved snapshot. When snapshots are
   *   taken, this queue is cleared and its content is included in the snapshots to save.
   * @param authorEditorAccess the editor access to take the content from.
   */
  public ConcurrentEditorSnapshotSaver(RoomExt room, 
          UnsavedSnapshotsQueue unsavedSnapshotsQueue, 
          AuthorEditorAccess authorEditorAccess) {
    super(authorEditorAccess);
    this.room = room;
    this.unsavedSnapshotsQueue = unsavedSnapshotsQueue;
  }

  /**
   * Override is done in order to handle the exceptions that can occur during save time.
   * @param snapshots The snapshot list
   * @param isAutosave <code>true</code> if autosave, <code>false</code> otherwise.
   * @throws IOException
   */
  @Override
  public void saveSnapshots(List<DocumentSnapshot> snapshots, boolean isAutosave) throws IOException,
          ReferencesCouldNotBeSavedException {
    // Snapshots are written in list order, so queued older content goes out before newer content.
    for (int i = 0; i < snapshots.size(); i++) {
      DocumentSnapshot snapshot = snapshots.get(i);
      try {
        saveSnapshotInternal(isAutosave, snapshot);
      } catch (UserActionRequiredException e) {
        log.debug(e.getMessage(), e);
        // The failing snapshot and all after it are queued for a later save; with three snapshots
        // failing at index 1, two are queued.
        unsavedSnapshotsQueue.storeUnsavedSnapshots(snapshots.subList(i, snapshots.size()));
        throw e;
      } catch (IOException e) {
        // Other I/O failures close the room, but the loop goes on with the next snapshot and the
        // exception is not rethrown.
        log.warn(e.getMessage(), e);
        // Invalidate/close the room if the save fails.
        room.close();
      }
    }
  }

  @Override
  public void saveAsFromSnapshots(List<DocumentSnapshot> snapshots, URL saveAsUrl) throws IOException {
    for (int i = 0; i < snapshots.size(); i++) {
      try {
        DocumentSnapshot snapshot = snapshots.get(i);
        // References are saved to their own URL; only the main document goes to saveAsUrl.
        if (snapshot.isReference()) {
          // For references, check if we can take this permission.
          saveAsReference(snapshot);
        } else {
          // For main document, always save like creator.
          saveAsInternal(snapshot.getInputStream(), saveAsUrl);
        }
      } catch (UserActionRequiredException e) {
        log.debug(e.getMessage(), e);
        unsavedSnapshotsQueue.storeUnsavedSnapshots(snapshots.subList(i, snapshots.size()));
        throw e;
      } catch (IOException e) {
        log.warn(e.getMessage(), e);
        // Invalidate/close the room if the save fails.
        room.close();
      }
    }
  }

  /**
   * Saves the given snapshot only if is allowed to save it.
   * @param snapshot The snapshot of the reference to be saved.
   * @throws IOException Problems encountered while trying to persist the snapshot.
   */
  private void saveAsReference(DocumentSnapshot snapshot) throws IOException {
    // Save the reference only if the current user is allowed to.
    if (canSaveReference()) {
      saveSnapshotInternal(false, snapshot);
    } else {
      // Otherwise keep the snapshot in the unsaved queue.
      unsavedSnapshotsQueue.storeUnsavedSnapshot(snapshot);
    }
  }

  /**
   * Check if the current user is allowed to save.
   * @return <code>true</code> if this is not a shared session or the current user is the creator.
   */
  private boolean canSaveReference() {
    // Outside a shared session every user may save references; inside one, only the creator.
    EditingSessionContext editingContext = authorEditorAccess.getEditingContext();
    if (RoomExt.isSharedSession(editingContext)) {
      return RoomExt.isCreator(editingContext);
    }
    return true;
  }

  @Override
  protected InputStream getMainDocumentInputStreamCopy() throws IOException {
    // The observer stream is closed as soon as its content is copied.
    try (InputStream stream = QuietClosable.from(room.getObserver().createInputStream())) {
      return copyInputStream(stream);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void markReferenceAsSaved(DocumentSnapshot snapshot) {
   // Clears the unsaved state of the reference in the room's manager, keyed by the snapshot URL.
   RoomObserver observer = room.getObserver();
   UnsavedContentReferenceManager unsavedContentReferenceManager = observer.getUnsavedContentReferenceManager();
   unsavedContentReferenceManager.markReferenceAsSaved(snapshot.getUrl());
 }

}
