package ro.dalvetec.ecss.extensions.api.webapp.ce;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.IntConsumer;

import ro.dalvetec.ecss.extensions.api.access.UnsavedContentReferenceManager;

/**
 * Stand-in for the editor engine's observer of a room (the engine is not part of this code): the
 * room's copy of its document, to which the peers' changes are applied when it is synchronized.
 */
public interface RoomObserver {

  /**
   * @return The content of the observer's document, as last synchronized.
   * @throws IOException When the content cannot be read.
   */
  InputStream createInputStream() throws IOException;

  /**
   * @return The manager of the room's references edited in place.
   */
  UnsavedContentReferenceManager getUnsavedContentReferenceManager();

  /**
   * Applies the peers' pending changes to the observer's document, in the order they were made.
   *
   * @param peerChangesApplied Called after each group of consecutive changes of one peer is
   * applied, with that peer's id.
   */
  void sync(IntConsumer peerChangesApplied);
}
