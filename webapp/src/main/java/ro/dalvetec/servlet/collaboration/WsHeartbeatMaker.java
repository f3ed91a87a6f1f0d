/*
 * Tracks open WebSocket sessions, each with a count of pings sent but not yet answered, and pings
 * all of them every 25 seconds on one daemon thread. sessionOpened registers a pong handler and
 * starts the periodic task if it is not running. sessionClosed drops the session and stops the
 * task once none remain. Each pong lowers a session's count and each round raises it. A session
 * whose count goes past the limit is removed and closed as unresponsive.
 */
package ro.dalvetec.servlet.collaboration;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.CloseReason;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;
import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.util.DaemonThreadFactory;

/**
 * Periodically sends ping messages to web socket client peers, to keep the WS connection "alive". 
 */
public class WsHeartbeatMaker {

  private static final Logger log = LoggerFactory.getLogger(WsHeartbeatMaker.class);

  public static final CloseReason CLOSED_DUE_TO_UNRESPOSIVENESS = 
      new CloseReason(CloseReason.CloseCodes.GOING_AWAY, PeerConnectionHandler.WsCloseReason.SERVER_CLOSE_UNRESPONSIVE_PEER);
  
  /**
   * Seconds, used both as the initial delay and as the period.
   */
  private static final int PING_INTERVAL = 25;
  /**
   * Trace: three unanswered rounds raise the count to 1, 2 and 3, each sending a ping. The fourth
   * unanswered round reaches 4 and closes the session instead.
   */
  private static final int PENDING_PINGS_LIMIT = 3;
  /**
   * A zero-length payload, shared by every ping call.
   */
  private static final ByteBuffer EMPTY_PAYLOAD = ByteBuffer.wrap(new byte[0]);
  
  private final Map<Session, AtomicInteger> wsSessionsToPendingPings = new ConcurrentHashMap<>();

  private ScheduledFuture<?> scheduledFuture;
  private ScheduledExecutorService executor = 
      Executors.newScheduledThreadPool(1, DaemonThreadFactory.defaultThreadFactory());

  class PongMessageHandler implements MessageHandler.Whole<PongMessage> {

    private Session session;

    PongMessageHandler(Session session) {
      this.session = session;
    }

    @Override
    public void onMessage(PongMessage message) {
      log.debug("pong from {}", session.getId());
      // Each pong cancels out one pending ping; a session no longer pinged has none.
      AtomicInteger pendingPings = wsSessionsToPendingPings.get(session);
      if (pendingPings != null) {
        pendingPings.decrementAndGet();
      }
    }
  }
  
  class Pinger implements Runnable {

    @Override
    public void run() {
      for (Map.Entry<Session, AtomicInteger> entry : wsSessionsToPendingPings.entrySet()) {
        Session session = entry.getKey();
        AtomicInteger pendingPingsCounter = entry.getValue();
        // Incremented before the ping goes out, so a pong that arrives later brings the count back
        // down.
        int pendingPings = pendingPingsCounter.incrementAndGet();
        if (pendingPings <= PENDING_PINGS_LIMIT) {
          sendPing(session);
        } else {
          // don't send more pings
          closeUnresponsiveSession(session);
        }
      }
    }

    private void closeUnresponsiveSession(Session session) {
      try {
        log.warn("Disconnect unresponsive WebSocket {}", session.getId());
        // Removed before closing, so the next round neither pings nor closes it again, even if
        // close throws.
        wsSessionsToPendingPings.remove(session);
        session.close(CLOSED_DUE_TO_UNRESPOSIVENESS);
      } catch (IOException e) {
        log.warn("Failed to close unresponsive web socket session {}", session.getId(), e);
      }
    }
    
  }
  
  /**
   * Send failures are only logged. The increment made before the call still counts toward the
   * limit.
   */
  void sendPing(Session session) {
    log.debug("send ping to {}", session.getId());
    try {
      session.getBasicRemote().sendPing(EMPTY_PAYLOAD);
    } catch (Exception e) {
      log.warn(e.getMessage(), e);
    }
  }

  /**
   * Synchronized with sessionClosed, so starting and stopping the scheduled task cannot
   * interleave.
   */
  synchronized void sessionOpened(Session session) {
    session.addMessageHandler(new PongMessageHandler(session));
    wsSessionsToPendingPings.put(session, new AtomicInteger());
    if (scheduledFuture == null) {
      startPeriodicallyPinging();
    }
  }
  
  synchronized void sessionClosed(Session session) {
    wsSessionsToPendingPings.remove(session);
    // The pinger removes unresponsive sessions without this lock, so pinging may be stopped already.
    if (wsSessionsToPendingPings.isEmpty() && scheduledFuture != null) {
      stopPeriodicallyPinging();
    }
  }

  private void startPeriodicallyPinging() {
    log.debug("start periodically ws pinging");
    scheduledFuture = executor.scheduleAtFixedRate(new Pinger(), PING_INTERVAL, PING_INTERVAL, TimeUnit.SECONDS);
  }

  private void stopPeriodicallyPinging() {
    log.debug("stop periodically ws pinging");
    // cancel(false) lets a round that is already running finish.
    scheduledFuture.cancel(false);
    scheduledFuture = null;
  }

}
