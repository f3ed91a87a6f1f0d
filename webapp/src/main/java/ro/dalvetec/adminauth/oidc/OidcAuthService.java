package ro.dalvetec.adminauth.oidc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.httpclient.jdk.JDKHttpClient;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.security.Sandbox;
import ro.dalvetec.servlet.config.CacheControlFilter;

/**
 * OAuth service for the Oxygen WebApp Administration area.
 */
public class OidcAuthService extends HttpServlet {

  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(OidcAuthService.class);
  /**
   * Gets the OIDC provider of the authentication server.
   */
  public static final String OIDC_PROVIDER_PATH = "/oidc-provider";
  /**
   * Path used to retrieve the authentication code callback.
   */
  public static final String CALLBACK_PATH = "/callback";
  /**
   * Path used to make the OIDC API redirect.
   */
  public static final String REDIRECT_PATH = "/redirect";
   
  /**
   * Serial UID.
   */
  private static final long serialVersionUID = 4661470574471636918L;
  /**
   * Http session key for the state secret.
   */
  private static final String STATE_KEY = "state";
  /**
   * OIDC scope key.
   */
  private static final String SCOPE_KEY = "scope";

  /**
   * Scribe-Java oauth2 client.
   */
  private OAuth20Service oAuthService;

  /**
   * Coordinates for the OIDC API.
   */
  private OidcApi oidcApi;

  /**
   * @param oidcApi Coordinates for the OIDC API.
   * @param oidcServiceEndpoint The base URL of this OIDC service, used to build the callback URL.
   */
  public OidcAuthService(OidcApi oidcApi, String oidcServiceEndpoint) {
    // Configuration.
    this.oidcApi = oidcApi;
    // Internal JDK Http client.
    JDKHttpClient jdkHttpClient = new JDKHttpClient();
    // OIDC service.
    oAuthService = new ServiceBuilder(oidcApi.getClientId())
        .apiSecret(oidcApi.getClientSecret())
        // Where to receive the authorization token
        // NOTICE: This has to be equal to the redirect-uri of the OIDC provider.
        .callback(oidcServiceEndpoint + CALLBACK_PATH)
        .httpClient(jdkHttpClient)
        .build(oidcApi);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
          throws ServletException, IOException {

    // These headers apply to every path. Each redirect carries a fresh state, so a cached one
    // would fail the callback.
    CacheControlFilter.addNoCacheHeaders(resp);
    // Paths are exact matches on the path info. A null path info falls through to 404.
    if (REDIRECT_PATH.equals(req.getPathInfo())) {
      getAuthenticationRedirect(req, resp);
    } else if (CALLBACK_PATH.equals(req.getPathInfo())) {
      submitAuthenticationCallback(req, resp);
    } else if (OIDC_PROVIDER_PATH.equals(req.getPathInfo())) {
      // The client needs to know which of the API providers is to be used.
      String providerName = this.oidcApi.getProviderName();
      resp.setContentType("text/plain");
      resp.setStatus(HttpServletResponse.SC_OK);
      resp.getWriter().write(providerName);
      resp.getWriter().flush();
    } else {
      log.warn("Unsupported path {}", req.getPathInfo());
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  /**
   * Get the OIDC API authorization url and redirect to it.
   * 
   * @param req Servlet HTTP request.
   * @param resp Servlet HTTP response.
   * 
   * @throws IOException
   */
  public void getAuthenticationRedirect(HttpServletRequest req, HttpServletResponse resp)
          throws IOException {

    Subject subject = SecurityUtils.getSubject();

    // An authenticated subject gets 204 and no new state. This leaves the current session
    // untouched.
    if (subject.isAuthenticated()) {
      // The user is authenticated. Resource not needed anymore. No content.
      resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      return;
    } else {
      // This creates a session if none exists. The callback reads the state back from this same
      // session.
      HttpSession session = req.getSession();
      // A random state ties the callback to this session. It overwrites any earlier state, so only
      // the latest redirect's callback can succeed.
      String state = UUID.randomUUID().toString();
      session.setAttribute(STATE_KEY, state);
      Map<String, String> additionalUrlParams = new HashMap<>();
      // "openid" requests OIDC. "profile" and "email" request the name and email claims read when
      // the token is built.
      additionalUrlParams.put(SCOPE_KEY, "openid profile email");
      additionalUrlParams.put(STATE_KEY, state);
      // Generates the URL where you need to redirect the user to start the service OIDC API authorization.
      String authorizationUrl = oAuthService.getAuthorizationUrl(additionalUrlParams);

      // Redirects the user's to needed page on the OIDC provider.
      resp.sendRedirect(authorizationUrl);
    }
  }

  /**
   * Handles the callback from the OIDC API provider.
   * 
   * @param request HTTP servlet request.
   * @param response HTTP servlet response.
   * @throws IOException
   */
  public void submitAuthenticationCallback(HttpServletRequest request,
          HttpServletResponse response)
          throws IOException {

    Subject subject = SecurityUtils.getSubject();
    HttpSession session = request.getSession();

    // Validate the incoming request parameters.
    if (! isAuthCallbackRequestValid(request, subject, session)) {
      // The client gets a generic message. The reason is only logged.
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Something went wrong. Try again.");
      return;
    }

    // Get the authorization code.
    String code = request.getParameter("code");

    // Removes the session temporary object.
    session.removeAttribute(STATE_KEY);

    // Gets the access token.
    OAuth2AccessToken accessToken;
    // The state was removed above, before the exchange. It is spent even if a later step fails,
    // and login must restart from the redirect.
    try {
      accessToken = retrieveAccessToken(code);
    } 
    catch (Throwable t) {
      // Any Throwable, runtime errors included, ends the flow with 400.
      log.error("Failed to retrieve access token", t);
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Something went wrong. Try again.");
      return;
    }

    // Gets the user info
    Map<String, String> userInfoResponse;
    try {
      userInfoResponse = retrieveUserInfo(accessToken);
    } catch (Throwable t) {
      // Something went wrong contacting the endpoint.
      log.error("Failed to retrieve user info", t);
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Something went wrong. Try again.");
      return;
    }

    // Building the shiro token.
    OidcToken oidcToken;
    try {
      // This fails when "sub" is missing or the email is marked unverified.
      oidcToken = buildShiroOidcToken(accessToken, userInfoResponse);
    } catch (Throwable t) {
      // A problem constructing the shiro token.
      log.error("Failed to build OIDC token", t);
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Something went wrong. Try again.");
      return;
    }

    // The realm that supports OidcToken authenticates it and grants the "admin" role.
    try {
      // Log the subject in with the OIDC token.
      subject.login(oidcToken);
    } catch (AuthenticationException e) {
      // Authenticated but failed to login.
      log.error("OIDC authentication failed", e);
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Something went wrong. Try again.");
      return;
    }

    // Redirect to the saved request or to the default page.
    WebUtils.redirectToSavedRequest(request, response, "/app/oxygen.html");
  }

  /**
   * Checks if the servlet incoming request is valid for further processing.
   * 
   * @param request Servlet HTTP request.
   * @param subject Shiro subject.
   * @param session Servlet HttpSession
   * 
   * @return {@code true} If the request is valid.
   */
  private boolean isAuthCallbackRequestValid(HttpServletRequest request, Subject subject,
          HttpSession session) {
    
    // Check possible errors reported by the endpoint.
    String err = request.getParameter("error");
    String errDescription = request.getParameter("error_description");
    String errUri = request.getParameter("error_uri");
    // Any of the three parameters fails the callback, even when empty. getParameter returns null
    // only when the parameter is absent.
    if (err != null || errDescription != null || errUri != null) {
      log.error("Bad cb_req: {} \n {} \n {}", err, errDescription, errUri);
      return false;
    }
    // Checks if user is authenticated
    if (subject.isAuthenticated() && subject.hasRole("admin")) {
      // Bad redirect to /callback from logged-in admin
      log.error("Bad cb_req: admin is already authenticated");
      // A subject that is already an admin must not log in again through the callback.
      return false;
    }
    // Check if the authorization state is the one saved.
    String savedState = (String) session.getAttribute(STATE_KEY);
    if (savedState == null) {
      // We should always find saved state.
      log.error("Bad cb_req: missing saved state");
      // A missing state means no redirect was started in this session, or the state was already
      // spent.
      return false;
    } else {
      // We should always find a saved request.
      if (WebUtils.getSavedRequest(request) == null) {
        // The saved request is stored by OidcAuthFilter when a protected ".html" page is
        // requested. Starting at "/redirect" directly therefore fails here.
        log.error("Bad cb_req: missing redirect.");
        return false;
      }
      String state = request.getParameter(STATE_KEY);
      // savedState is not null here, so a missing state parameter simply fails the comparison.
      if (!savedState.equals(state)) {
        log.warn("Bad cb_req: states don't match");
        return false;
      }
    }
    return true;
  }
  
  /**
   * Retrieve the access token by using the passed authentication code.
   * 
   * @param code Authorization code.
   * 
   * @return The {@link OAuth2AccessToken}.
   * @throws Exception 
   */
  private OAuth2AccessToken retrieveAccessToken(final String code) throws Exception {
    // Exchange the authorization `code` for the access token.
    return Sandbox.runInSafeConnectContext(
            new PrivilegedExceptionAction<OAuth2AccessToken>() {

                @Override
                public OAuth2AccessToken run()
                        throws Exception {
                  // Scribe exchanges the code at the provider's token endpoint, using the callback
                  // URL given in the constructor.
                  return oAuthService.getAccessToken(code);
                }
            });
  }

  /**
   * Retrieve the user person info.
   * 
   * @param accessToken The OAuth2 access token.
   * @return The user info fields.
   * @throws Exception 
   */
  private Map<String, String> retrieveUserInfo(final OAuth2AccessToken accessToken) 
      throws Exception {
    
    // Now grab user info from the userinfo end point.
    return Sandbox.runInSafeConnectContext(
        new PrivilegedExceptionAction<Map<String, String>>() {

          @Override
          public Map<String, String> run()
                  throws Exception {
            String responseBody = null;
            try {                
              // Process the request.      
              try (JDKHttpClient jdkHttpClient = new JDKHttpClient()  ) {
                String userInfoEndpoint = oidcApi.getUserInfoEndpoint();
                // The access token is sent as an OAuth 2.0 bearer header.
                Map<String, String> headers = Collections.singletonMap("Authorization", "Bearer " + accessToken.getAccessToken());
                String userAgent = null;
                Verb verb = Verb.GET;
                // A GET carries no body, so the empty string is passed.
                String bodyContents = "";
                Response response = jdkHttpClient.execute(userAgent, headers, 
                        verb, userInfoEndpoint, bodyContents);
                // Extract the response body.
                responseBody = response.getBody();
                // Every claim must deserialize to a string. A value Jackson cannot read as text
                // fails the whole call, and with it the login.
                return new ObjectMapper().readValue(responseBody, new TypeReference<Map<String, String>>() {});
              }
            } catch (InterruptedException | ExecutionException e) {
              // The cause is kept. The caller logs it and answers 400.
              throw new IOException(e);
            } 
          }
        });
  }

  /**
   * Builds the Shiro OIDC token.
   * 
   * @param accessToken The OIDC API access token.
   * @param userInfoResponse The user info retrieved from the OIDC API coordinates.
   * 
   * @return 
   *    The {@link OidcToken}.
   * @throws Exception 
   */
  private OidcToken buildShiroOidcToken(OAuth2AccessToken accessToken, 
      Map<String, String> userInfoResponse) throws Exception {
    log.debug("social auth with OIDC access token");
    String userId = userInfoResponse.get("sub");
    // "sub" is the only claim the login requires.
    if (userId == null) {
        throw new Exception("User ID not found in the response");
    }
    String verifiedEmail = userInfoResponse.get("email_verified");
    String email = userInfoResponse.get("email");
    // Only the exact string "false" rejects. An absent claim or any other value passes.
    if("false".equals(verifiedEmail)) {
        throw new Exception("Email not verified");
    }
    String name = userInfoResponse.get("name");
    if (name == null || name.isEmpty()) {
      log.warn("Name not found in the response. Falling back to email.");
      // The email may itself be null, leaving the name null.
      name = email; // Fallback to email as username.
    }
    OidcPrincipal oidcPrincipal = new OidcPrincipal(userId, email, name);
    // The access token becomes the Shiro credentials. No host is recorded.
    return new OidcToken(oidcPrincipal , accessToken.getAccessToken(), null);
  }
}
