package ro.dalvetec.servlet.collaboration.api;

/**
 * Told when a room closed.
 */
@FunctionalInterface
public interface RoomCloseListener {

  /**
   * The room closed.
   */
  void roomClosed();
}
