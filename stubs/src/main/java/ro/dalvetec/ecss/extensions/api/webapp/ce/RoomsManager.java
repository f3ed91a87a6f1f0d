package ro.dalvetec.ecss.extensions.api.webapp.ce;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;

/**
 * Stand-in for the editor engine's registry of collaboration rooms (the engine is not part of this
 * code). The rooms themselves are made by the factory that the web application sets at its start.
 * There are no other servers here, so no room is hosted elsewhere: a proxy is only ever the local
 * room.
 */
public final class RoomsManager {

  /**
   * The rooms of the application.
   */
  public static final RoomsManager INSTANCE = new RoomsManager();

  /**
   * Makes the rooms.
   */
  public interface RoomFactory {

    /**
     * @param roomId The id of the new room.
     * @param creatorModel The model of the document that the room is made from; its editor is the
     * room's first peer.
     * @param saveStrategy How the room's document is saved.
     * @param onClose To run when the room closes.
     * @return The room.
     */
    Room createRoom(String roomId, AuthorDocumentModel creatorModel, SaveStrategy saveStrategy, Runnable onClose);
  }

  private final Map<String, Room> rooms = new ConcurrentHashMap<>();
  private final List<Consumer<String>> roomCreatedListeners = new CopyOnWriteArrayList<>();
  private volatile RoomFactory roomFactory;

  private RoomsManager() {
  }

  /**
   * @param roomFactory Makes the rooms.
   */
  public void setRoomFactory(RoomFactory roomFactory) {
    this.roomFactory = roomFactory;
  }

  /**
   * @param listener Called with the id of each room created.
   */
  public void addRoomCreatedListener(Consumer<String> listener) {
    roomCreatedListeners.add(listener);
  }

  /**
   * @param roomId A room id.
   * @return The open room with that id.
   */
  public Optional<Room> getRoom(String roomId) {
    return Optional.ofNullable(rooms.get(roomId));
  }

  /**
   * @param roomId A room id.
   * @return The open room with that id (no room is hosted elsewhere).
   * @throws RoomProxyCouldNotBeCreatedException Never here: no room is hosted elsewhere.
   */
  public Optional<Room> getRoomTryCreateProxy(String roomId) throws RoomProxyCouldNotBeCreatedException {
    return getRoom(roomId);
  }

  /**
   * Makes a room of a document, saved with one commit per peer.
   *
   * @param model The document's model; its editor becomes the room's first peer.
   * @return The room id.
   */
  public String createRoomFromDocument(AuthorDocumentModel model) {
    return createRoomFromDocument(model, new GroupChangesForSinglePeerStrategy());
  }

  /**
   * Makes a room of a document.
   *
   * @param model The document's model; its editor becomes the room's first peer.
   * @param saveStrategy How the room's document is saved.
   * @return The room id.
   */
  public String createRoomFromDocument(AuthorDocumentModel model, SaveStrategy saveStrategy) {
    String roomId = UUID.randomUUID().toString();
    rooms.put(roomId, roomFactory.createRoom(roomId, model, saveStrategy, () -> rooms.remove(roomId)));
    roomCreatedListeners.forEach(listener -> listener.accept(roomId));
    return roomId;
  }
}
