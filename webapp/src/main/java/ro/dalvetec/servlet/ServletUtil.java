package ro.dalvetec.servlet;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.URLStreamHandlerWithContextUtil;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.UserContext;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletRequest;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletResponse;
import ro.dalvetec.servlet.util.RESTUtil;

/**
 * Servlet utilities.
 */
public class ServletUtil {
  
  /**
   * When set (from the URL_DECODING_PROXY environment variable), URL components
   * are not percent-decoded by {@link #decodeURIComponent(String)}.
   * @see URLUtil#decodeURIComponent(String)
   */
  public static final boolean URL_DECODING_PROXY =
      Boolean.valueOf(System.getenv("URL_DECODING_PROXY"));
  /**
   * Media type for Javascript.
   */
  final static String JAVASCRIPT_MEDIA_TYPE = "text/javascript; charset=utf-8";
  /**
   * Media type for CSS.
   */
  final static String CSS_MEDIA_TYPE = "text/css; charset=utf-8";
  /**
   * See {@link #getCachingPolicyForResource(AssetUrlResolver.UrlTargetType)}.
   */
  public static final int MAX_CACHE_AGE = 10000000;

  /**
   * @return adjust the response so it is obvious that the resource should *not* be cached.
   */
  public static CacheControl noCache() {
    // max-age=0 and no-store apply to browsers, while s-maxage=0, private and proxy-revalidate
    // stop shared caches from keeping the response.
    CacheControl result = new CacheControl();
    result.setMaxAge(0);
    result.setMustRevalidate(true);
    result.setNoCache(true);
    result.setNoStore(true);
    result.setSMaxAge(0);
    result.setPrivate(true);
    result.setProxyRevalidate(true);
    return result;
  }

  /**
   * @return a response policy that sets an effective max age on the response, so that the client
   *         (and proxy servers) may cache the response.
   */
  private static CacheControl cacheForever() {
    CacheControl result = new CacheControl();
    // About 115 days in seconds
    result.setMaxAge(MAX_CACHE_AGE);
    return result;
  }

  /**
   * Select an appropriate CacheControl policy for a UrlTargetType.
   *
   * @param resourceLocationType A resource location type being requested by the client.
   * @return A policy instructing intermediaries not to cache resources, or instructing them to
   *         cache them forever.
   */
  public static CacheControl getCachingPolicyForResource(AssetUrlResolver.UrlTargetType resourceLocationType) {
    // Only framework and classpath resources are cached. Every other type, and null, gets the
    // no-cache policy.
    if (resourceLocationType != AssetUrlResolver.UrlTargetType.FRAMEWORK
        && resourceLocationType != AssetUrlResolver.UrlTargetType.CLASSPATH) {
      return ServletUtil.noCache();
    }
    return ServletUtil.cacheForever();
  }

  /**
   * Build URL context from headers and current session.
   *
   * @param headers The request headers.
   * @param sessionId The session id.
   *
   * @return The URL context.
   */
  public static UserContext buildUrlContext(HttpHeaders headers, String sessionId) {
    MultivaluedMap<String, String> requestHeaders = headers.getRequestHeaders();
    Set<String> headerNames = requestHeaders.keySet();
    Map<String, String> headersMap = new HashMap<>(headerNames.size());
    for (String headerName : headerNames) {
      // Only one entry is kept per header name, holding the string that getHeaderString returns
      // for that name.
      headersMap.put(headerName, headers.getHeaderString(headerName));
    }
    
    return new UserContext(headersMap, sessionId);
  }
  
  /**
   * Redirects to the location and adapts the response.
   * 
   * @param response The response object.
   * @param location The location.
   */
  public static void redirectTo(HttpServletResponse response, String location) {
    // 302 is the HTTP/1.1 code for a redirect.
    response.setStatus(302);
    response.setHeader("Location", location);
  }
  
  /**
   * Redirects to the location and adapts the response.
   * 
   * @param response The response object.
   * @param location The location.
   */
  public static void redirectTo(javax.servlet.http.HttpServletResponse response, String location) {
    // 302 is the HTTP/1.1 code for a redirect.
    response.setStatus(302);
    response.setHeader("Location", location);
  }
  
  /**
   * Set up the user authentication context to the given DOC URL.
   * 
   * @param headers The request headers.
   * @param sessionId Current session id.
   * @param docUrl The DOC URL.
   */
  public static void setUserContext(HttpHeaders headers, String sessionId, URL docUrl) {
    try {
      // Build URL context.
      UserContext userContext = buildUrlContext(headers, sessionId);
      // Set context for DOC URL.
      URLStreamHandlerWithContextUtil.getInstance().setUserContext(userContext, docUrl);
    } catch (Exception e) {
      // Any failure, checked or unchecked, is reported as a 500 error.
      throw new InternalServerErrorException("Cannot set user context.", e);
    }
  }
  
  /**
   * Get the given decoded URL with user context set.
   * 
   * @param encodedUrlString Percent-encoded URL string.
   * @param headers The request headers.
   * @param sessionId Current session id.
   * 
   * @return The DOC URL with user context set.
   * @throws MalformedURLException If the decoded string is not a valid URL.
   */
  public static URL getURLWithUserContext(String encodedUrlString, HttpHeaders headers, String sessionId) throws MalformedURLException {
    String urlString = ServletUtil.decodeURIComponent(encodedUrlString);
    URL url = new URL(urlString);
    // If the protocol is rejected here, the user context is never attached to that URL.
    RESTUtil.validateProtocol(url);
    ServletUtil.setUserContext(headers, sessionId, url);
    return url;
  }
  
  /**
   * Set up the user authentication context to the given DOC URL.
   * 
   * @param request The request.
   * @param sessionId Current session id.
   * @param docUrl The DOC URL.
   */
  public static void setUserContext(HttpServletRequest request, String sessionId, URL docUrl) {
    try {
      
      // Build URL Context.
      Set<String> headerNames = Collections.list(request.getHeaderNames())
              .stream().collect(Collectors.toSet());
      // Header names are first gathered into a set because Collectors.toMap throws on duplicate
      // keys. All values of a header are joined with ",", and a header with no values maps to an
      // empty string.
      Map<String, String> headersMap = headerNames
              .stream()
              .collect(Collectors.toMap(Function.identity(),
                      headerName -> {
                        Enumeration<String> headers = request.getHeaders(headerName);
                        return Collections.list(headers).stream()
                                .collect(Collectors.joining(","));
                      }));
      
      UserContext userContext = new UserContext(headersMap, sessionId);
      // Set context for DOC URL.
      URLStreamHandlerWithContextUtil.getInstance().setUserContext(userContext, docUrl);
    } catch (MalformedURLException e) {
      throw new InternalServerErrorException("Cannot set user context for docURL:" + docUrl, e);
    }
  }

  /**
   * Decodes an URI component received three times percent encoded.
   * 
   * @param component The component to decode.
   * @return The decoded result.
   */
  public static String decodeURIComponentThreeTimes(String component) {
    component = decodeURIComponentTwice(component);
    component = decodeURIComponent(component);
    return component;
  }

  /**
   * Decodes an URI component received twice percent encoded.
   * 
   * @param component The component to decode.
   * @return The decoded result.
   */
  public static String decodeURIComponentTwice(String component) {
    // The first decode always runs and only the second depends on URL_DECODING_PROXY. With the
    // flag set, this decodes once and decodeURIComponentThreeTimes decodes twice; without it they
    // decode two and three times.
    component = URLUtil.decodeURIComponent(component);
    component = decodeURIComponent(component);
    return component;
  }
  
  /**
   * Decode URI component depending on the {@link #URL_DECODING_PROXY} flag value.
   * 
   * @see URLUtil#decodeURIComponent(String)
   * 
   * @param component The component to decode.
   * @return The decoded component.
   */
  public static String decodeURIComponent(String component) {
    // The flag is true only when the variable equals "true", ignoring case. If it is unset or
    // holds any other value, decoding runs.
    if (!URL_DECODING_PROXY) {
      component = URLUtil.decodeURIComponent(component);
    }
    return component;
  }
  
  /**
   * Returns the root directory where to upload files.
   * @param request The servlet request.
   * @return The upload dir.
   */
  public static File getUploadDir(javax.servlet.http.HttpServletRequest request) {
    ServletContext context = request.getServletContext();
    // getSession() creates a session if none exists. Each session gets its own folder, <data
    // dir>/uploads/<sessionId>.
    String sessionId = request.getSession().getId();
    File uploadDir = (File) context.getAttribute("OXYGEN_WEBAPP_DATA_DIR");
    return new File(new File(uploadDir, "uploads"), sessionId);
  }

  /**
   *  This method turns single dots into "%" and double dots ".." into single dots.
   *
   * @param value The string to handle.
   * @return Converted string with percent signs in place of the single dots.
   */
  public static String percentDecodeWithDots(String value) {
    // Read from left to right, ".." is a dot and a dot left alone a "%". A "%" of a percent-encoded
    // value is followed by hex digits, never by a dot, so a run of an odd count of dots ends with the
    // "%". Example: "a.2Fb..c" becomes "a%2Fb.c" and "b...20c" becomes "b.%20c".
    Matcher matcher = Pattern.compile("\\.\\.|\\.").matcher(value);
    return matcher.replaceAll(match -> match.group().length() == 2 ? "." : "%");
  }

  /**
   *  This method doubles the dots and then turns each "%" into a single dot.
   *
   * @param value The string to handle.
   * @return Converted string with single dots in place of the percent signs.
   */
  public static String percentEncodeWithDots(String value) {
    // Dots are doubled before "%" becomes ".", so the dots made from "%" are not doubled too.
    // Example: "a%2Fb.c" becomes "a.2Fb..c", and percentDecodeWithDots turns that back into
    // "a%2Fb.c".
    String regex = "([.])";
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(value);
    value = matcher.replaceAll("..");


    regex = "([%])";
    pattern = Pattern.compile(regex);
    matcher = pattern.matcher(value);
    value = matcher.replaceAll(".");

    return value;
  }

  /**
   * Combination of percentDecodeWithDots and decodeURIComponent
   * @param value The dot-encoded string.
   * @return The decoded value.
   */
  public static String dotDecodeURIComponent(String value) {
    // Dots have to be turned back into "%" before percent-decoding can see the escapes.
    return decodeURIComponent(percentDecodeWithDots(value));
  }

  /**
   * Combination of percentEncodeWithDots and encodeURIComponent
   * @param value The string to encode.
   * @return The dot-encoded value.
   */
  public static String dotEncodeURIComponent(String value) {
    // Percent-encoding runs first, so each "%" it produces ends up as a single dot.
    // dotDecodeURIComponent undoes the two steps in reverse order.
    return percentEncodeWithDots(URLUtil.encodeURIComponent(value));
  }

  /**
   * Returns the path of a HttpServletRequest, made of the servlet path
   * followed by the path info, if any.
   *
   * @param request The received request (or a wrapper).
   * @return the requested path.
   */
  public static String getRequestPath(javax.servlet.http.HttpServletRequest request) {
    String pathInfo = request.getPathInfo();
    // A null path info adds nothing, which keeps the text "null" out of the path. Example: "/app"
    // plus "/x/y" gives "/app/x/y".
    return request.getServletPath() +
            (pathInfo == null ? "" : pathInfo);
  }

  /**
   * Marks methods that set their cache headers themselves.
   */
  @Retention(RetentionPolicy.RUNTIME)
  public static @interface OxyCacheHeadersSet {
  }
}
