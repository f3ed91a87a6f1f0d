package ro.dalvetec.servlet.collaboration.api;

/**
 * Told when the selection of a room's peer changed.
 */
@FunctionalInterface
public interface SelectionChangedListener {

  /**
   * @param peerIdProvider The peer whose selection changed.
   */
  void selectionChanged(PeerIdProvider peerIdProvider);
}
