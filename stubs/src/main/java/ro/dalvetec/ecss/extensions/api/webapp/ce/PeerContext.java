package ro.dalvetec.ecss.extensions.api.webapp.ce;

/**
 * Stand-in for the editor engine's identity of a room's peer (the engine is not part of this
 * code).
 */
public class PeerContext {

  private final String userName;

  /**
   * @param userName The name of the peer's user.
   */
  public PeerContext(String userName) {
    this.userName = userName;
  }

  /**
   * @return The name of the peer's user.
   */
  public String getUserName() {
    return userName;
  }
}
