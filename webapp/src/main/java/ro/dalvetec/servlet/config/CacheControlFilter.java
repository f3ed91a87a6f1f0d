package ro.dalvetec.servlet.config;

import javax.servlet.http.HttpServletResponse;

/**
 * Cache control for the responses that the filters answer themselves.
 */
public class CacheControlFilter {

  private CacheControlFilter() {
  }

  /**
   * Marks a response as not to be kept by browsers or proxies.
   *
   * @param response The response.
   */
  public static void addNoCacheHeaders(HttpServletResponse response) {
    response.setHeader("Cache-Control",
        "no-cache, no-store, must-revalidate, max-age=0, s-maxage=0, private, proxy-revalidate");
    response.setHeader("Pragma", "no-cache");
    response.setDateHeader("Expires", 0);
  }
}
