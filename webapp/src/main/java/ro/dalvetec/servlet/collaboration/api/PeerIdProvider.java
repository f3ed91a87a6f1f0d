package ro.dalvetec.servlet.collaboration.api;

/**
 * Names the peer that a room event comes from.
 */
@FunctionalInterface
public interface PeerIdProvider {

  /**
   * @return The id of the peer, in its room.
   */
  int getPeerId();
}
