/*
 * Shiro authentication filter that, when access is denied, serves a static admin login page or
 * answers 401. A request whose URI ends in ".html" is saved, so a later login can return to it,
 * and gets WEB-INF/adm_pgs/adm-login.html copied into the response with no-cache headers. Any
 * other request only gets status 401.
 */
package ro.dalvetec.adminauth.oidc;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.web.filter.authc.AuthenticationFilter;

import ro.dalvetec.servlet.config.CacheControlFilter;

public class OidcAuthFilter extends AuthenticationFilter {

  /**
   * Serves the admin login page for HTML requests, otherwise responds with 401.
   */
  @Override
  protected void saveRequestAndRedirectToLogin(ServletRequest request, ServletResponse response) throws IOException {
    
    HttpServletRequest req = (HttpServletRequest)request;
    HttpServletResponse res = (HttpServletResponse)response;
    
    // Check if we got the HTML page request.
    String path = req.getRequestURI();

    // For example, "/admin/index.html" gets the login page, while "/admin/api/x" gets a bare 401.
    if (path.endsWith(".html")) {
      saveRequest(request);

      String rootPath = request.getServletContext().getRealPath("/");
      File admLoginPage = new File(rootPath, "WEB-INF/adm_pgs/adm-login.html");

      res.setContentType("text/html");
      // No-cache headers stop the browser from reusing this login page for the same URL after
      // login.
      CacheControlFilter.addNoCacheHeaders(res);

      ServletOutputStream responseStream = response.getOutputStream();
      Files.copy(admLoginPage, responseStream);

      response.flushBuffer();
    } else {
      res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }
  }
  
  @Override
  protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
    
    // Save the request and serve the login page (or a 401 status).
    saveRequestAndRedirectToLogin(request, response);

    // Returning false stops the filter chain, since the response has already been written.
    return false;
  }
}
