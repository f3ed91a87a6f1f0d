package ro.dalvetec.servlet.admin;

import ro.dalvetec.ecss.extensions.api.webapp.plugin.PluginConfigExtension;
import ro.dalvetec.exml.options.Options;

/**
 * An admin settings page whose options are the global {@link Options}, the store that the filters
 * read: a value is kept as text under its key, booleans as "true" or "false". The defaults that
 * the page registers in its <code>init</code> are the options' defaults, read until a value is
 * saved.
 */
public abstract class GlobalSettingsPage extends PluginConfigExtension {

  /**
   * @param key The option key.
   * @param defaultValue The value when the option has neither a value nor a default.
   * @return The option's value.
   */
  protected String getOption(String key, String defaultValue) {
    String value = Options.getInstance().getStringProperty(key);
    return value != null ? value : defaultValue;
  }

  /**
   * Stores a submitted value as the option's text.
   *
   * @param key The option key.
   * @param value The value.
   */
  @Override
  protected void setOption(String key, String value) {
    Options.getInstance().setStringProperty(key, value);
  }
}
