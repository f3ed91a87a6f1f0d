package ro.dalvetec.servlet.collaboration;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.websocket.CloseReason;
import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.servlet.ServletDocumentModelCache;
import ro.dalvetec.servlet.collaboration.api.RoomExt;

/**
 * Tracks one WebSocket session per peer. A disconnected peer is removed from its room only after a
 * grace period, unless it reconnects first.
 */
public class PeerConnectionHandler {
  private static final Logger log = LoggerFactory.getLogger(PeerConnectionHandler.class);
  private static final Duration DEFAULT_GRACE_PERIOD_DISCONNECTED_PEERS = Duration.ofMinutes(5);

  private final RoomsManagerWrapper roomsManager;
  private final Duration gracePeriodDisconnectedPeers;

  public static final class WsCloseReason {

    // When the javascript client closes the socket to reload the page.
    public static final String CLIENT_CLOSE_TO_RELOAD_PAGE = "do-not-leave-room";
    /**
     * Close reason text that WsHeartbeatMaker uses when it drops a socket that stopped answering
     * pings.
     */
    public static final String SERVER_CLOSE_UNRESPONSIVE_PEER = "unresponsive";

    private WsCloseReason() {
    }

    // With these the server does not allow this WS peer to stay connected.
    public static final CloseReason SERVER_BLOCKS_WS_PEER_NOT_IN_ROOM = new CloseReason(() -> 1016, null);
    public static final CloseReason SERVER_BLOCKS_WS_NO_ROOM = new CloseReason(() -> 1017, null);
  }

  public interface DisconnectedPeerListener {
    void onDisconnectedPeer(int peerId, String docId);
  }

  private final Map<String, List<DisconnectedPeerListener>> mapRoomIdToListener = new ConcurrentHashMap<>();
  private final Map<String, Session> mapGlobalPeerToWsSession = new ConcurrentHashMap<>();
  /**
   * Runs as a daemon, so pending removals do not keep the JVM alive. All removal tasks share this
   * single thread.
   */
  private final Timer removeDisconnectedPeersTimer = new Timer("remove-disconnected-peers", true);
  private final Map<String, TimerTask> mapDisconnectedPeerToRemoveTimer = new ConcurrentHashMap<>();

  public PeerConnectionHandler(RoomsManagerWrapper roomsManager) {
    this.roomsManager = roomsManager;
    this.gracePeriodDisconnectedPeers = DEFAULT_GRACE_PERIOD_DISCONNECTED_PEERS;
  }

  public PeerConnectionHandler(RoomsManagerWrapper roomsManager, Duration gracePeriodDisconnectedPeers) {
    this.roomsManager = roomsManager;
    this.gracePeriodDisconnectedPeers = gracePeriodDisconnectedPeers;
  }

  public void handlePeerConnected(String roomId, int peerId, String docId,
      javax.websocket.Session wsSession) {
    String peerIdentifier = computeGlobalPeerUniqueIdentifier(roomId, peerId);
    // The new session takes the place of any session already registered for the same peer, which
    // is closed. Close failures are only logged.
    Session staleWsSession = mapGlobalPeerToWsSession.put(peerIdentifier, wsSession);
    if (staleWsSession != null) {
      // disconnect the stale WS session.
      try {
        staleWsSession.close();
      } catch (IOException e) {
        log.debug(e.getMessage(), e);
      }
    }

    Optional<RoomBundle> roomOpt = roomsManager.getRoom(roomId);
    if (roomOpt.isPresent()) {
      RoomExt room = roomOpt.get().getRoom();
      log.debug("Peer connected {}({}) from {}", peerId, docId, roomId);
      room.setPeerConnectionState(peerId, true);
      // Cancelling the pending removal lets a peer that reconnects within the grace period keep
      // its place in the room.
      stopRemovePeerTimer(roomId, peerId); // if the grace period expires during this code, whatever happens first is fine because the socket is in open state
    } else {
      log.warn("Peer connected but no room"); // should never happen, the room must be fetched prior
    }
  }

  /**
   * Peer ids are only unique within a room, so the key combines both. For example, room "r1" and
   * peer 7 give "r1.7".
   */
  private String computeGlobalPeerUniqueIdentifier(String roomId, int peerId) {
    return roomId+"."+peerId;
  }

  public void handlePeerDisconnected(String roomId, int peerId, String docId, String closeReason,
      Session wsSession) {
    String peerIdentifier = computeGlobalPeerUniqueIdentifier(roomId, peerId);
    // Dropped first, so a later connect under the same identifier finds no session to close. A
    // session that a reconnect replaced leaves the peer to its new session.
    if (!mapGlobalPeerToWsSession.remove(peerIdentifier, wsSession)) {
      return;
    }

    Optional<RoomBundle> roomOpt = roomsManager.getRoom(roomId);
    if (roomOpt.isPresent()) {
      RoomExt room = roomOpt.get().getRoom();
      log.debug("Peer disconnected {}({}) from {}, reason {}", peerId, docId, roomId, closeReason);
      // Listeners run while the room still reports the peer as connected.
      fireDisconnectedPeerListener(roomId, peerId, docId);
      room.setPeerConnectionState(peerId, false);
      startRemovePeerTimer(roomId, peerId, docId); // if the grace period expires during this code, whatever happens first is fine cause the scheduler timer is cancelled when a peer is connected
    }
  }

  private void startRemovePeerTimer(String roomId, int peerId, String docId) {
    String peerUniqueIdentifier = computeGlobalPeerUniqueIdentifier(roomId, peerId);
    TimerTask removePeerTask = new TimerTask() {
      @Override
      public void run() {
        // The task removes its own entry first, so stopRemovePeerTimer never cancels a task that
        // has already run.
        mapDisconnectedPeerToRemoveTimer.remove(peerUniqueIdentifier);
        Optional<RoomBundle> roomOpt = roomsManager.getRoom(roomId);
        if (roomOpt.isPresent()) {
          RoomExt room = roomOpt.get().getRoom();
          // Its document, built on the room's, ends as when its user leaves it, before the others are told.
          ServletDocumentModelCache.getInstance().disposeDocument(docId);
          room.removePeer(peerId);
        }
      }
    };
    mapDisconnectedPeerToRemoveTimer.put(peerUniqueIdentifier, removePeerTask);
    // The grace period defaults to five minutes.
    removeDisconnectedPeersTimer.schedule(removePeerTask, gracePeriodDisconnectedPeers.toMillis());
  }

  private void stopRemovePeerTimer(String roomId, int peerId) {
    String globalPeerUniqueIdentifier = computeGlobalPeerUniqueIdentifier(roomId, peerId);
    TimerTask task = mapDisconnectedPeerToRemoveTimer.remove(globalPeerUniqueIdentifier);
    if (task != null) {
      task.cancel();
    }
  }

  /**
   * An exception from one listener is logged, so the remaining listeners still run.
   */
  private void fireDisconnectedPeerListener(String roomId, int peerId, String docId) {
    List<DisconnectedPeerListener> listeners = mapRoomIdToListener.get(roomId);
    if (listeners != null) {
      for (DisconnectedPeerListener listener : listeners) {
        try {
          listener.onDisconnectedPeer(peerId, docId);
        } catch (Exception e) {
          log.warn(e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Listeners are registered only for rooms that exist. All listeners of a room are dropped when
   * that room closes.
   */
  public void addDisconnectedPeerListener(String roomId,
      DisconnectedPeerListener listener) {
    Optional<RoomBundle> roomOpt = roomsManager.getRoom(roomId);
    if (roomOpt.isPresent()) {
      List<DisconnectedPeerListener> list = mapRoomIdToListener
          .computeIfAbsent(roomId, rid -> new CopyOnWriteArrayList<>());
      list.add(listener);

      RoomExt room = roomOpt.get().getRoom();
      room.addCloseListener(() -> mapRoomIdToListener.remove(roomId));
    } else {
      log.warn("no room");
    }
  }
}
