package ro.dalvetec.servlet.save.concurrent;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import ro.dalvetec.servlet.save.DocumentSnapshot;

/**
 * The snapshots of a room that could not be saved yet, oldest first. They are taken out all at
 * once, to be saved before newer ones.
 */
public class UnsavedSnapshotsQueue {

  private Queue<DocumentSnapshot> snapshots = new ArrayDeque<>();

  /**
   * @param unsavedSnapshots Snapshots to keep, in order; the list is copied.
   */
  public synchronized void storeUnsavedSnapshots(List<DocumentSnapshot> unsavedSnapshots) {
    snapshots.addAll(unsavedSnapshots);
  }

  /**
   * @param unsavedSnapshot A snapshot to keep.
   */
  public synchronized void storeUnsavedSnapshot(DocumentSnapshot unsavedSnapshot) {
    snapshots.add(unsavedSnapshot);
  }

  /**
   * @return The kept snapshots, oldest first (maybe none); the queue is empty afterwards.
   */
  public synchronized Queue<DocumentSnapshot> getAndRemoveUnsavedSnapshots() {
    Queue<DocumentSnapshot> toReturn = snapshots;
    snapshots = new ArrayDeque<>();
    return toReturn;
  }
}
