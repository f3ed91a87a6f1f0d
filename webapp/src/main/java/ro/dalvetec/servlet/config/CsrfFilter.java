/*
 * Lets a request through the filter chain only if it carries the X-Requested-With header, uses GET
 * or PROPFIND, or targets a path in the excepted list. Any other request is logged and answered
 * with status 400, and the chain is not called, so no later filter or servlet sees it.
 */
package ro.dalvetec.servlet.config;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.servlet.ServletUtil;

/**
 * Rejects requests that lack the header expected for CSRF protection.
 */
@WebFilter(urlPatterns = "*", asyncSupported = true)
public class CsrfFilter implements Filter {
  /**
   * Logger.
   */
  private final static Logger log = LoggerFactory.getLogger(CsrfFilter.class);
  /**
   * The header added by JQuery or AJAX
   */
  public final static String CSRF_HEADER = "X-Requested-With";
  /**
   * Each pattern must match the whole request path, so "/rest/v1.2/doc/dispose/abc" is excepted
   * while a path with any text before "/rest" is not.
   */
  private final Pattern[] exceptedPaths = new Pattern[] {
      Pattern.compile("/rest/v[\\.\\d]+/doc/dispose/.*"), // Dispose requests.
      Pattern.compile("/plugins-dispatcher/.*") // Plugin requests, do not apply CSRF filter on them.
  };

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest req = WebUtils.toHttp(request);
    // The header passes with any value, even an empty one; the method names are compared
    // case-sensitively, so "get" does not pass here.
    boolean goOn = req.getHeader(CSRF_HEADER) != null
        || "GET".equals(req.getMethod())
        || "PROPFIND".equals(req.getMethod());
    if (!goOn) {
      String requestPath = ServletUtil.getRequestPath(req);
      for (Pattern exceptedPath : exceptedPaths) {
        if (exceptedPath.matcher(requestPath).matches()) {
          goOn = true;
          break;
        }
      }

      if (!goOn) {
        log.error(req.getMethod() + " request denied by CSRF filter to " + requestPath + ". For more information, see: https://www.vendor.example/doc/ug-waCustom/topics/wa-csrf.html");

        HttpServletResponse resp = (HttpServletResponse) response;
        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      }
    }

    // goOn is false only after the 400 status was set above, so a denied request ends in this
    // method.
    if (goOn) {
      chain.doFilter(request, response);
    }
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  @Override
  public void destroy() {
  }
}
