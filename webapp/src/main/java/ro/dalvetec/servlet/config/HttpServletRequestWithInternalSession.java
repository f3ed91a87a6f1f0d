package ro.dalvetec.servlet.config;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * Augments an HttpRequest with an 'internal' session ID, transparently.
 * 
 * Having this makes it easier to invalidate the user's session (which under the hood might
 * create a new one) and correlate the new (actual) session to back to an undisturbed
 * client-side session ID.
 */
public class HttpServletRequestWithInternalSession extends HttpServletRequestWrapper {

  /**
   * Augments a session by returning a session ID that is stored in the session
   * and remains constant even if the actual session is recreated
   */
  public static class SessionWithInternalId extends HttpSessionWrapper {
    public static final String INTERNAL_SESSION_ID_ATTR_NAME = "internal-session-id";
    private static final SecureRandom secureRandom = new SecureRandom();

    private static String generateSecureSessionId() {
      // Generate a random 130-bit ID using SecureRandom, encoded in base 32
      return new BigInteger(130, secureRandom).toString(32);
    }

    public SessionWithInternalId(HttpSession delegate) {
      super(delegate);

      if (delegate.getAttribute(INTERNAL_SESSION_ID_ATTR_NAME) == null) {
        delegate.setAttribute(INTERNAL_SESSION_ID_ATTR_NAME, generateSecureSessionId());
      }
    }

    @Override
    public String getId() {
      return (String) getAttribute(INTERNAL_SESSION_ID_ATTR_NAME);
    }
  }

  public HttpServletRequestWithInternalSession(HttpServletRequest request) {
    super(request);
  }

  @Override
  public HttpSession getSession(boolean create) {
    HttpSession session = super.getSession(create);
    if (session != null) {
      session = new SessionWithInternalId(session);
    }

    return session;
  }

  @Override
  public HttpSession getSession() {
    return new SessionWithInternalId(super.getSession());
  }

}
