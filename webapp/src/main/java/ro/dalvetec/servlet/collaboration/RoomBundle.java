package ro.dalvetec.servlet.collaboration;

import ro.dalvetec.servlet.collaboration.api.RoomExt;
import ro.dalvetec.servlet.save.concurrent.UnsavedSnapshotsQueue;

/**
 * A room with what the web application keeps for it: the snapshots of its document that could not
 * be saved yet.
 */
public class RoomBundle {

  private final RoomExt room;
  private final UnsavedSnapshotsQueue unsavedSnapshotsQueue = new UnsavedSnapshotsQueue();

  /**
   * @param room The room.
   */
  public RoomBundle(RoomExt room) {
    this.room = room;
  }

  /**
   * @return The room.
   */
  public RoomExt getRoom() {
    return room;
  }

  /**
   * @return The snapshots of the room's document that could not be saved yet.
   */
  public UnsavedSnapshotsQueue getUnsavedSnapshotsQueue() {
    return unsavedSnapshotsQueue;
  }
}
