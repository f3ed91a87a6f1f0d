package ro.dalvetec.servlet.config;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import ro.dalvetec.exml.options.Options;

/**
 * Adds the header that controls embedding the application into frames.
 */
public class FramePolicyFilter implements Filter {

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // Nothing to do here.
  }

  @Override
  public void destroy() {
    // Nothing to do here.
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    addFramePolicyHeader(response);
    chain.doFilter(request, response);
  }

  /**
   * Add header that controls Frame policy.
   * 
   * @param response Response where to add the new header.
   */
  public static void addFramePolicyHeader(ServletResponse response) {
    // Embedding into different origins is allowed only when SameSite=None cookies are forced.
    boolean blockEmbeddingIntoDifferentOrigins = !Options.getInstance().getBooleanProperty("force.cookies.samesite.none");
    if (blockEmbeddingIntoDifferentOrigins) {
      HttpServletResponse httpResponse = (HttpServletResponse) response;
      httpResponse.setHeader("X-Frame-Options", "SAMEORIGIN");
    }
  }
}
