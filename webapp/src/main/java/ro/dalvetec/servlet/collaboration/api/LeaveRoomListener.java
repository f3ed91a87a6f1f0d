package ro.dalvetec.servlet.collaboration.api;

/**
 * Told when a peer left a room.
 */
@FunctionalInterface
public interface LeaveRoomListener {

  /**
   * @param peerIdProvider The peer that left.
   */
  void peerLeft(PeerIdProvider peerIdProvider);
}
