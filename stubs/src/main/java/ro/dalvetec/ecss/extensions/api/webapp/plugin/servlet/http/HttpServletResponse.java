package ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http;

/**
 * Stand-in for the editor engine's own HTTP response interface for plugin servlets (the engine is
 * not part of this code).
 */
public interface HttpServletResponse {

  /**
   * @param status The status code.
   */
  void setStatus(int status);

  /**
   * @param name A header name.
   * @param value Its value.
   */
  void setHeader(String name, String value);
}
