package ro.dalvetec.servlet.collaboration.api;

/**
 * The selection of one peer of a room, as offsets in the room's document.
 */
public class PeerSelection {

  private final int anchor;
  private final int focus;
  private final int cemSelectionHash;
  private final int peerId;
  private final String username;
  private final boolean connected;

  /**
   * Constructor.
   *
   * @param anchor Where the selection started.
   * @param focus Where it ends, the caret.
   * @param cemSelectionHash A hash of the nodes that the selection holds whole.
   * @param peerId The peer.
   * @param username The peer's user name.
   * @param connected Whether the peer is connected.
   */
  public PeerSelection(int anchor, int focus, int cemSelectionHash, int peerId, String username, boolean connected) {
    this.anchor = anchor;
    this.focus = focus;
    this.cemSelectionHash = cemSelectionHash;
    this.peerId = peerId;
    this.username = username;
    this.connected = connected;
  }

  /**
   * @return Where the selection started.
   */
  public int getAnchor() {
    return anchor;
  }

  /**
   * @return Where it ends, the caret.
   */
  public int getFocus() {
    return focus;
  }

  /**
   * @return A hash of the nodes that the selection holds whole.
   */
  public int getCemSelectionHash() {
    return cemSelectionHash;
  }

  /**
   * @return The peer.
   */
  public int getPeerId() {
    return peerId;
  }

  /**
   * @return The peer's user name.
   */
  public String getUsername() {
    return username;
  }

  /**
   * @return Whether the peer is connected.
   */
  public boolean isConnected() {
    return connected;
  }
}
