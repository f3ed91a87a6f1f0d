package ro.dalvetec.adminauth;

import javax.servlet.http.HttpServletRequest;

import ro.dalvetec.exml.options.Options;

public class AdminAuthUtil {

  private static final String FILES_UPLOAD_ENDPOINT_PREFIX = "/upload";
  private static final String ADMIN_LOGOUT_ENDPOINT = "/logout";
  private static final String ADMIN_ENDPOINTS_PREFIX = "/admin"; 
  public static final String ADMIN_LOGIN_PATH = "/admin-login"; 
  /** 
   * Checks the options and the environment for disabling the admin page.
   * 
   * @return {@code true} to allow access to admin pages.
   */
  public static boolean isAdminPageEnabled() {
    // Either source disables the page. An unset environment variable parses as false, and so does
    // any value other than "true" in any letter case.
    boolean disabledFromOptions = Options.getInstance().getBooleanProperty("ADMIN_PAGE_IS_DISABLED");
    boolean disabledFromEnv = Boolean.parseBoolean(System.getenv("ADMIN_PAGE_IS_DISABLED"));
    return !(disabledFromOptions || disabledFromEnv);
  } 

  /**
   * Checks a HTTP request
   * 
   * @param request Http servlet request.
   * 
   * @return {@code true} if the request desires the admin 
   *    resources or it's the admin login url.
   */
  public static boolean isAdminEndpoint(HttpServletRequest request) {
        // Get the servlet path that was invoked.
        String servletPath = request.getRequestURI().substring(request.getContextPath().length());
        
        // The path is compared after the context path is stripped. This is a prefix match, so
        // every path starting with "/admin" counts.
        boolean isAdminEndpoint = servletPath.startsWith(ADMIN_ENDPOINTS_PREFIX);
        if (!isAdminEndpoint && ADMIN_LOGIN_PATH.equals(servletPath)) {
          isAdminEndpoint = true;
        }
        
        // Uploads through the files servlet are admin endpoints.
        if (!isAdminEndpoint && servletPath
            .startsWith("/rest-files")) {
          String pathInfo = request.getPathInfo();
          // Only uploads under "/rest-files" are admin calls. A null path info, meaning no extra
          // path, is not an upload.
          if ((pathInfo != null) && (pathInfo.endsWith(FILES_UPLOAD_ENDPOINT_PREFIX))) {
            isAdminEndpoint = true;
          }
        }
        // This is a prefix match, so sub-paths of "/logout" count as well.
        if (!isAdminEndpoint && servletPath.startsWith(ADMIN_LOGOUT_ENDPOINT)) {
          isAdminEndpoint = true;
        }
        return isAdminEndpoint;
      }

}
