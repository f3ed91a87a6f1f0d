/*
 * Builds the proxy settings form for the admin page and stores the submitted values back into the
 * global options. The connection mode is kept as two boolean options, "http.proxy.set" for manual
 * and "http.proxy.system" for server settings; direct connection is the state where both are
 * false. renderProxySettings reads these flags and the host, port, user, password and SOCKS values
 * to pre-fill the form. setOption receives one key at a time and keeps the two mode flags from
 * both being true.
 */
package ro.dalvetec.servlet.admin;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

import ro.dalvetec.basic.xml.BasicXmlUtil;
import ro.dalvetec.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.PluginConfigExtension;
import ro.dalvetec.exml.options.Options;
import ro.dalvetec.exml.workspace.api.PluginResourceBundle;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;

public class ConnectionsSettingsPage extends PluginConfigExtension {
  private final Options options;

  private static final String END_DIV_TAG = "</div>";

  private static final String END_LABEL_TAG = "</label>";

  private static final String DIRECT_CONNECTION_OPTION = "direct.connection";

  public ConnectionsSettingsPage() {
    this.options = Options.getInstance();
  }

  /**
   * Lets a caller supply its own Options instead of the shared instance.
   */
  @VisibleForTesting
  public ConnectionsSettingsPage(Options options) {
    this.options = options;
  }

  @Override
  public void init() throws ServletException {
    super.init();

    // Proxy keys get null defaults, while "http.proxy.system" defaults to "true", so server proxy
    // settings are the starting mode.
    final Map<String, String> defaultOptions = new HashMap<>();
    defaultOptions.put("http.proxy.host", null);
    defaultOptions.put("http.proxy.port", null);
    defaultOptions.put("http.proxy.direct", null);
    defaultOptions.put("http.proxy.user", null);
    defaultOptions.put("http.proxy.password", null);

    defaultOptions.put("socks.host", null);
    defaultOptions.put("socks.port", null);

    defaultOptions.put("http.proxy.system", "true");
    setDefaultOptions(defaultOptions);
  }

  @Override
  public String getOptionsForm() {
    StringBuilder form = new StringBuilder();

    final WebappPluginWorkspace pluginWorkspace = (WebappPluginWorkspace) PluginWorkspaceProvider
        .getPluginWorkspace();
    final PluginResourceBundle rb = pluginWorkspace.getResourceBundle();

    form.append("<form>");

    // Proxy settings
    renderProxySettings(form, rb);

    form.append("</form>");

    return form.toString();
  }

  private void renderProxySettings(StringBuilder form, PluginResourceBundle rb) {
    final Boolean useManual = options.getBooleanProperty("http.proxy.set");
    final Boolean useSystem = options.getBooleanProperty("http.proxy.system");

    // Direct is derived rather than stored: for example, set=false and system=false gives
    // direct=true and checks the first radio.
    Boolean directConnection = false;
    if (!useManual && !useSystem) {
      directConnection = true;
    }

    final String host = options.getStringProperty("http.proxy.host");
    final Integer port = options.getIntegerProperty("http.proxy.port");
    final String directHosts = options.getStringProperty("http.proxy.direct");
    final String user = options.getStringProperty("http.proxy.user");
    final String password = options.getPasswordProperty("http.proxy.password");

    final String socksHost = options.getStringProperty("socks.host");
    final Integer socksPort = options.getIntegerProperty("socks.port");

    form.append("<h1>" + BasicXmlUtil.escape(rb.getMessage("Proxy")) + "</h1>");
    form.append("<div class='connection-settings'>");
    // All three radios share the name "connection.setting", so the browser submits only one mode;
    // the value sent is the option key that setOption recognises.
    form.append("<label><input ").append(directConnection ? "checked" : "")
        .append(" type='radio' name='connection.setting' value='")
        .append(BasicXmlUtil.escapeAttributeValue(DIRECT_CONNECTION_OPTION))
        .append("'/> " + BasicXmlUtil.escape(rb.getMessage("Direct_connection")))
        .append(END_LABEL_TAG);
    form.append("<label><input ").append(useSystem ? "checked" : "")
        .append(" type='radio' name='connection.setting' value='")
        .append(BasicXmlUtil.escapeAttributeValue("http.proxy.system"))
        .append("'/> " + BasicXmlUtil.escape(rb.getMessage("Use_server_settings")) + END_LABEL_TAG);
    form.append("<label><input ").append(useManual ? "checked" : "")
        .append(" type='radio' name='connection.setting' value='")
        .append(BasicXmlUtil.escapeAttributeValue("http.proxy.set"))
        .append("'/> " + BasicXmlUtil.escape(rb.getMessage("Manual_proxy_configuration"))
            + END_LABEL_TAG);
    form.append(END_DIV_TAG);

    form.append("<div class='inputs'>");

    form.append(
        "<h1>" + BasicXmlUtil.escape(rb.getMessage("Web_Proxy")) + " (HTTP/HTTPS)</h1>");
    form.append("<div class='direct-connection'>");
    form.append("<div class='system-sets'>");
    form.append(makeTextInput(rb.getMessage("Address"), "http.proxy.host", host));
    // A missing port is passed on as null instead of the string "null".
    form.append(makeTextInput(rb.getMessage("Port"), "http.proxy.port", port == null ? null : port.toString()));
    form.append(makeTextInput(rb.getMessage("No_proxy_for"), "http.proxy.direct", directHosts));
    form.append(END_DIV_TAG);
    form.append(makeTextInput(rb.getMessage("User"), "http.proxy.user", user));

    // The stored password is written back into the value attribute, so the field shows as filled
    // when a password exists.
    form.append("<label>" + BasicXmlUtil.escape(rb.getMessage("Password")) + ": <input "
        + "type='password' " + "name='" + BasicXmlUtil.escapeAttributeValue("http.proxy.password")
        + "' value='" + BasicXmlUtil.escapeAttributeValue(password) + "' "
        + "class=\"oxy-input\"/></label>");
    form.append(END_DIV_TAG);

    form.append("<h1>" + BasicXmlUtil.escape(rb.getMessage("SOCKS_Proxy")) + "</h1>");
    form.append(makeTextInput(rb.getMessage("Address"), "socks.host", socksHost));
    form.append(makeTextInput(rb.getMessage("Port"), "socks.port", socksPort == null ? null : socksPort.toString()));
    form.append(END_DIV_TAG);
  }

  private String makeTextInput(String labelText, String name, String value) {
    return "<label>" + BasicXmlUtil.escape(labelText) + ": <input type='text'" + " name='"
        + BasicXmlUtil.escapeAttributeValue(name) + "' value='"
        + BasicXmlUtil.escapeAttributeValue(value) + "'" + " class=\"oxy-input\"/>" + "</label>";
  }

  @Override
  public String getOptionsJson() {
    // No settings are exposed as JSON for this page; the form carries all values.
    return "{}";
  }

  @Override
  protected void setOption(String key, String value) {
    // Each mode key forces the other flag false. Boolean.valueOf accepts "true" in any letter case
    // and treats anything else as false, so "http.proxy.set" with "no" leaves both flags false,
    // which renders as direct.
    if ("http.proxy.set".equals(key)) {
      options.setBooleanProperty("http.proxy.set", Boolean.valueOf(value));
      options.setBooleanProperty("http.proxy.system", false);
    } else if ("http.proxy.system".equals(key)) {
      options.setBooleanProperty("http.proxy.set", false);
      options.setBooleanProperty("http.proxy.system", Boolean.valueOf(value));
    } else if (DIRECT_CONNECTION_OPTION.equals(key)) {
      options.setBooleanProperty("http.proxy.set", false);
      options.setBooleanProperty("http.proxy.system", false);
    }

    // A null value removes the key, but an empty string is stored as it is.
    if ("http.proxy.host".equals(key) || "http.proxy.direct".equals(key)
        || "http.proxy.user".equals(key) || "socks.host".equals(key)) {
      if (value == null) {
        options.remove(key);
      } else {
        options.setStringProperty(key, value);
      }
    }

    if ("http.proxy.password".equals(key)) {
      options.setPasswordProperty(key, value);
    }

    // A port left empty is removed; Integer.parseInt throws NumberFormatException for any other
    // non-numeric text.
    if ("socks.port".equals(key) || "http.proxy.port".equals(key)) {
      // Whitespace-only text counts as empty because of trim; "8080" is stored as the integer
      // 8080.
      if (value == null || value.trim().isEmpty()) {
        options.remove(key);
      } else {
        options.setIntegerProperty(key, Integer.parseInt(value));
      }
    }
  }

  @Override
  public String getPath() {
    return "connection";
  }
}
