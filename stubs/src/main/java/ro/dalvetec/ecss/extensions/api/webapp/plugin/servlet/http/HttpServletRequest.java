package ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http;

import java.util.Enumeration;

/**
 * Stand-in for the editor engine's own HTTP request interface for plugin servlets (the engine is not
 * part of this code).
 */
public interface HttpServletRequest {

  /**
   * @return The header names.
   */
  Enumeration<String> getHeaderNames();

  /**
   * @param name A header name.
   * @return Its values.
   */
  Enumeration<String> getHeaders(String name);
}
