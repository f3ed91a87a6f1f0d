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

import ro.dalvetec.servlet.ServletUtil;

/**
 * Filter that redirects from the app root URL (http://domain:port/context/) to the Oxygen dashboard app (http://domain:port/context/app/oxygen.html).
 */
public class RootRedirectFilter implements Filter {

  /**
   * {@inheritDoc}
   */
  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
      throws IOException, ServletException {

    HttpServletRequest request = (HttpServletRequest) servletRequest;
    HttpServletResponse response = (HttpServletResponse) servletResponse;
    
    String requestURI = request.getRequestURI();
    String contextPath = request.getContextPath();

    if (isRootRequest(requestURI, contextPath)) {
      redirectFromRootToDashboard(response);
    } else {
      chain.doFilter(servletRequest, response);
    }
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // Nothing to do here.
  }

  @Override
  public void destroy() {
    // Nothing to do here.
  }

  /**
   * Check if the request is to the root of the application.
   *
   * @param requestURI Request URI.
   * @param contextPath Context path of the application.
   * 
   * @return <code>true</code> if the request is to the root of the application.
   */
  private boolean isRootRequest(String requestURI, String contextPath) {
    return contextPath != null && (requestURI.equals(contextPath) || requestURI.equals(contextPath + "/"));
  }

  /**
   * Redirect from the root of the application to the Oxygen dashboard app.
   *
   * @param response Servlet response.
   */
  private void redirectFromRootToDashboard(HttpServletResponse response) {
    ServletUtil.redirectTo(response, "app/oxygen.html");
  }
}
