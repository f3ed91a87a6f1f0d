/*
 * Flags the HTTP session of any request whose user has the container's admin role with a
 * com.oxygenxml.webapp.isAdmin attribute, then passes every request down the chain.
 * ApplicationAuthenticationFilter also uses the static role check.
 */
package ro.dalvetec.servlet.config;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Special filter to track signed-in administrators.
 */
public class AuthTrackingFilter implements Filter {
	/**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(AuthTrackingFilter.class);
	
	/**
	 * @see Filter#init(FilterConfig)
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest request, 
        ServletResponse response, FilterChain chain) throws IOException, ServletException {
	  HttpServletRequest req = (HttpServletRequest) request;
		// Computed once so the debug line and the session flag agree.
		final boolean adminAuthenticated = isAdminAuthenticated(req);
		if (log.isDebugEnabled()) {
		  // The guard skips building this string, and the getSession call in it, unless debug
		  // logging is on.
		  log.debug(
		      "Request: " + req.getRequestURI()
	          + ", admin: " + adminAuthenticated
	          + ", session: " + req.getSession().hashCode());
		}
		if (adminAuthenticated) {
  		// This only sets the flag and never clears it, so the session keeps it on later requests
  		// made without the admin role.
  		req.getSession().setAttribute("com.oxygenxml.webapp.isAdmin", true);
		}
		
		chain.doFilter(request, response);
	}
	   
   /**
   * @param req The request.
   * 
   * @return true if admin.
	 */
	public static boolean isAdminAuthenticated(HttpServletRequest req) {
		// The answer comes from the container's security role mapping, not from any state this
		// class holds.
		return req.isUserInRole("admin");
	}
	
	/**
	 * @see Filter#destroy()
	 */
	@Override
	public void destroy() {}
}
