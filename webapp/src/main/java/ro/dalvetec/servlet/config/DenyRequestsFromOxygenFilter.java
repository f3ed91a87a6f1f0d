package ro.dalvetec.servlet.config;

import java.util.Locale;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Refuses with 403 the requests to resources marked {@link DenyRequestsFromOxygen} that come from
 * the desktop editor application rather than from a browser: those whose <code>User-Agent</code>
 * header contains "oxygen" (any case). Other requests pass.
 */
@Provider
@DenyRequestsFromOxygen
public class DenyRequestsFromOxygenFilter implements ContainerRequestFilter {

  @Override
  public void filter(ContainerRequestContext requestContext) {
    String userAgent = requestContext.getHeaderString(HttpHeaders.USER_AGENT);
    if (userAgent != null && userAgent.toLowerCase(Locale.ROOT).contains("oxygen")) {
      requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).build());
    }
  }
}
