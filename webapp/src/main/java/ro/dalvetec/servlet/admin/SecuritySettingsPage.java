package ro.dalvetec.servlet.admin;

import com.google.common.base.Predicates;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;

import ro.dalvetec.basic.xml.BasicXmlUtil;
import ro.dalvetec.ecss.extensions.api.webapp.access.InternalWebappPluginWorkspace;
import ro.dalvetec.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationManager;
import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationProvider;
import ro.dalvetec.exml.options.Options;
import ro.dalvetec.exml.plugin.workspace.security.CspDirective;
import ro.dalvetec.exml.workspace.api.PluginResourceBundle;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;
import ro.dalvetec.servlet.config.CspUtils;

/**
 * Security Settings page
 */
public class SecuritySettingsPage extends GlobalSettingsPage {

  /**
   * Untrusted hosts strategy. Deny connections that target untrusted hosts.
   */
  public static final String UNTRUSTED_HOSTS_STRATEGY_DENY = "deny";
  
  /**
   * Untrusted hosts strategy. Allow connections to untrusted hosts and log each of them.
   */
  public static final String UNTRUSTED_HOSTS_STRATEGY_LOG = "log";
  
  /**
   * Untrusted hosts strategy. Allow HTTP connections to target untrusted hosts.
   */
  public static final String UNTRUSTED_HOSTS_STRATEGY_ALLOW = "allow";


  /**
   * Title for Content Security Policy section.
   */
  public static final String CSP_TITLE = "Content Security Policy (CSP)";
  private PluginResourceBundle rb;

  /**
   * Constructor.
   */
  public SecuritySettingsPage() {
    // The no-argument constructor requires the plugin workspace to be a WebappPluginWorkspace to
    // obtain the bundle.
    this(((WebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace()).getResourceBundle());
  }
  
  /**
   * Constructor.
   * 
   * @param rb Plugin resource bundle.
   */
  public SecuritySettingsPage(PluginResourceBundle rb) {
    this.rb = rb;
  }

  /**
   * Options holder.
   */
  private Options options = Options.getInstance();

  /**
   * Render the security options form.
   * 
   * @return The rendered HTML form.
   */
  public String getOptionsForm() {
    StringBuilder form = new StringBuilder();

    form
      .append("<form>")
      .append("<div class='security-settings'>")
      .append(renderDocumentationLink("security_options"));

    // Sections appear on the page in this call order.
    renderCheckboxesSection(form);
    renderTrustedCodeLocations(form);
    renderFirewallSettings(form);
    renderCspSection(form);

    form.append("</div>")
      .append("</form>");

    return form.toString();
  }

  /**
   * @return <code>true</code> if controls regarding trusted hosts should be displayed.
   */
  private boolean areTrustedHostsControlsEnabled() {
    // The trusted-hosts controls are shown unless the "disable_trusted_hosts_controls" option is
    // true. This flag also gates saving in setOption.
    return !Options.getInstance().getBooleanProperty("disable_trusted_hosts_controls");
  }
  
  /**
   * Render Trusted code locations section.
   */
  private void renderTrustedCodeLocations(StringBuilder form) {    
    form.append("<div class=\"security-settings-section code-locations\">");
    
      // Header
      form.append("<h1>")
        .append(rb.getMessage("trusted_code"))
      .append("</h1>");
      
      // Description
      form.append("<label>")
        .append(rb.getMessage("trusted_code_locations")).append(" ")
        .append(rb.getMessage("one_per_line"))
        .append(renderDocumentationLink("trusted_code"))
        .append(renderUrlListTextArea("trusted.code.urls.referenced", Boolean.TRUE, false))
      .append("</label>");
     
      // Note
      form.append("<p>")
        .append("<b>")
        .append(rb.getMessage("Note"))
        .append(":</b>")
        .append(" ")
        .append(rb.getMessage("trusted_code_description"))
      .append("</p>");
      
    form.append("</div>");
  }

  /**
   * Render Content Security Policy section.
   */
  private void renderCspSection(StringBuilder form) {
    form.append("<div class=\"security-settings-section csp-section\">");
      form.append(renderDocumentationLink("content_security_policy"));
      form.append("<h1>")
        .append(CSP_TITLE)
      .append("</h1>");
      
      // Only the exact string "true" turns the checkbox on. Any other value, or the "false"
      // fallback, leaves it off.
      boolean useCspHeader = "true".equals(getOption("use_csp_header", "false"));
      String useCspHeaderText = rb.getMessage("use_csp_header");
      String useCspHeaderInputName = "use_csp_header";
      renderSecurityCheckbox(form, useCspHeaderText, useCspHeaderText, useCspHeaderInputName, useCspHeader);
      
      boolean useCustomCsp = "true".equals(getOption("csp_use_custom_policy", "false"));
      String useCustomPolicyText = rb.getMessage("csp_use_custom_policy");
      String useCustomPolicyName = "csp_use_custom_policy";
      renderSecurityCheckbox(form, useCustomPolicyText, useCustomPolicyText, useCustomPolicyName, useCustomCsp);
      
      // The directive inputs are always rendered. They are only hidden, via the "hide" class,
      // unless both the CSP header and the custom policy are on.
      renderCspConfigurationInputs(form, useCspHeader && useCustomCsp);
    form.append("</div>");
    
  }

  /**
   * Render the csp fields.
   * 
   * @param form    To add the csp fields to.
   * @param enabled <code>true</code> if the csp fields should be enabled.
   */
  private void renderCspConfigurationInputs(StringBuilder form, boolean enabled) {
    // Adds " hide" inside the class attribute, so the quote is closed only after the optional
    // class.
    form.append("<div class=\"csp-policies");
    if (!enabled) {
      form.append(" hide");
    }
    form.append("\">");
      CspDirective[] directives = CspDirective.values();
      for (CspDirective directive : directives) {
        // The directive option name must be the same here, in isCspDirective and in
        // getDefaultCspOptions, or submitted values and defaults would not line up with the
        // rendered inputs.
        String optionName = CspUtils.getDirectiveOptionName(directive);
        form.append("<label>")
            .append(CspUtils.getDirectiveName(directive)).append(" ")
            .append(rb.getMessage("one_value_per_line"))
            .append(renderUrlListTextArea(optionName, Boolean.TRUE, true))
          .append("</label>");
      }
    form.append("</div>");
  }


  /**
   * Render Untrusted hosts section.
   * 
   * @param form for rendering
   */
  private void renderFirewallSettings(StringBuilder form) {
    
    // Selected trusted hosts option.
    String currentOptionValue = options.getStringProperty("untrusted.host.connection.behavior");
    
    // Start rendering
    form.append("<div class=\"security-settings-firewall security-settings-section\" "
        + (areTrustedHostsControlsEnabled() ? "" : "style=\"display:none\"") + ">")
      .append("<h1>")
        .append(rb.getMessage("firewall"))
      .append("</h1>");
    
      // Allow all hosts
      boolean allowConnections = UNTRUSTED_HOSTS_STRATEGY_ALLOW.equals(currentOptionValue)
          || UNTRUSTED_HOSTS_STRATEGY_LOG.equals(currentOptionValue);
      // A stored "log" also counts as allow. If the stored value is null or none of the three
      // strategies, neither radio button is checked.
      form.append("<label>")
        .append("<input type=\"radio\" name=\"firewall\" id=\"firewall-allow\" value=\"allow\" ")
          .append(allowConnections ? "checked" : "")
        .append(">")
        .append(rb.getMessage("allow_all_connections"));
        
        // Allow with logging
        boolean logAcccess = UNTRUSTED_HOSTS_STRATEGY_LOG.equals(currentOptionValue);
        // The logging checkbox is nested inside the allow label and disabled unless allow is
        // selected.
        form.append("<label>")
          .append("<input type=\"checkbox\" id=\"firewall-log\" ")
            .append(allowConnections ? "" : " disabled ")
            .append(logAcccess ? "checked" : "")
          .append(">")
            .append(rb.getMessage("log_each_connection_with_explanation"))
          .append("</label>");
        
      form.append("</label>");
      
      // Restricted to certain hosts
      boolean blockConnections = UNTRUSTED_HOSTS_STRATEGY_DENY.equals(currentOptionValue);
      // The trusted hosts text area is editable only while deny is the stored strategy.
      form.append("<label>")
        .append("<input type=\"radio\" name=\"firewall\" id=\"firewall-block\" value=\"block\" ")
          .append(blockConnections ? "checked" : "")
        .append(">")
        .append(rb.getMessage("only_allow_connections_to_trusted_hosts")).append(" ")
        .append(rb.getMessage("one_per_line"))
        .append(renderDocumentationLink("trusted_hosts"))
        .append("<label>")
          .append(renderUrlListTextArea(
              "trusted.hosts", Boolean.valueOf(blockConnections), true))
          .append("</label>")
        .append("</label>");
      
      // Important notice
      form.append("<p>")
        .append("<b>")
        .append(rb.getMessage("Note"))
        .append(": </b>")
        .append(rb.getMessage("plugin_contributed_connections_warning"))
      .append("</p>");
    
    form.append("</div>");
  }

  /**
   * Render the general security checklist checkboxes and the Application authentication option.
   */
  private void renderCheckboxesSection(StringBuilder form) {
    form.append("<div class=\"security-settings-section\">")
      .append("<h1>")
      .append(rb.getMessage("security_checklist"))
      .append("</h1>");
      
      // Application authentication.
      String applicationAuthentication = ApplicationAuthenticationProviderManager.getSelectedAuthProvider();
    
      // The cast requires the plugin workspace to be an InternalWebappPluginWorkspace when this
      // page renders.
      InternalWebappPluginWorkspace pluginWorkspace = 
          (InternalWebappPluginWorkspace)PluginWorkspaceProvider.getPluginWorkspace();
      ApplicationAuthenticationManager applicationAuthenticationManager =
          pluginWorkspace.getApplicationAuthenticationManager();
      List<ApplicationAuthenticationProvider> providers = 
          applicationAuthenticationManager.getApplicationAuthenticationProviders();
      // The renderer appends straight into form, so the authentication option comes first in the
      // checklist section.
      new ApplicationAuthenticationOptionRenderer(applicationAuthentication, rb, form, providers).render();
      
      // Reject invalid certificates 
      boolean rejectInvalidCerts = "false".equals(getOption("automatically.accept.certificates", "false"));
      // The checkbox asks whether to reject invalid certificates while the stored option means
      // accept, so it is checked when the option is "false". setOption negates the submitted value
      // before storing it.
      String rejectInvalidCertsText = rb.getMessage("Reject_invalid_security_certificates");
      String rejectInvalidCertsInputName = "automatically.accept.certificates";
      renderSecurityCheckbox(form, rejectInvalidCertsText, rejectInvalidCertsText,
          rejectInvalidCertsInputName, rejectInvalidCerts);
      
      // Use secure cookie attribute
      boolean useSecureCookieAttribute = "true".equals(getOption("use_secure_cookie_attribute", "false"));
      String useSecureCookieAttributeText = rb.getMessage("use_secure_cookie_attribute");
      String useSecureCookieAttributeTextInputName = "use_secure_cookie_attribute";
      renderSecurityCheckbox(form, useSecureCookieAttributeText, useSecureCookieAttributeText, 
          useSecureCookieAttributeTextInputName, useSecureCookieAttribute);
      
      // Use hsts header
      boolean useHstsHeader = "true".equals(getOption("use_hsts_header", "false"));
      String useHstsHeaderText = rb.getMessage("use_hsts_header");
      String useHstsHeaderInputName = "use_hsts_header";
      renderSecurityCheckbox(form, useHstsHeaderText, useHstsHeaderText,
          useHstsHeaderInputName, useHstsHeader);
    form.append("</div>");
  }

  /**
   * Renders a checkbox with the given information.
   *  
   * @param form              To render to.
   * @param text              The label of the checkbox.
   * @param tooltip           The tooltip of the checkbox.
   * @param inputName         The name of the checkbox.
   * @param isChecked         <code>true</code> if the checkbox is checked.
   */
  private void renderSecurityCheckbox(StringBuilder form, String text, String tooltip, String inputName,
      boolean isChecked) {
    // The label text and tooltip are escaped before being written into the markup.
    form.append("<label title='").append(BasicXmlUtil.escapeAttributeValue(tooltip)).append("'")
      .append("name='label_").append(inputName).append("'>")
        .append("<input type='checkbox' name='").append(BasicXmlUtil.escapeAttributeValue(inputName)).append("' ")
        .append(isChecked ? "checked" : "").append("/>")
          .append(BasicXmlUtil.escape(text))
    .append("</label>");
  }

  /**
   * Render a documentation link fragment
   * 
   * @param fragment The fragment locator to use for the documentation page
   * @return A String for the rendered link.
   */
  private String renderDocumentationLink(String fragment) {
    return "<a " +              
            "style=\"float:right; color: #1155cc;\" " +
            "href=\"https://docs.example/doc/help.php?product=webauthor&pageId=webauthor-security-configuration#" +
              fragment   + "\" " +
            "target=\"_blank\">" + 
               BasicXmlUtil.escape(rb.getMessage("Read_more")) + 
         "</a>";
  }

  /**
   * Renders a text area which contains a list of URLs or paths.
   * 
   * @param optionTag       The option name, from which the fields value is retrieved.
   * @param editable        Defines if the text area is editable.
   * @param isStringArray   <code>true</code> if option is defined using an array of strings property. False otherwise.
   *
   * @return The rendered HTML.
   */
  private String renderUrlListTextArea(String optionTag, Boolean editable, boolean isStringArray) {
    StringBuilder urlsListValueBuilder = new StringBuilder();

    if (isStringArray) {
      String[] trustedHosts = options.getStringArrayProperty(optionTag);
      for (int i = 0; i < trustedHosts.length; i++) {
        // Each array entry is written on its own line, with a trailing newline after the last one.
        urlsListValueBuilder.append(trustedHosts[i]).append('\n');
      }
    } else {
      // The option is stored as a comma-separated list.
      String optionValue = options.getStringProperty(optionTag);
      if (optionValue != null) {
        // Turns the stored comma-separated form into one entry per line, for example "a,b" becomes
        // "a\nb". A null option gives an empty text area.
        urlsListValueBuilder.append(
            optionValue.replaceAll(",", "\n"));
      }
    }

    // The option name and the whole value are escaped, because both come from stored options.
    return "<textarea" + (editable ? "" : " disabled ") + "  " +
    " class=\"oxy-input\"   "  +
      "style=\"width:100%; resize: vertical; display: block\"   " +
      "type=\"text\"   " +
      "name=\"" + BasicXmlUtil.escapeAttributeValue(optionTag) + "\">" +
        BasicXmlUtil.escape(urlsListValueBuilder.toString()) +
        "</textarea>";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init() throws ServletException {
    super.init();

    // Defaults are registered only after the superclass has initialized.
    setDefaultOptions(getDefaultOptions());
  }
  

  @Override
  protected void setOption(String key, String value) {
    if ("trusted.code.urls.referenced".equals(key)) {
      // Trusted code URLs are stored as one comma-separated string, the reverse of the
      // comma-to-newline step in renderUrlListTextArea. For example "a\r\nb" is stored as "a,b".
      super.setOption(key, value.replaceAll("\r?\n", ",").trim());
    } else if ("automatically.accept.certificates".equals(key)) {
      // Inverse since the values are inverted.
      options.setBooleanProperty(key, !Boolean.valueOf(value));
    } else if ("use_secure_cookie_attribute".equals(key)) {
      options.setBooleanProperty(key, Boolean.valueOf(value));
    } else if ("use_hsts_header".equals(key)) {
      options.setBooleanProperty(key, Boolean.valueOf(value));
    } else if ("use_csp_header".equals(key)) {
      options.setBooleanProperty(key, Boolean.valueOf(value));
    } else if ("csp_use_custom_policy".equals(key)) {
      options.setBooleanProperty(key, Boolean.valueOf(value));
    } else if ("trusted.hosts".equals(key)) {
      // Trusted hosts are saved only while the trusted-hosts controls are enabled. Otherwise the
      // submitted value is ignored and the stored list is kept, matching the firewall section
      // being hidden with display:none.
      if (areTrustedHostsControlsEnabled()) {
        String[] trustedHosts = getArrayOption(value);
        options.setStringArrayProperty(key, trustedHosts);
      }
    } else if ("untrusted.host.connection.behavior".equals(key)) {
      // The connection behavior follows the same rule as trusted hosts: submissions are ignored
      // while the controls are disabled.
      if (areTrustedHostsControlsEnabled()) {
        options.setStringProperty(key, value);
      }
    } else if ("app-auth".equals(key)) {
      ApplicationAuthenticationProviderManager.setAuthProvider(value);
    } else if (isCspDirective(key)) {
      String[] directiveValues = getArrayOption(value);
      options.setStringArrayProperty(key, directiveValues);
    } else {
      // Keys not handled above are passed to the superclass unchanged.
      super.setOption(key, value);
    }
  }

  /**
   * Check if the specified key is a CSP directive
   * 
   * @param key The key corresponding to the option.
   * 
   * @return <code>true</code> if the key is a valid CSP directive, <code>false</code> if not.
   */
  private boolean isCspDirective(String key) {
    // Scans every directive on each call, and returns false when none of their option names
    // matches.
    CspDirective[] directives = CspDirective.values();
    for (CspDirective directive : directives) {
      String optionName = CspUtils.getDirectiveOptionName(directive);
      if (optionName.equals(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Get the array-type option.
   * 
   * @param value The value from which to extract the array option.
   * 
   * @return The array option.
   */
  private String[] getArrayOption(String value) {
    // Splits on CR, LF and comma, trims each piece and drops empty ones. For example "a.com,\r\n
    // b.com\n" gives ["a.com", "b.com"], and an empty value gives an empty array.
    return Arrays.asList(value.split("[\r\n,]")).stream()
        .map(String::trim)
        .filter(Predicates.not(String::isEmpty))
        .collect(Collectors.toList()).toArray(new String[0]);
  }

  /**
   * Return the default options for all Security Settings pages.
   * 
   * @return The default options map.
   */
  public Map<String, String> getDefaultOptions() {
    Map<String, String> defaultOptions = new HashMap<>();

    // Trusted code locations default to the Options default. The other entries are fixed values.
    defaultOptions.put("trusted.code.urls.referenced",
        options.getDefaultStringProperty("trusted.code.urls.referenced"));
    defaultOptions.put("automatically.accept.certificates", "false");
    defaultOptions.put("use_secure_cookie_attribute", "false");
    defaultOptions.put("use_hsts_header", "false");
    defaultOptions.put("trusted.hosts", "");
    // Untrusted hosts are denied by default.
    defaultOptions.put("untrusted.host.connection.behavior", UNTRUSTED_HOSTS_STRATEGY_DENY);
    defaultOptions.put("application.authentication", "");
    defaultOptions.putAll(getDefaultCspOptions());

    return defaultOptions;
  }

  /**
   * Return the default values for CSP options.
   *
   * @return The default values for CSP options.
   */
  private Map<String, String> getDefaultCspOptions() {
    Map<String, String> defaultOptions = new HashMap<>();
    
    // The CSP header defaults to on, while a custom policy defaults to off.
    defaultOptions.put("use_csp_header", "true");
    defaultOptions.put("csp_use_custom_policy", "false");
    
    CspDirective[] directives = CspDirective.values();
    for (CspDirective directive : directives) {
      String optionName = CspUtils.getDirectiveOptionName(directive);
      // Every directive defaults to an empty value, which getArrayOption turns into an empty
      // array.
      defaultOptions.put(optionName, "");
    }
    
    return defaultOptions;
  }

  /**
   * @return The path of this page.
   */
  public String getPath() {
    return "settings";
  }

  /**
   * @return The options as JSON.
   */
  public String getOptionsJson() {
    return "{}";
  }
  
}
