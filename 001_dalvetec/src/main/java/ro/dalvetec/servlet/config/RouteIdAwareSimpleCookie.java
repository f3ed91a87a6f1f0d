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

    // The route ID is separated by '.' or by ':'
    if (cookieValue != null) {
      int routeIdStart = cookieValue.indexOf('.');
      if (routeIdStart == -1) {
        routeIdStart = cookieValue.indexOf(':');
      }
      if (routeIdStart != -1) {
        cookieValue = cookieValue.substring(0, routeIdStart);
      } 
    }
    return cookieValue;
  }
}
