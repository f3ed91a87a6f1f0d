package ro.dalvetec.servlet.collaboration;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletContext;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.ecss.extensions.api.webapp.ce.RoomProxyCouldNotBeCreatedException;
import ro.dalvetec.servlet.collaboration.PeerConnectionHandler.WsCloseReason;
import ro.dalvetec.servlet.monitoring.ActiveWebSocketsGauge;

/**
 * The WebSocket of a room's peer, at {@value #PATH} under the web application. A socket for a room
 * that does not exist, or for a peer that is not in the room, is closed at once. An accepted socket
 * is counted by the gauge of open WebSockets, pinged by the heartbeat maker (and closed when it
 * stops answering), reported to the peer connection handler (which removes a peer that stays
 * disconnected), and told of the room's events by a {@link WsMessagesSender}.
 */
public class PeerWebSocketEndpoint extends Endpoint {

  private static final Logger log = LoggerFactory.getLogger(PeerWebSocketEndpoint.class);

  /**
   * The path of the sockets: the room, the peer and the peer's document.
   */
  public static final String PATH = "/ws/room/{roomId}/{peerId}/{docId}";

  /**
   * The session's user property that holds its messages sender (once it is made) on accepted
   * sockets.
   */
  private static final String SENDER = WsMessagesSender.class.getName();

  private final RoomsManagerWrapper roomsManager;
  private final PeerConnectionHandler connectionHandler;
  private final ActiveWebSocketsGauge activeWebSockets;
  /**
   * Pings the sockets (those of the web application: the class is the web application's).
   */
  static final WsHeartbeatMaker HEARTBEAT_MAKER = new WsHeartbeatMaker();

  private PeerWebSocketEndpoint(RoomsManagerWrapper roomsManager, PeerConnectionHandler connectionHandler,
      ActiveWebSocketsGauge activeWebSockets) {
    this.roomsManager = roomsManager;
    this.connectionHandler = connectionHandler;
    this.activeWebSockets = activeWebSockets;
  }

  /**
   * Serves the peers' sockets in a web application; called at its start.
   *
   * @param context The web application, with its WebSocket container, rooms and gauge of open
   * WebSockets.
   * @param gracePeriod How long a disconnected peer keeps its place in its room;
   * <code>null</code> for the connection handler's default.
   */
  public static void deploy(ServletContext context, Duration gracePeriod) {
    RoomsManagerWrapper roomsManager = (RoomsManagerWrapper) context.getAttribute(RoomsManagerWrapper.class.getName());
    PeerWebSocketEndpoint endpoint = new PeerWebSocketEndpoint(roomsManager,
        gracePeriod == null ? new PeerConnectionHandler(roomsManager) : new PeerConnectionHandler(roomsManager, gracePeriod),
        (ActiveWebSocketsGauge) context.getAttribute(ActiveWebSocketsGauge.class.getName()));
    ServerEndpointConfig config = ServerEndpointConfig.Builder.create(PeerWebSocketEndpoint.class, PATH)
        .configurator(new ServerEndpointConfig.Configurator() {
          @Override
          public <T> T getEndpointInstance(Class<T> endpointClass) {
            return endpointClass.cast(endpoint);
          }
        }).build();
    try {
      ((ServerContainer) context.getAttribute(ServerContainer.class.getName())).addEndpoint(config);
    } catch (DeploymentException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  @Override
  public void onOpen(Session session, EndpointConfig config) {
    Map<String, String> path = session.getPathParameters();
    String roomId = path.get("roomId");
    int peerId = peerId(session);
    Optional<RoomBundle> room;
    try {
      room = roomsManager.getRoomTryCreateProxy(roomId);
    } catch (RoomProxyCouldNotBeCreatedException e) {
      log.warn(e.getMessage(), e);
      room = Optional.empty();
    }
    if (!room.isPresent()) {
      refuse(session, WsCloseReason.SERVER_BLOCKS_WS_NO_ROOM);
    } else if (!room.get().getRoom().hasPeer(peerId)) {
      refuse(session, WsCloseReason.SERVER_BLOCKS_WS_PEER_NOT_IN_ROOM);
    } else {
      AtomicReference<WsMessagesSender> senderHolder = new AtomicReference<>();
      session.getUserProperties().put(SENDER, senderHolder);
      activeWebSockets.sessionOpened(session);
      HEARTBEAT_MAKER.sessionOpened(session);
      connectionHandler.handlePeerConnected(roomId, peerId, path.get("docId"), session);
      WsMessagesSender sender = new WsMessagesSender(session, peerId, roomId, roomsManager);
      senderHolder.set(sender);
      // The peer may close as soon as it is told that it is accepted, before the sender is held.
      if (!session.isOpen() && senderHolder.compareAndSet(sender, null)) {
        sender.uninstall();
      }
    }
  }

  @Override
  public void onClose(Session session, CloseReason closeReason) {
    @SuppressWarnings("unchecked")
    AtomicReference<WsMessagesSender> senderHolder = (AtomicReference<WsMessagesSender>) session.getUserProperties().remove(SENDER);
    // Refused sockets have none.
    if (senderHolder != null) {
      WsMessagesSender sender = senderHolder.getAndSet(null);
      if (sender != null) {
        sender.uninstall();
      }
      Map<String, String> path = session.getPathParameters();
      connectionHandler.handlePeerDisconnected(path.get("roomId"), peerId(session), path.get("docId"),
          closeReason.getReasonPhrase(), session);
      HEARTBEAT_MAKER.sessionClosed(session);
      activeWebSockets.sessionClosed(session);
    }
  }

  @Override
  public void onError(Session session, Throwable error) {
    log.debug(error.getMessage(), error);
  }

  /**
   * @param session A socket.
   * @return The peer id of its path, -1 when it is not a number.
   */
  private static int peerId(Session session) {
    try {
      return Integer.parseInt(session.getPathParameters().get("peerId"));
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  private static void refuse(Session session, CloseReason reason) {
    try {
      session.close(reason);
    } catch (IOException e) {
      log.debug(e.getMessage(), e);
    }
  }
}
