package ro.dalvetec.servlet.collaboration.api;

/**
 * Told when a room's document changed.
 */
@FunctionalInterface
public interface UpdateHappenedListener {

  /**
   * @param peerIdProvider The peer whose change it was (or, for a server-side update, the peer it
   * was made for).
   */
  void updateHappened(PeerIdProvider peerIdProvider);
}
