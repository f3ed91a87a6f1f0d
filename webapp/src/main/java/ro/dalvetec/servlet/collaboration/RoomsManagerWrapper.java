/*
 * Keeps its own concurrent map from room id to RoomBundle on top of a RoomsManager. The map is
 * filled in two ways: by a room-created listener registered in the constructor, and by on-demand
 * proxy creation. Each entry removes itself when its room fires its close listeners. Lookups read
 * only this map, never the underlying manager. Room creation from a document is passed straight
 * through.
 */
package ro.dalvetec.servlet.collaboration;

import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.ce.Room;
import ro.dalvetec.ecss.extensions.api.webapp.ce.RoomProxyCouldNotBeCreatedException;
import ro.dalvetec.ecss.extensions.api.webapp.ce.RoomsManager;
import ro.dalvetec.ecss.extensions.api.webapp.ce.SaveStrategy;
import ro.dalvetec.servlet.collaboration.api.RoomExt;

/**
 * Enables proxy for room and manages proxy rooms.
 */
public class RoomsManagerWrapper {

  private RoomsManager roomsManager;

  private Map<String, RoomBundle> mapRoomIdToRoom = new ConcurrentHashMap<>();

  private static final RoomsManagerWrapper INSTANCE = new RoomsManagerWrapper();

  @VisibleForTesting
  private RoomsManagerWrapper() {
    this(RoomsManager.INSTANCE);
  }

  public RoomsManagerWrapper(RoomsManager roomsManager) {
    this.roomsManager = roomsManager;
    // The room is fetched back by id and cast to RoomExt, so a room that does not implement
    // RoomExt makes the listener throw ClassCastException.
    this.roomsManager.addRoomCreatedListener(roomId -> roomsManager.getRoom(roomId).ifPresent(room -> {
      RoomExt roomExt = (RoomExt) room;
      this.mapRoomIdToRoom.put(roomId, new RoomBundle(roomExt));
      roomExt.addCloseListener(() -> mapRoomIdToRoom.remove(roomId));
    }));
  }

  public static RoomsManagerWrapper getInstance() {
    return INSTANCE;
  }

  public Optional<RoomBundle> getRoom(String roomId) {
    if (roomId == null) {
      return Optional.empty();
    }
    RoomBundle roomBundle = mapRoomIdToRoom.get(roomId);
    return Optional.ofNullable(roomBundle);
  }

  /**
   * The fast path reads the map without locking. Only a miss goes on to the synchronized creation.
   */
  public Optional<RoomBundle> getRoomTryCreateProxy(String roomId) throws RoomProxyCouldNotBeCreatedException {
    if (roomId == null) {
      return Optional.empty();
    }
    RoomBundle roomBundle = mapRoomIdToRoom.get(roomId);
    if (roomBundle != null) {
      return Optional.of(roomBundle);
    }

    return tryCreateProxyRoom(roomId);
  }

  /**
   * The map is checked again under the lock, so two threads that both missed the same id do not
   * both create a proxy bundle.
   */
  private synchronized Optional<RoomBundle> tryCreateProxyRoom(String roomId) throws RoomProxyCouldNotBeCreatedException {
    RoomBundle roomBundle = mapRoomIdToRoom.get(roomId);
    if (roomBundle != null) {
      return Optional.of(roomBundle);
    }
    return createProxyRoom(roomId);
  }

  private Optional<RoomBundle> createProxyRoom(String roomId) throws RoomProxyCouldNotBeCreatedException {
    // An empty result means the manager gave no room, and it is passed on as empty.
    Optional<Room> roomOptional = roomsManager.getRoomTryCreateProxy(roomId);
    if (roomOptional.isPresent()) {
      RoomExt roomExt = (RoomExt) roomOptional.get();
      RoomBundle roomBundle = new RoomBundle(roomExt);
      mapRoomIdToRoom.put(roomId, roomBundle);
      roomExt.addCloseListener(() -> mapRoomIdToRoom.remove(roomId));
      return Optional.ofNullable(roomBundle);
    }
    return Optional.empty();
  }

  public String createRoomFromDocument(AuthorDocumentModel adm) {
    return roomsManager.createRoomFromDocument(adm);
  }

  public String createRoomFromDocument(AuthorDocumentModel adm, SaveStrategy saveStrategy) {
    return roomsManager.createRoomFromDocument(adm, saveStrategy);
  }
}
