/*
 * Relays room events to one peer's WebSocket as short text messages. The constructor looks the
 * room up. If it is found, the constructor installs one listener per event kind and sends
 * connection-accepted; otherwise it sends closed at once. Clients receive only sync or closed,
 * never the event details. uninstall removes the same listener instances, and only while the room
 * is still registered with the wrapper.
 */
package ro.dalvetec.servlet.collaboration;

import java.util.Optional;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.servlet.collaboration.api.LeaveRoomListener;
import ro.dalvetec.servlet.collaboration.api.RoomCloseListener;
import ro.dalvetec.servlet.collaboration.api.RoomExt;
import ro.dalvetec.servlet.collaboration.api.SelectionChangedListener;
import ro.dalvetec.servlet.collaboration.api.UpdateHappenedListener;

public class WsMessagesSender {
  private static final Logger log = LoggerFactory.getLogger(WsMessagesSender.class);

  private static final String SYNC_MESSAGE = "sync";
  static final String ROOM_CLOSED_MESSAGE = "closed";
  private static final String CONNECT_MESSAGE = "connection-accepted";
  
  private Session wsSession;
  private int peerId;
  private String roomId;
  
  private RoomsManagerWrapper roomsManager;
  
  private UpdateHappenedListener updateHappenedListener;
  private UpdateHappenedListener serverSideUpdateHappenedListener;
  private SelectionChangedListener selectionChangedListener;
  private LeaveRoomListener leaveRoomListener;
  private RoomCloseListener roomCloseListener;
  
  public WsMessagesSender(Session wsSession, int peerId, String roomId, RoomsManagerWrapper roomsManager) {
    this.wsSession = wsSession;
    this.peerId = peerId;
    this.roomId = roomId;
    this.roomsManager = roomsManager;

    Optional<RoomBundle> roomOpt = roomsManager.getRoom(roomId);
    if (roomOpt.isPresent()) {
      RoomExt room = roomOpt.get().getRoom();
      install(room);
      sendText(CONNECT_MESSAGE);
    } else {
      // room does not exist -> send closed message
      sendText(ROOM_CLOSED_MESSAGE);
    }
  }

  private void install(RoomExt room) {
    // Edits by other peers trigger a sync. This peer's own edits do not.
    updateHappenedListener = peerIdProvider -> {
      if (peerIdProvider.getPeerId() != peerId) {
        sendText(SYNC_MESSAGE);
      }
    };
    room.addUpdateHappenedListener(updateHappenedListener);

    // Updates made on the server for this peer trigger a sync for that peer only, the reverse of
    // the filter above.
    serverSideUpdateHappenedListener = peerIdProvider -> {
      if (peerIdProvider.getPeerId() == peerId) {
        sendText(SYNC_MESSAGE);
      }
    };
    room.addServerSideUpdateHappenedListener(serverSideUpdateHappenedListener);

    selectionChangedListener = peerIdProvider -> {
      if (peerIdProvider.getPeerId() != peerId) {
        sendText(SYNC_MESSAGE);
      }
    };
    room.addSelectionChangedListener(selectionChangedListener);
    
    leaveRoomListener = peerIdProvider -> {
      if (peerIdProvider.getPeerId() != peerId) {
        sendText(SYNC_MESSAGE);
      }
    };
    room.addLeaveRoomListener(leaveRoomListener);
    
    // No peer filter here: every sender installed on the room is told when it closes.
    roomCloseListener = () -> sendText(ROOM_CLOSED_MESSAGE);
    room.addCloseListener(roomCloseListener);
  }
  
  void uninstall() {
    // If the room has already closed and left the wrapper's map, nothing is removed here.
    Optional<RoomBundle> roomOpt = roomsManager.getRoom(roomId);
    if (roomOpt.isPresent()) {
      RoomExt room = roomOpt.get().getRoom();
      room.removeUpdateHappenedListener(updateHappenedListener);
      room.removeServerSideUpdateHappenedListener(serverSideUpdateHappenedListener);
      room.removeSelectionChangedListener(selectionChangedListener);
      room.removeLeaveRoomListener(leaveRoomListener);
      room.removeCloseListener(roomCloseListener);
    }
  }
  
  /**
   * Synchronized, so messages from different listeners reach the basic remote one at a time. Any
   * Throwable is logged and swallowed, so a failed send never propagates into the room's listener
   * call.
   */
  private synchronized void sendText(String message) {
    try {
      wsSession.getBasicRemote().sendText(message);
    } catch (Throwable e) {
      log.warn("Failed schedule sending WS message to {}", peerId, e);
    }
  }
  
}
