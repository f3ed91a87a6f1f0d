package ro.dalvetec.servlet.config;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter responsible with each request and session. Requests that use a recently invalidated
 * session are blocked instead of getting a new session.
 */
public class SessionFilter implements Filter {
  /**
   * Logger.
   */
  private final static Logger log = LoggerFactory.getLogger(SessionFilter.class);
  
  /**
   * Keeps the session ID for the lifetime of the even/request/response.
   */
  public static final ThreadLocal<String> SESSION_ID_THREAD_LOCAL = new ThreadLocal<>();
  
  private SessionInvalidator sessionInvalidator;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    sessionInvalidator = SessionInvalidator.getOrCreate(filterConfig.getServletContext());
  }

  @Override
  public void doFilter(ServletRequest origRequest, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    
    HttpServletRequest request = new HttpServletRequestWithInternalSession((HttpServletRequest) origRequest);
    Optional<HttpSession> sessionOpt = getSession(request);

    try {
      if (sessionOpt.isPresent()) {
        SESSION_ID_THREAD_LOCAL.set(sessionOpt.get().getId());
        
        // There is a valid session for this request, process the request as usual.
        chain.doFilter(request, response);
      } else if (wasSessionInvalidatedRecently((HttpServletRequest) origRequest)) {
        // The session was invalidated recently, do not create a new one.
        log.warn("Request to {} was blocked because uses session {} that was invalidated. Invalidation context: {}", request.getRequestURI(), getClientSideSessionId((HttpServletRequest) origRequest).orElse(null), getInvalidationContext((HttpServletRequest) origRequest));
        
        HttpServletResponse resp = (HttpServletResponse) response;
        if (new URL(request.getRequestURL().toString()).getPath().endsWith(".html")) {
          resp.setStatus(Response.Status.OK.getStatusCode());
          // If the request made by the browser was to load an HTML, sent back HTML that will ask the browser to reload the page after 2 seconds.
          resp.getWriter().write("<html><script>setTimeout(()=>window.location.reload(),2000)</script></html>");
        } else {
          resp.setStatus(Response.Status.BAD_REQUEST.getStatusCode());
          resp.setContentType("text/json");
          // Notify the client side that the session was invalidated, try again.
          resp.getWriter().write("{\"type\":\"session-invalidated\", \"message\":\"Session invalidated, try again.\"}");
        }
      } else {
        // Create and retrieve the session associated with the request.
        HttpSession session = createSession(request);
        SESSION_ID_THREAD_LOCAL.set(session.getId());
        
        HttpServletResponse resp = (HttpServletResponse) response;
        // Always include a Cache-Control header in the response, set to a default value.
        resp.addHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=1");
        
        // Prevent adding or setting the Cache-Control header from this point onward.
        chain.doFilter(request, new HttpServletResponseWrapper(resp) {
          @Override
          public void addHeader(String name, String value) {
            if (!"Cache-Control".equals(name)) {
              super.addHeader(name, value);
            }
          }
          
          @Override
          public void setHeader(String name, String value) {
            // Ignore attempts to set the Cache-Control header.
            if (!"Cache-Control".equals(name)) {
              super.setHeader(name, value);
            }
          }
        });
      }
    } finally {
      SESSION_ID_THREAD_LOCAL.remove();
    }
  }

  /**
   * @param origRequest Servlet request.
   * 
   * @return <code>true</code> if the session ID for the request was recently invalidated.
   */
  private boolean wasSessionInvalidatedRecently(HttpServletRequest origRequest) {
    Optional<String> optClientSideSessionId = getClientSideSessionId(origRequest);
    // Did this session ID appear in the invalidated sessions cache?
    return optClientSideSessionId.isPresent() && sessionInvalidator.wasSuperseededRecently(optClientSideSessionId.get());
  }

  /**
   * @param origRequest Servlet request.
   * 
   * @return The informational context that explains why the corresponding session was invalidated.
   */
  private String getInvalidationContext(HttpServletRequest origRequest) {
    return getClientSideSessionId(origRequest)
        .map(sessionInvalidator::getInvalidationContext)
        .orElse(null);
  }

  /**
   * @param origRequest Servlet request.
   * 
   * @return The session ID the client had when sending the request.
   */
  private Optional<String> getClientSideSessionId(HttpServletRequest origRequest) {
    // We can't use request.getSession() because it will create a new session if there isn't one.
    return Optional.ofNullable(new RouteIdAwareSimpleCookie().readValue(origRequest, null));
  }
  
  /**
   * Create the session for a request.
   *
   * @param req Request.
   * @return The created session.
   */
  private HttpSession createSession(HttpServletRequest req) {
    return req.getSession();
  }

  /**
   * Get the HTTP session of the given request, if the session doesn't exist, return an empty
   * optional.
   *
   * @param req Request.
   * @return The session or an empty optional if there is no session.
   */
  private Optional<HttpSession> getSession(HttpServletRequest req) {
    return Optional.ofNullable(req.getSession(false));
  }

  @Override
  public void destroy() {
  }
}
