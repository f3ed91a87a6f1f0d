package ro.dalvetec.servlet.config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.web.servlet.Cookie;
import org.apache.shiro.web.servlet.SimpleCookie;

import ro.dalvetec.exml.options.Options;

/**
 * A SimpleCookie that removes the session's routeId when reading the cookie value.
 */
public class RouteIdAwareSimpleCookie extends SimpleCookie {
  public RouteIdAwareSimpleCookie() {
    super("JSESSIONID");
  }

  @Override
  public boolean isSecure() {
    if (Options.getInstance().getBooleanProperty("force.cookies.samesite.none") ||
        Options.getInstance().getBooleanProperty("use_secure_cookie_attribute")) {
      return true;
    } else {
      return super.isSecure();
    }
  }

  @Override
  public Cookie.SameSiteOptions getSameSite() {
    if (Options.getInstance().getBooleanProperty("force.cookies.samesite.none")) {
      return Cookie.SameSiteOptions.NONE;
    }
    return super.getSameSite();
  }

  @Override
  public String
      readValue(HttpServletRequest request,
          @SuppressWarnings("unused") HttpServletResponse ignored) {
    String cookieValue = super.readValue(request, ignored);
    return cookieValue == null ? null : withoutRoute(cookieValue);
  }

  /**
   * @param sessionId A session id.
   * @return The id without the route that a load balancer may append.
   */
  static String withoutRoute(String sessionId) {
    // The route ID is separated by '.' or by ':'
    int routeIdStart = sessionId.indexOf('.');
    if (routeIdStart == -1) {
      routeIdStart = sessionId.indexOf(':');
    }
    return routeIdStart == -1 ? sessionId : sessionId.substring(0, routeIdStart);
  }
}
