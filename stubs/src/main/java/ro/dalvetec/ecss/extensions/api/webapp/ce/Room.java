package ro.dalvetec.ecss.extensions.api.webapp.ce;

/**
 * Stand-in for the editor engine's collaboration room (the engine is not part of this code): the
 * peers that edit one document together. The web application creates the rooms (see
 * {@link RoomsManager#setRoomFactory(RoomsManager.RoomFactory)}).
 */
public interface Room {

  /**
   * Closes the room.
   */
  void close();

  /**
   * @return The room's own copy of the document, brought up to date by
   * {@link RoomObserver#sync(java.util.function.IntConsumer)}.
   */
  RoomObserver getObserver();

  /**
   * @param peerId The id of a peer of the room.
   * @return The peer's identity, <code>null</code> when no peer had that id.
   */
  PeerContext getPeerContext(int peerId);
}
