package ro.dalvetec.servlet.monitoring;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

import com.codahale.metrics.Gauge;

/**
 * The number of open WebSocket sessions. The start listener puts one instance in the servlet
 * context under this class's name; the WebSocket endpoint reports the sessions it opens and
 * closes.
 */
public class ActiveWebSocketsGauge implements Gauge<Integer> {

  /**
   * The open sessions.
   */
  private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

  /**
   * @param session A session that opened.
   */
  public void sessionOpened(Session session) {
    sessions.add(session);
  }

  /**
   * @param session A session that closed.
   */
  public void sessionClosed(Session session) {
    sessions.remove(session);
  }

  @Override
  public Integer getValue() {
    return sessions.size();
  }
}
