package ro.dalvetec.servlet.collaboration.api;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import ro.dalvetec.ecss.extensions.api.access.EditingSessionContext;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.ce.Room;
import ro.dalvetec.ecss.extensions.api.webapp.ce.SaveStrategy;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.UserContext;

/**
 * Extension to the {@link Room} class with some methods that allow to
 * listen for updates on the room.
 */
public interface RoomExt extends Room {

  /**
   * The attribute stored in the room. This attribute specifies the type of the
   * room.
   */
  String ROOM_TYPE_ATTRIBUTE = "room-type";

  /**
   * This value indicates the room is the room of
   * a collaboration session.
   */
  String SHARED_SESSION = "sharedSession";

  /**
   * @see Room#connectPeer(String, int, UserContext)
   * 
   * @param systemId The system identifier.
   * @param editingContextAttributes The peer's attributes.
   * @param userContext The creator's user's context.
   * 
   * @throws IOException When the document is not found
   */
  public AuthorDocumentModel createModel(String systemId, Map<String, Object> editingContextAttributes, UserContext userContext) throws IOException;

  /**
   * @see Room#connectPeer(String, int, UserContext)
   * 
   * @param systemId Ignored.
   * @param editingContextAttributes The peer's attributes.
   * @param userContext The creator's user's context.
   * 
   * @throws IOException When the document is not found
   */
  public AuthorDocumentModel createMapModel(String systemId, Map<String, Object> editingContextAttributes, UserContext userContext) throws IOException; 

  /**
   * @see Room#disconnectPeer(int)
   * 
   * @param peerId The peer Id to disconnect.
   * 
   * @return <code>true</code> if the room is empty after this disconnect
   */
  public boolean removePeer(int peerId);

  /**
   * Check if the peer is in the room.
   * 
   * @param peerId The peer Id.
   * 
   * @return <code>true</code> if the peer is in the room.
   */
  public boolean hasPeer(int peerId);

  /**
   * Set the connection state (online/offline) of the peer.
   * 
   * @param peerId The peer Id.
   * @param online <code>true</code> if the peer is online, <code>false</code> if offline.
   */
  public void setPeerConnectionState(int peerId, boolean online);

  /**
   * Should be called after the model was modified.
   * 
   * @param authorDocumentModel The modified model.
   */
  public void syncModel(AuthorDocumentModel authorDocumentModel);

  /**
   * Calls all the registered Server-side update listeners
   * @param authorModel the document model
   */
  void fireServerSideUpdateListeners(AuthorDocumentModel authorModel);

  /**
   * Adds an UpdateHappenedListener
   * 
   * @param listener the listener to add
   */
  void addServerSideUpdateHappenedListener(UpdateHappenedListener listener);

  /**
   * Remove an UpdateHappenedListener
   * 
   * @param listener the listener to remove
   */
  void removeServerSideUpdateHappenedListener(UpdateHappenedListener listener);

  /**
   * Broadcast the shared selection.
   * 
   * @param sourceModel the model from which we want to send the selection to peers.
   */
  public void broadcastSelection(AuthorDocumentModel sourceModel);
  
  /**
   * Get the current peers selection.
   * 
   * @param documentModel Document model
   * 
   * @return The current peers selection.
   */
  public List<PeerSelection> getPeersSelection(AuthorDocumentModel documentModel);

  /**
   * Adds an UpdateHappenedListener
   * 
   * @param listener the listener to add
   */
  void addUpdateHappenedListener(UpdateHappenedListener listener);

  /**
   * Remove an UpdateHappenedListener
   * 
   * @param listener the listener to remove
   */
  void removeUpdateHappenedListener(UpdateHappenedListener listener);

  /**
   * Adds the given listener to the list of registered listeners.
   * 
   * @param listener the listener to add.
   */
  default void addSelectionChangedListener(SelectionChangedListener listener) {
  }

  /**
   * Removes the given listener from the list of registered listeners.
   * 
   * @param listener The listener to remove.
   */
  default void removeSelectionChangedListener(SelectionChangedListener listener) {
  }

  /**
   * Adds the given listener to the list of registered listeners.
   * 
   * @param listener The listener to add.
   */
  default void addLeaveRoomListener(LeaveRoomListener listener) {
  }

  /**
   * Removes the given listener from the list of registered listeners.
   * 
   * @param listener The listener to remove.
   */
  default void removeLeaveRoomListener(LeaveRoomListener listener) {
  }


  /**
   * Adds a RoomCloseListener to this room
   * 
   * @param listener the listener to add
   */
  void addCloseListener(RoomCloseListener listener);

  /**
   * Remove a RoomCloseListener from this room
   * 
   * @param listener the listener to remove
   */
  void removeCloseListener(RoomCloseListener listener);

  /**
   * Whether a redo is available for the given document model; the same model is passed to redo.
   */
  boolean canRedo(AuthorDocumentModel authorModel);

  /**
   * Whether an undo is available for the given document model; the same model is passed to undo.
   */
  boolean canUndo(AuthorDocumentModel authorModel);

  void redo(AuthorDocumentModel authorModel);

  void undo(AuthorDocumentModel authorModel);

  /**
   * Return the real URL of the document saved in the server.
   * 
   * @return the document URL
   */
  URL getDocumentURL();

  /**
   * The strategy used for saving.
   * 
   * @return the strategy
   */
  SaveStrategy getSaveStrategy();

  /**
   * Returns the common editing context attributes for this room. A peer will
   * have in the EditingSessionContext, with getAttribute(ATTR_KEY), next
   * attributes:
   * 
   * editingContextAttributes.putAll(commonEditingContextAttributes).
   * 
   * @return the common attributes.
   */
  Map<String, Object> getCommonEditingContextAttributes();

  /**
   * Writes the room state to the given stream; stream failures propagate as IOException.
   */
  void writeExternal(ObjectOutputStream out) throws IOException;

  /**
   * @param editingContext The editing context.
   * 
   * @return <code>true</code> if the room is a shared session (collaboration
   *         without recording)
   */
  static boolean isSharedSession(EditingSessionContext editingContext) {
    // The constant is the receiver so a missing attribute (null) gives false instead of throwing;
    // only the exact value "sharedSession" marks a shared session.
    return SHARED_SESSION.equals(editingContext.getAttribute(ROOM_TYPE_ATTRIBUTE));
  }

  /** 
   * @param peerEditingContext the peer's editing context
   * 
   * @return <code>true</code> if the peer is the creator of the room.
   */
  static boolean isCreator(EditingSessionContext peerEditingContext) {
    // Boolean.TRUE.equals gives false for a missing attribute or a non-Boolean value such as the
    // string "true". The key is written inline, so whoever sets it must use the same spelling.
    return Boolean.TRUE.equals(peerEditingContext.getAttribute("room's-creator"));
  }
}
