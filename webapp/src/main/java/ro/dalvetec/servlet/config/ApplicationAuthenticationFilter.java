package ro.dalvetec.servlet.config;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.ecss.extensions.api.webapp.access.InternalWebappPluginWorkspace;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.ServletPluginExtension;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.UserContext;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.WebappServletPluginExtension;
import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationManager;
import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationProvider;
import ro.dalvetec.ecss.webapp.auth.ApplicationUserStore;
import ro.dalvetec.exml.plugin.PluginDescriptor;
import ro.dalvetec.exml.plugin.PluginManager;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;
import ro.dalvetec.servlet.ServletUtil;
import ro.dalvetec.servlet.admin.ApplicationAuthenticationProviderManager;

/**
 * Redirects to the authenticate.html page if needed.
 * <p>
 * You need an authentication mechanism to access to specific URLs like
 * <code>template-chooser.html</code> or <code>oxygen.html</code> and etc.
 * </p>
 */
public class ApplicationAuthenticationFilter implements Filter {

  /**
   * Logger for logging
   */
  private static final Logger log = LoggerFactory.getLogger(ApplicationAuthenticationFilter.class);

  /**
   * Location header name.
   */
  private static final String LOCATION_HEADER_NAME = "Location";

  /**
   * Session attribute holding the page to return to after authentication.
   */
  private static final String COM_OXYGENXML_WEBAPP_AUTH_REFERRER = "com.oxygenxml.webapp.auth.referrer";

  /**
   * The URLs containing following paths are allowed even if the user is not authenticated. 
   */
  private static final List<String> ALLOWED_PATHS_WHEN_USER_NOT_AUTH = ImmutableList.of(
      "/app/authenticate.html",
      "/app/.*\\.css",
      "/app/.*\\.css.map",
      "/app/.*\\.js",
      "/app/.*\\.js.map",
      "/app/fonts/.*",
      "/app/images/.*",
      "/rest-js/.*\\.js",
      "/rest/load/plugins/plugins.css",
      "/rest/app-authentication/provider",
      "/rest/app-authentication/auth-redirect",
      "/rest/app-authentication/show-admin-link",
      "/rest/v27.1.0/doc/dispose/.*",
      "/rest-public/status/overview",
      "/plugins-dispatcher/ce-multi-server/.*",
      "/app/admin.html",
      "/admin/.*",
      "/admin-anon/.*",
      "/admin-login/.*"
  );

  /**
   * The URLs containing following paths are allowed for admin users even if the
   * user is not logged in.
   */
  private static final List<String> ALLOWED_PATHS_WHEN_USER_AUTH_AS_ADMIN = 
      ImmutableList.of(
          "/rest/v27.1.0/about",
          "/rest/v27.1.0/reset-license-info",
          "/rest/v27.1.0/reloadlicense",
          "/plugins-dispatcher/.*",
          "/plugin-resources/.*");
  
  /**
   * For plugins that register a Servlet but requires authorization we exclude 
   * it from this filter requirements (and delegate it to the responsibility of the plugin). 
   * <br>
   * A plugin that doesn't registers a servlet but requires authorization
   * will need to authorize in the servlet desired (that is delegated to it again, via dispatcher mechanism).  
   */
  private Set<String> pluginServletsReqAdminAuthPaths;

  /**
   * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
   */
  public void doFilter(ServletRequest origRequest, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest)origRequest;
    
    String servletPath = ServletUtil.getRequestPath(request);
    // With application authentication disabled, every request passes except authenticate.html,
    // which is redirected to oxygen.html.
    if(ApplicationAuthenticationProviderManager.isApplicationAuthenticationEnabled()) {

      // getSession() creates a session when none exists. Its id is the key into the application
      // user store, so even unauthenticated requests need one.
      HttpSession session = request.getSession();
      if(isUserAuthenticated(session)) {
        if (isAuthPageRequest(servletPath)) {
          // An already authenticated user opening the login page is sent back to the page saved
          // before login.
          redirectToAuthReferrerSavedInSession(response, session);
        } else {
          chain.doFilter(request, response);
        }
      } else {
        // Only oxygen.html and template-chooser.html try a silent login and redirect to the login
        // page. Other unauthenticated requests get 403 unless allowed below.
        if (isHtmlPage(servletPath)) {
          /*
           *  If no user is authenticated then we try to authenticate the user behind the scene. 
           *  If the authentication fails then we redirect to the authenticate.html page.
           */
          
          if(this.tryToAuthenticateWithoutRedirect(request)) {
            chain.doFilter(request, response);
          } else {
            // The referrer is saved before redirecting so that, after login, the user returns to
            // the same page with its query string.
            setAuthReferrerAttributeOnSession(request, session);
            redirectToAuthPage(response);
          }
        } else if(isAllowedWhenUserIsNotAuthenticated(request)) {
          // Allow certain requests even if the user is not authenticated.
          chain.doFilter(request, response);
        } else {
          log.info("Request to {} blocked because unauthenticated.", request.getPathInfo());
          refuseRequest(response);
        }
      }
    } else {
      if(isAuthPageRequest(servletPath)) {
        // Authentication is disabled, so the authentication page is not served.
        HttpServletResponse resp = (HttpServletResponse) response;
        // 307 with a relative Location. The browser resolves it against
        // /ctx/app/authenticate.html, landing on /ctx/app/oxygen.html.
        resp.setStatus(Response.Status.TEMPORARY_REDIRECT.getStatusCode());
        resp.setHeader(LOCATION_HEADER_NAME, "oxygen.html");
        // The redirect depends on a runtime setting, so it must not be cached by the browser.
        CacheControlFilter.addNoCacheHeaders(resp);
      } else {
        chain.doFilter(request, response);
      }
    }
  }
  
  /**
   * Try to authenticate the user in a ajax as synchronous mechanism without redirection to Auth Provider page.
   * 
   * @param request The HTTP request.
   * 
   * @return <code>true</code> if the user was authenticated.
   */
  private boolean tryToAuthenticateWithoutRedirect(HttpServletRequest request) {
    boolean authSucceed = false;
    
    Optional<ApplicationAuthenticationProvider> authProviderOpt = ApplicationAuthenticationProviderManager.getActiveAuthProvider();
    if(authProviderOpt.isPresent()) {
      String requestPathWithQueryString = extractRequestPathWithQuery(request);
      
      UserContext userContext = buildUserContext(request);
      ApplicationAuthenticationProvider authProvider = authProviderOpt.get();
      
      // Success is not taken from this call. It is judged by checking afterwards whether the user
      // store has a user for this session.
      authProvider.authenticateWithoutRedirect(userContext, requestPathWithQueryString);
      
      if(isUserAuthenticated(request.getSession())) {
        authSucceed = true;
      }
    }
    
    return authSucceed;
  }


  /**
   * Return the request path with its query parameters.
   *  
   * @param request The HTTP request.
   * 
   * @return The request path with already encoded query parameters.
   */
  private String extractRequestPathWithQuery(HttpServletRequest request) {
    // The "?" is added only when a query exists, e.g. "/ctx/app/oxygen.html" plus "url=a" gives
    // "/ctx/app/oxygen.html?url=a".
    return request.getRequestURI() + (request.getQueryString()!=null? ("?" + request.getQueryString()) :"");
  }


  /**
   * Creates a new UserContext instance based on the request.
   * 
   * @param request The HTTP request.
   * 
   * @return The user context with the request headers and session id.
   */
  private static UserContext buildUserContext(HttpServletRequest request) {
    String sessionId = request.getSession().getId();
    Map<String, String> headers = new HashMap<>();
    // For a header sent several times, getHeader keeps only its first value.
    for (Iterator     <String> iterator = request.getHeaderNames().asIterator();
        iterator.hasNext();) {
      String header = iterator.next();
      headers.put(header, request.getHeader(header));
    }
    return new UserContext(headers, sessionId);
  }


  /**
   * Refuse the request.
   * 
   * @param response The response.
   */
  private void refuseRequest(ServletResponse response) {
    HttpServletResponse httpResponse = (HttpServletResponse) response;
    httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
    CacheControlFilter.addNoCacheHeaders(httpResponse);
  }
  
  /**
   * Determine if the given path is allowed when user is not authenticated.
   * 
   * @param request The HTTP request.
   * 
   * @return <code>true</code> if path is allowed.
   */
  private boolean isAllowedWhenUserIsNotAuthenticated(HttpServletRequest request) {
    String path = ServletUtil.getRequestPath(request);
    
    // frequently allowed paths
    if (ALLOWED_PATHS_WHEN_USER_NOT_AUTH.stream().anyMatch(allowedPath -> path.matches(allowedPath))) {
      return true;
    }
    
    // Plugins that requires admin authentication
    if (isPluginServletAdminAuthRequired(request)) {
      return true;
    }
    
    // Service for admins
    if (AuthTrackingFilter.isAdminAuthenticated(request)) {
      if (ALLOWED_PATHS_WHEN_USER_AUTH_AS_ADMIN.stream().anyMatch(allowedPath -> path.matches(allowedPath))) {
        return true;
      }
    }

    // For the login callback
    if (isAuthCallbackRequest(request)) {
      return true;
    }
    
    // Allow the auth provider icon to be displayed
    if (isAuthIconRequest(request)) {
      return true;
    }
    
    // Otherwise, not allowed.
    return false;
  }
  
  /**
   * Check if this request is for the Authorization Provider's icon.
   * 
   * @param request The request.
   * 
   * @return <code>true</code> if is an Auth Icon.
   */
  private boolean isAuthIconRequest(HttpServletRequest request) {
    Optional<ApplicationAuthenticationProvider> authProviderOpt = ApplicationAuthenticationProviderManager.getActiveAuthProvider();
    
    if(authProviderOpt.isPresent()) {
      ApplicationAuthenticationProvider activeProvider = authProviderOpt.get();
      
      try {
        String requestURI = request.getRequestURI();
        String icon = activeProvider.getIcon();
        if(icon == null) {
          return false;
        }
        
        // The icon path is resolved against authenticate.html: context "/ctx" and icon "img/p.png"
        // give "/ctx/app/img/p.png". It is then compared exactly with the request URI, which
        // carries no query string.
        String requestIcon = resolveRelativePath(request, icon);
        return requestIcon.equals(requestURI);
      } catch (URISyntaxException e) {
        // A malformed path is logged and treated as no match.
        log.warn(e.getMessage(), e);
      }
    }
    
    return false;
  }


  /**
   * Checks if this request is the callback request for the authorization provider.
   * 
   * @param request The request.
   * 
   * @return <code>true</code> if it is the callback.
   */
  private boolean isAuthCallbackRequest(HttpServletRequest request) {
    Optional<ApplicationAuthenticationProvider> authProviderOpt = ApplicationAuthenticationProviderManager.getActiveAuthProvider();
    
    if(authProviderOpt.isPresent()) {
      ApplicationAuthenticationProvider activeProvider = authProviderOpt.get();
      
      try {
        String callbackPath = activeProvider.getCallbackPath();
        String requestURI = request.getRequestURI();
       
        String callbackPathResolved = resolveRelativePath(request, callbackPath);
        // The trailing slash makes "/ctx/cb" match "/ctx/cb" and "/ctx/cb/x" but not "/ctx/cbx".
        String callbackPathWithTrailingSlash = callbackPathResolved.endsWith("/") ? callbackPathResolved : callbackPathResolved + "/";
        
        return requestURI.equals(callbackPathResolved) || requestURI.startsWith(callbackPathWithTrailingSlash);
      } catch (URISyntaxException e) {
        log.warn(e.getMessage(), e);
      }
    }
    
    return false;
  }


  /**
   * @param request The request.
   * @param callbackPath The Relative Path to resolve.
   * @return The absolute path from the given {@code callbackPath}.
   * @throws URISyntaxException
   */
  private String resolveRelativePath(HttpServletRequest request, String callbackPath) throws URISyntaxException {
    // Relative paths resolve against the /app/ directory: "cb" becomes "/ctx/app/cb", while "/cb"
    // stays "/cb". An empty context path gives "/app/authenticate.html" as the base.
    URI authHtmlUri = new URI(request.getContextPath() + "/app/authenticate.html");
    return authHtmlUri.resolve(callbackPath).toString();
  }

  /**
   * @param req the request
   * 
   * @return <code>true</code> if it is a plugin servlet that requires admin authentication
   */
  private boolean isPluginServletAdminAuthRequired(HttpServletRequest req) {
    // A null path info stays null after adjustPath. The set never holds null, so the result is
    // then false.
    String pathInfo = req.getPathInfo();
    String extensionPath = adjustPath(pathInfo);
    return pluginServletsReqAdminAuthPaths.contains(extensionPath);
  }

  /**
   * @return <code>true</code> if we are trying to access the oxygen.html or template-chooser.html page
   */
  private boolean isHtmlPage(String servletPath) {
    return "/app/oxygen.html".equals(servletPath) || "/app/template-chooser.html".equals(servletPath);
  }
  
  /**
   * @return <code>true</code> if we are trying to access the authenticate.html page
   */
  private boolean isAuthPageRequest(String servletPath) {
    return "/app/authenticate.html".equals(servletPath);
  }
  
  /**
   * Redirect to the referrer saved in session, or to oxygen.html.
   * 
   * @param response where to add the redirect response
   */
  private void redirectToAuthReferrerSavedInSession(ServletResponse response, HttpSession session) {
    HttpServletResponse resp = (HttpServletResponse)response;
    resp.setStatus(Response.Status.TEMPORARY_REDIRECT.getStatusCode());
    String referrer = (String) session.getAttribute(COM_OXYGENXML_WEBAPP_AUTH_REFERRER);
    // Only a bare "oxygen.html" referrer is replaced, by "oxygen.html?fileServerName=" plus the
    // provider name. A referrer with a query string is kept as is.
    if(referrer != null && !referrer.equals("oxygen.html")) {
     resp.setHeader(LOCATION_HEADER_NAME, referrer);
    } else {
      Optional<ApplicationAuthenticationProvider> authProviderOpt = ApplicationAuthenticationProviderManager.getActiveAuthProvider();
      
      if(authProviderOpt.isPresent()) {
        ApplicationAuthenticationProvider authProvider = authProviderOpt.get();
        resp.setHeader(LOCATION_HEADER_NAME, "oxygen.html?fileServerName=" + authProvider.getName());
      } else {
        resp.setHeader(LOCATION_HEADER_NAME, "oxygen.html");
      }
    }
    CacheControlFilter.addNoCacheHeaders(resp);
  }
  
  /**
   * We store in session the initial authenticated referrer in order to use it after the authentication.
   * 
   * @param request The HTTP request.
   * @param session The session in which we add the attribute.
   */
  private void setAuthReferrerAttributeOnSession(HttpServletRequest request, HttpSession session) {
    String servletPath = ServletUtil.getRequestPath(request);
    String querry = request.getQueryString() == null ? "" : "?" + request.getQueryString();
    // "/app/oxygen.html" becomes "oxygen.html", a Location relative to the /app/ directory.
    String htmlFileName = servletPath.replace("/app/", "");
    if(htmlFileName.equals("authenticate.html")) {
      htmlFileName = "oxygen.html";
    }
    
    String referrer = htmlFileName + querry;
    session.setAttribute(COM_OXYGENXML_WEBAPP_AUTH_REFERRER, referrer);
  }

  /**
   * Redirect to the authenticate page
   * 
   * @param response where to add the redirect response
   */
  private void redirectToAuthPage(ServletResponse response) {
    HttpServletResponse resp = (HttpServletResponse)response;
    resp.setStatus(Response.Status.TEMPORARY_REDIRECT.getStatusCode());
    // Relative Location; this is only reached for /app/ pages, so it resolves to
    // /app/authenticate.html.
    resp.setHeader(LOCATION_HEADER_NAME, "authenticate.html");
    CacheControlFilter.addNoCacheHeaders(resp);
  }
  
  /**
   * @param session the HTTP session
   * 
   * @return <code>true</code> if the current session has an application user associated (authentication was done)
   */
  private boolean isUserAuthenticated(HttpSession session) {
    InternalWebappPluginWorkspace pluginWorkspace = (InternalWebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
    ApplicationAuthenticationManager applicationAuthenticationManager = pluginWorkspace.getApplicationAuthenticationManager();
    ApplicationUserStore applicationUserStore = applicationAuthenticationManager.getApplicationUserStore();

    // "Authenticated" means only that the user store has an entry for this session id.
    return applicationUserStore.getApplicationUser(session.getId()).isPresent();
  }

  /**
   * @see Filter#init(FilterConfig)
   */
  public void init(FilterConfig filterConfig) throws ServletException {

    // Built once at init. Plugins disabled from file are skipped, and changes after init are not
    // seen.
    pluginServletsReqAdminAuthPaths = new HashSet<>(); 
    
    PluginManager pluginManager = PluginManager.getInstance();
    List<PluginDescriptor> pluginsDescriptors = pluginManager.getPluginDescriptors();
    
    for (PluginDescriptor plugin : pluginsDescriptors) {
      if (plugin.isDisabledFromFile()) {
        continue;
      } 
      
      for (PluginDescriptor.PluginExtensionDescription extensionDescription : plugin.getExtensions("WebappServlet")) {

        String extensionPath;
        boolean requiresAdminAuthentication;

        // Any extension that is not a WebappServletPluginExtension is cast to
        // ServletPluginExtension; another type would fail init with ClassCastException.
        if (extensionDescription.getPluginExtension() instanceof WebappServletPluginExtension) {
          WebappServletPluginExtension extension = (WebappServletPluginExtension) extensionDescription.getPluginExtension();
          extensionPath = extension.getPath();
          requiresAdminAuthentication = extension.requiresAuthorization();
        } else {
          ServletPluginExtension extension = (ServletPluginExtension) extensionDescription.getPluginExtension();
          extensionPath = extension.getPath();
          requiresAdminAuthentication = extension.requiresAuthorization();
        }

        if (requiresAdminAuthentication) {
          String path = adjustPath(extensionPath);
          // Extensions with a null or empty path register nothing.
          if (path != null && !path.isEmpty()) {
            pluginServletsReqAdminAuthPaths.add(path);
          }
        }
      }
    }
  }
  
  /**
   * Will transform requestPaths like: 
   * <ul>
   *  <li>/asd/zxc --> asd</li>
   *  <li>/asd --> asd</li>
   *  <li>/asd/zxc/ --> asd</li>
   *  <li>asd/ --> asd</li>
   * </ul>
   * 
   * @param path The path to be adjusted.
   * @return The first path segment, or the given path if it is null or empty.
   */
  private static String adjustPath(String path) {
    if (path != null && !path.isEmpty()) {
      // Only one leading slash is dropped: "/" gives "", and "//x" gives "" because the first
      // segment is empty.
      path = path.charAt(0) == '/' ? path.substring(1) : path;
      path = path.split("/")[0].trim();
    }

    return path;
  }

  /**
   * @see Filter#destroy()
   */
  public void destroy() {}

}
