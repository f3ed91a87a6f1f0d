/*
 * Hides the admin page while AdminAuthUtil reports it disabled. Admin endpoints get a 404, and
 * requests for admin.html are redirected to oxygen.html; in both cases the chain stops here. All
 * other requests, and every request while the admin page is enabled, pass through unchanged.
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
import javax.servlet.http.HttpServletResponse;

import ro.dalvetec.adminauth.AdminAuthUtil;
import ro.dalvetec.servlet.ServletUtil;

public class AdminPageDisabledFitler implements Filter{

  @Override
  public void destroy() {
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) servletRequest;
    HttpServletResponse response = (HttpServletResponse) servletResponse;

    // A true result means the response is already set, so calling the chain would still serve the
    // hidden resource.
    boolean handleRequest = handleWhenAdminPageDisabled(request, response);
    if (!handleRequest) {
      chain.doFilter(request, response);
    }
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {}

  private boolean handleWhenAdminPageDisabled(HttpServletRequest request, HttpServletResponse response) {
    String requestURI = request.getRequestURI();
    boolean handledSpecialCase = false;
    
    if (!AdminAuthUtil.isAdminPageEnabled()) {
      // Endpoints are tested first, so a request matching both checks gets the 404, not the
      // redirect.
      if(AdminAuthUtil.isAdminEndpoint(request)) {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        handledSpecialCase = true;
      } else if(requestURI.endsWith("admin.html")) {
        ServletUtil.redirectTo(response, "oxygen.html");
        handledSpecialCase = true;
      }
    }
    
    return handledSpecialCase;
  }
}
