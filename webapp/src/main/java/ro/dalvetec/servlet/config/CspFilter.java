package ro.dalvetec.servlet.config;

import static java.util.Arrays.asList;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.web.util.WebUtils;

import ro.dalvetec.ecss.extensions.api.webapp.CspConfigurationProviderCollector;
import ro.dalvetec.exml.options.Options;
import ro.dalvetec.exml.plugin.workspace.security.CspDirective;
import ro.dalvetec.servlet.ServletUtil;

/**
 * Adds Content-Security-Policy header
 */
@WebFilter(urlPatterns = "*", asyncSupported = true)
public class CspFilter implements Filter {
  /**
   * The paths for the HTML that needs minimal CSP for Oxygen application. Static final list is not a CONSTANT!
   */
  static final List<String> OXYGEN_HTML_PATHS = asList(
      "/app/admin.html",
      "/app/oxygen.html",
      "/app/template-chooser.html",
      "/app/authenticate.html",
      "/app/test/EXM-30156/CopyPasteTestPage.html",
      "/app/test/iframe.html"
  );

  /**
   * The 'self' CSP directive.
   */
  static final String CSP_SELF = "'self'";

  private static final Pattern PLUGINS_MATCHER = Pattern.compile("/(plugin-resources|plugins-dispatcher)/.*");

  private static final SecureRandom NONCE_RANDOM = new SecureRandom();

  /**
   *
   * @param request The request, which gets the nonce in {@link #CSP_NONCE_ATTRIBUTE}.
   * @return minimal CSP for Oxygen application.
   */
  static Map<CspDirective, List<String>> initOxygenCsp(ServletRequest request) {
    Map<CspDirective, List<String>> csp = new EnumMap<>(CspDirective.class);
    csp.put(CspDirective.DEFAULT_SRC, asList(CSP_SELF));
    csp.put(CspDirective.STYLE_SRC, asList(CSP_SELF, "'unsafe-inline'"));
    List<String> scriptValues = new ArrayList<>(asList(CSP_SELF));
    if (shouldAddNonce(request.getServletContext())) {
      // A new random nonce for each response, so that an injected script cannot know it.
      byte[] nonce = new byte[32];
      NONCE_RANDOM.nextBytes(nonce);
      String nonceValue = Base64.getUrlEncoder().withoutPadding().encodeToString(nonce);
      request.setAttribute(CSP_NONCE_ATTRIBUTE, nonceValue);
      scriptValues.add("'nonce-" + nonceValue + "'");
    }
    csp.put(CspDirective.SCRIPT_SRC, scriptValues);
    csp.put(CspDirective.FONT_SRC, asList(CSP_SELF, "data:"));
    csp.put(CspDirective.IMG_SRC, asList(CSP_SELF, "data:", "blob:"));
    csp.put(CspDirective.FRAME_SRC, asList(CSP_SELF, getReportProblemsUrl()));
    // Allow these sandbox features:
    csp.put(CspDirective.SANDBOX, asList(
        "allow-scripts", 
        "allow-forms", 
        "allow-same-origin", 
        "allow-popups", 
        "allow-modals", 
        "allow-downloads", 
        "allow-popups-to-escape-sandbox"
        ));
    csp.put(CspDirective.CONNECT_SRC, asList(CSP_SELF));

    return csp;
  }

  /**
   * Get the URL for report problem server address that can be used in CSP Frame_src directive.
   *
   * @return The url of a feedback.php page from the report a problem service.
   */
  private static String getReportProblemsUrl() {
    String reportProblemsUrl = System.getProperty("com.oxygenxml.report.problems.url");
    if (reportProblemsUrl == null) {
      reportProblemsUrl = "https://www.vendor.example/site-commons/php/feedback.php";
    }
    return reportProblemsUrl;
  }
  
  private static CspConfigurationProviderCollector cspConfigurationProviderCollector = new CspConfigurationProviderCollector();
  
  /**
   * The option and init parameter that enables the nonce
   * used for inline scripts that need to execute. The ones without the nonce attribute will be ignored
   * by the web browser if CSP is applied. If not provided, the nonce will not be applied and the
   * inline scripts without nonce will execute. 
   */
  private static final String INLINE_SCRIPTS_NONCE = "csp.inline.scripts.nonce";

  /**
   * The request attribute that holds the nonce of the response's CSP header, for the page's inline
   * scripts.
   */
  public static final String CSP_NONCE_ATTRIBUTE = "csp.nonce";
  
  public static void refreshCspConfigurations() {
    cspConfigurationProviderCollector.refreshCspConfigurations();
  }
  
  /**
   * The default values of the CSP header. Static final map is not a CONSTANT!
   */
  static final Map<CspDirective, List<String>> DEFAULT_CSP = initDefaultCsp();

  private static Map<CspDirective, List<String>> initDefaultCsp() {
    Map<CspDirective, List<String>> defaultCsp = new EnumMap<>(CspDirective.class);
    defaultCsp.put(CspDirective.DEFAULT_SRC, asList(CspFilter.CSP_SELF));
    defaultCsp.put(CspDirective.CONNECT_SRC, asList(CspFilter.CSP_SELF));
    defaultCsp.put(CspDirective.SANDBOX, new ArrayList<>());
    return defaultCsp;
  }

  /**
   * Add the CSP header 
   * @param request   the request
   * @param response  the response
   */
  public static void addCspHeader(ServletRequest request, ServletResponse response) {
    // Decide if we should set the CSP header or not.
    HttpServletRequest httpServletRequest = WebUtils.toHttp(request);
    String servletPath = ServletUtil.getRequestPath(httpServletRequest);
    if (shouldApplyCsp(servletPath)) {
      HttpServletResponse httpServletResponse = WebUtils.toHttp(response);
      // Get the standard/required CSP
      Map<CspDirective, List<String>> standardCsp;
      if (OXYGEN_HTML_PATHS.contains(servletPath)) {
        standardCsp = initOxygenCsp(request);
      } else {
        standardCsp = DEFAULT_CSP;
      }

      // Get the CSP configurations
      List<Map<CspDirective, List<String>>> cspConfigurations = new ArrayList<>(cspConfigurationProviderCollector.getCollectedCspConfigurations());
      // The minimal/standard CSP will always be added so that the application isn't broken
      cspConfigurations.add(standardCsp);
      // The user defined CSP is added if the corresponding option is checked
      if (Options.getInstance().getBooleanProperty("csp_use_custom_policy")) {
        cspConfigurations.add(getCustomCsp());
      }
      // Add the CSP header
      if (cspConfigurations.size() > 1) {
        // Build and set the header (only if we have something added to the minimal CSP)
        Map<CspDirective, List<String>> mergedCsp = CspUtils.mergeCspConfigurations(cspConfigurations);
        httpServletResponse.setHeader("Content-Security-Policy", CspUtils.buildCspString(mergedCsp));
      } else {
        // Build and set the standard header (nothing extra)
        httpServletResponse.setHeader("Content-Security-Policy", CspUtils.buildCspString(standardCsp));
      }

      // Add X-XSS-Protection header to disable the XSS filtering.
      httpServletResponse.setHeader("X-XSS-Protection", "0");
    }
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    addCspHeader(request, response);

    chain.doFilter(request, response);
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // Not relevant
  }

  @Override
  public void destroy() {
    cspConfigurationProviderCollector.cleanup();
  }

  /**
   * @return The custom CSP that is set by the user in the options
   */
  private static Map<CspDirective, List<String>> getCustomCsp() {
    Map<CspDirective, List<String>> policy = new EnumMap<>(CspDirective.class);
    CspDirective[] directives = CspDirective.values();
    for (CspDirective directive : directives) {
      String optionName = CspUtils.getDirectiveOptionName(directive);
      String[] values = Options.getInstance().getStringArrayProperty(optionName);
      if (values != null && values.length > 0) {
        policy.put(directive, List.of(values));
      }
    }
    return policy;
  }

  /**
   * Check the options to determine if the CSP should add the nonce in the script-src directive.
   * @return <code>true</code> if it should add the nonce
   */
  private static boolean shouldAddNonce(ServletContext servletContext) {
    return Options.getInstance().getBooleanProperty(INLINE_SCRIPTS_NONCE)
        // Also support the nonce init parameter.
        || Boolean.parseBoolean(servletContext.getInitParameter(INLINE_SCRIPTS_NONCE));
  }

  /**
   * @param requestPath The servlet path
   * @return <code>true</code> if this is a plugin request
   */
  private static boolean isPluginRequest(String requestPath) {
    return PLUGINS_MATCHER.matcher(requestPath).matches();
  }

  /**
   * @param requestPath The servlet path
   * @return <code>true</code> if CSP should applied
   */
  private static boolean shouldApplyCsp(String requestPath) {
    boolean isCspOptionChecked = Options.getInstance().getBooleanProperty("use_csp_header");
    return isCspOptionChecked && !isPluginRequest(requestPath);
  }

}
