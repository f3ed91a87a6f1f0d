package ro.dalvetec.ecss.extensions.api.webapp.plugin;

import java.util.Map;

import javax.servlet.ServletException;

import ro.dalvetec.exml.options.Options;

/**
 * Stand-in for the editor engine's admin options page of a plugin (the engine is not part of this
 * code): a form shown under its path, whose submitted values go to {@link #setOption(String, String)}.
 * Its defaults are those of the global {@link Options}.
 */
public abstract class PluginConfigExtension {

  /**
   * Prepares the page; called once, before it is shown.
   *
   * @throws ServletException When the page cannot be prepared.
   */
  public void init() throws ServletException {
  }

  /**
   * @param defaults The default value of each option, <code>null</code> for none.
   */
  protected void setDefaultOptions(Map<String, String> defaults) {
    defaults.forEach(Options.getInstance()::setDefaultStringProperty);
  }

  /**
   * Saves a submitted value.
   *
   * @param key The option key.
   * @param value The value.
   */
  protected abstract void setOption(String key, String value);

  /**
   * @return The page's HTML form.
   */
  public abstract String getOptionsForm();

  /**
   * @return The page's options as JSON.
   */
  public abstract String getOptionsJson();

  /**
   * @return The page's path.
   */
  public abstract String getPath();
}
