package ro.dalvetec.servlet.config;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.subject.WebSubject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import ro.dalvetec.servlet.config.HttpServletRequestWithInternalSession.SessionWithInternalId;

/**
 * Replaces the session of the current request with a new one, so that the session id that the
 * client had before cannot be used again (for example by someone who learned it before a login).
 * The new session keeps the attributes of the old one, the internal session id among them, so the
 * user session goes on under a new cookie. The old id is remembered for a while as "superseded",
 * with a note on when and why, so that {@link SessionFilter} can refuse the requests that still
 * bring it.
 *
 * The sessions are the security framework's (Shiro), so the current request is the one that its
 * filter is processing on this thread.
 */
public class SessionInvalidator {
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(SessionInvalidator.class);

  /**
   * How long a superseded session id is remembered, in minutes.
   */
  static final int SUPERSEDED_MEMORY_MINUTES = 5;

  /**
   * The superseded session ids (without route), with the note on why they were superseded.
   */
  private final Cache<String, String> supersededSessions = CacheBuilder.newBuilder()
      .expireAfterWrite(SUPERSEDED_MEMORY_MINUTES, TimeUnit.MINUTES)
      .maximumSize(100000)
      .build();

  /**
   * @param context The servlet context.
   *
   * @return The invalidator of the web application, created at the first call.
   */
  public static SessionInvalidator getOrCreate(ServletContext context) {
    String attributeName = SessionInvalidator.class.getName();
    synchronized (SessionInvalidator.class) {
      SessionInvalidator invalidator = (SessionInvalidator) context.getAttribute(attributeName);
      if (invalidator == null) {
        invalidator = new SessionInvalidator();
        context.setAttribute(attributeName, invalidator);
      }
      return invalidator;
    }
  }

  /**
   * Gives the current request a new session before the user gets more privileges (at a login).
   */
  public void prepareSessionForAddingPrivileges() {
    replaceCurrentSession("before adding privileges");
  }

  /**
   * Gives a user session a new session cookie. This is possible only while a request of that
   * session is processed on this thread, because the new cookie goes with its response; otherwise
   * nothing changes.
   *
   * @param userSessionId The (internal) id of the user session.
   */
  public void prepareSessionForAddingPrivileges(String userSessionId) {
    if (userSessionId != null && userSessionId.equals(SessionFilter.SESSION_ID_THREAD_LOCAL.get())) {
      replaceCurrentSession("session cookie refresh");
    } else {
      log.debug("No request of the user session is in progress, its session cookie stays.");
    }
  }

  /**
   * @param sessionId The session id that a client sent (without route).
   *
   * @return <code>true</code> if that session was superseded in the last minutes.
   */
  public boolean wasSuperseededRecently(String sessionId) {
    return getInvalidationContext(sessionId) != null;
  }

  /**
   * @param sessionId The session id that a client sent (without route).
   *
   * @return The note on when and why the session was superseded, <code>null</code> if it was not
   *         superseded recently.
   */
  public String getInvalidationContext(String sessionId) {
    return sessionId == null ? null : supersededSessions.getIfPresent(RouteIdAwareSimpleCookie.withoutRoute(sessionId));
  }

  /**
   * Replaces the session of the current request, if it has one.
   *
   * @param reason Why.
   */
  private void replaceCurrentSession(String reason) {
    Subject subject = ThreadContext.getSubject();
    Session oldSession = subject == null ? null : subject.getSession(false);
    if (oldSession == null) {
      log.debug("The current request has no session to replace.");
      return;
    }
    Map<Object, Object> attributes = new LinkedHashMap<>();
    for (Object key : oldSession.getAttributeKeys()) {
      attributes.put(key, oldSession.getAttribute(key));
    }
    String oldId = String.valueOf(oldSession.getId());
    // The user session goes on in the new session, so its end must not be seen in the old one.
    oldSession.removeAttribute(SessionWithInternalId.INTERNAL_SESSION_ID_ATTR_NAME);
    oldSession.stop();
    // Shiro's request keeps its wrapper of the old session until it sees the subject without one.
    if (subject instanceof WebSubject && ((WebSubject) subject).getServletRequest() instanceof HttpServletRequest) {
      ((HttpServletRequest) ((WebSubject) subject).getServletRequest()).getSession(false);
    }

    Session newSession = subject.getSession();
    attributes.forEach(newSession::setAttribute);
    supersededSessions.put(RouteIdAwareSimpleCookie.withoutRoute(oldId),
        "superseded " + reason + " at " + Instant.now() + " on thread " + Thread.currentThread().getName());
  }
}
