/*
 * Servlet filter for the case where the admin page is enabled and the users-file realm has no
 * admin. Any URI ending in admin.html gets the setup page, and other .html requests are redirected
 * to admin.html. Other resources pass down the chain, and so does every request once an admin
 * exists or the admin page is disabled. The realm is found by scanning the realms of the Shiro
 * security manager kept in the servlet context. init throws when none is a UserPasswordAdminRealm,
 * and each request repeats the lookup.
 */
package ro.dalvetec.adminauth.userpassword;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.env.EnvironmentLoader;
import org.apache.shiro.web.env.IniWebEnvironment;

import ro.dalvetec.adminauth.AdminAuthUtil;
import ro.dalvetec.servlet.ServletUtil;
import ro.dalvetec.servlet.config.CacheControlFilter;

/**
 * Class used to redirect all page except admin.html to admin.html page
 * when the administrator account has not been configured.
 *
 */
public class UserPasswordAdminNotConfigFilter implements Filter {

  /**
   * Name under which the realm is registered in the Shiro INI environment.
   * UserPasswordAdminConfigServlet fetches the same realm by this name.
   */
  public static final String USERS_FILE_REALM = "usersFileRealm";
  

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) 
      throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) servletRequest;
    HttpServletResponse response = (HttpServletResponse) servletResponse;
    // Set before any parameter is read so that form values decode as UTF-8.
    request.setCharacterEncoding("UTF-8");
    
    boolean handled = false; 
    if(AdminAuthUtil.isAdminPageEnabled()) {
      handled  = handleWhenAdminUserNotConfigured(request, response);
    }

    // A handled request already has its response, so the chain must not run as well.
    if (!handled) {
      chain.doFilter(servletRequest, servletResponse);
    }
  }


  private boolean handleWhenAdminUserNotConfigured(HttpServletRequest request, HttpServletResponse response) throws IOException {
    boolean handledSpecialCase = false;
    Optional<UserPasswordAdminRealm> userPasswordRealmOpt = getUserPasswordRealm(request.getServletContext());
    if(userPasswordRealmOpt.isPresent()) {
      if(userPasswordRealmOpt.get().areAdminUsersConfigured()) {
        handledSpecialCase = false;
      } else {
        String requestURI = request.getRequestURI();
        // Checked before the generic .html case, otherwise admin.html would redirect to itself
        // endlessly.
        if (requestURI.endsWith("admin.html")) {
          presentAdminUserConfigurationPage(request, response);
          handledSpecialCase = true;
        } else if(requestURI.endsWith(".html")) {
          ServletUtil.redirectTo(response, "admin.html");
          handledSpecialCase = true;
        } else {
          handledSpecialCase = false;
        }
      }
    } else {
      // Reached only if the realm vanished after init's check; no request is served without it.
      throw new IllegalStateException();
    }

    return handledSpecialCase;
  }

  
  private void presentAdminUserConfigurationPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String rootPath = request.getServletContext().getRealPath("/");
    // Kept under WEB-INF, which the container does not serve directly, and sent with no-cache
    // headers so a stored copy is not reused once an admin exists.
    File admUsrCfgPage = new File(rootPath, "WEB-INF/adm_pgs/cfg-adm-usr.html");
    response.setContentType("text/html");
    CacheControlFilter.addNoCacheHeaders(response);
    Files.copy(admUsrCfgPage, response.getOutputStream());
  }
  

  private Optional<UserPasswordAdminRealm> getUserPasswordRealm(ServletContext context) {
    IniWebEnvironment environment = (IniWebEnvironment) context.getAttribute(EnvironmentLoader.ENVIRONMENT_ATTRIBUTE_KEY);
    // The cast requires a DefaultSecurityManager. The first realm of the matching type is
    // returned.
    DefaultSecurityManager securityManager = (DefaultSecurityManager) environment.getSecurityManager();
    Collection<Realm> realms = securityManager.getRealms();
    for (Realm realm : realms) {
      if(realm instanceof UserPasswordAdminRealm) {
        return Optional.of((UserPasswordAdminRealm) realm);
      }
    }
    return Optional.empty();
  }


  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    Optional<UserPasswordAdminRealm> userPasswordRealmOpt = getUserPasswordRealm(filterConfig.getServletContext());
    if(!userPasswordRealmOpt.isPresent()) {
      throw new IllegalStateException();
    }
  }

  @Override
  public void destroy() {
  }
}
