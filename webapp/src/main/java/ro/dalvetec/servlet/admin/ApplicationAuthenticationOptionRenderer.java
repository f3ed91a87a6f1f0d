package ro.dalvetec.servlet.admin;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ro.dalvetec.basic.xml.BasicXmlUtil;
import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationProvider;
import ro.dalvetec.exml.workspace.api.PluginResourceBundle;

/**
 * Render HTML Option tags for the Application authentication section
 * 
 */
class ApplicationAuthenticationOptionRenderer {

  /**
   *  The authentication provider name that was saved in the options on a previous
   *  configuration of the section.
   */
  private String currentAuthProviderFromOptions;

  /**
   *  The resource bundle.
   */
  private PluginResourceBundle rb;

  /**
   * The form.
   */
  private StringBuilder form;

  /**
   *  The list of all available application authentication providers.
   */
  private List<ApplicationAuthenticationProvider> providers;

  /**
   * Class representing an HTML Option tag
   * 
   */
  private class Option {
    
    /**
     * Option name
     */
    private String name;

    /**
     *  Option value
     */
    private String value;
    
    /**
     * True if option is selected
     */
    private boolean isSelected;

    /**
     * True if option is disabled
     */
    private boolean isDisabled;
    
    /**
     * Constructor for the Option class
     * 
     * @param name Option tag name
     * @param value Option tag value
     * @param isSelected True if is selected
     * @param isDisabled True if is disabled
     */
    Option(String name, String value, boolean isSelected, boolean isDisabled) {
      this.name = name;
      this.value = value;
      this.isSelected = isSelected;
      this.isDisabled = isDisabled;
    }
  }
  
  /**
   * Collects the provider options, plus any unknown saved provider, so they can be sorted together
   * before output. "Disabled" is never added here, so it stays first. Options accumulate across
   * calls, so an instance renders a single select.
   */
  private List<Option> options = new ArrayList<>();
  
  /**
   * Select name
   */
  public static final String SELECT_NAME = "app-auth";
  
  /**
   * Constructor for the ApplicationAuthenticationOptionRenderer
   * 
   * @param currentOption Option where the value is saved
   * @param rb Resource bundle
   * @param form Current form
   * @param providers Providers available
   */
  ApplicationAuthenticationOptionRenderer(String currentOption, PluginResourceBundle rb, StringBuilder form, List<ApplicationAuthenticationProvider> providers) {
    this.currentAuthProviderFromOptions = currentOption;
    this.rb = rb;
    this.form = form;
    this.providers = providers;
  }
  
  /*
   * Add an "Application authentication" section in the options page.
   * There are the following cases:
   * - there are no providers available
   *    - and the current option is null => only one option appears ("No authentication providers available")
   *    - and the current option is unknown to the app => the "Disabled" option and an option for the
   *                                           current authentication provider appear, the latter selected and disabled
   * - there are authentication providers available
   *    - and the current option is null => normal rendering, "Disabled" selected
   *    - and the current option is known => normal rendering, the respective authentication provider selected
   *    - and the current option is unknown => option for the current authentication provider added to the select,
   *                                           selected and disabled
   */
  void render() {
    form.append("<label class=\"application-authentication\">" + BasicXmlUtil.escape(rb.getMessage("Application_authentication")));
    form.append("  <select name=\"").append(SELECT_NAME).append("\"  class=\"oxy-combo\"");
    
    // The select is disabled only when there are no providers and no unknown saved name. A saved
    // name with no providers takes the else branch, so the admin still sees it next to "Disabled".
    if(thereAreNoProvidersAvailable() && !isAuthProviderFromOptionsUnknown()) {
      form.append(" disabled>");
      addNoProvidersOption();
    } else {
      form.append(">");
      // Rendered directly, before sorting, so "Disabled" is always the first option and never
      // sorted among the provider names.
      renderDisabledAuthenticationOption();
      addApplicationAuthenticationProvidersOptions();
      // Added before sorting, so the saved but unknown provider appears among the others in name
      // order.
      if(isAuthProviderFromOptionsUnknown()) {
        addUnknownProviderAlreadySavedOption();
      }
      renderProviderOptions();
    }
    
    form.append("  </select>");
    form.append("</label>");
  }

  /**
   * Add option for saved selected authentication provider if it is unknown to the application
   */
  private void addUnknownProviderAlreadySavedOption() {
    // Selected and disabled: it shows what is stored, but it cannot be chosen again once the admin
    // picks something else.
    Option option = new Option(currentAuthProviderFromOptions, currentAuthProviderFromOptions, true, true);
    options.add(option);
  }

  /**
   * @return True if the "Disabled" authentication option is selected
   */
  private boolean isDisabledAuthenticationOptionSelected() {
    // A null saved name means no provider is configured.
    return currentAuthProviderFromOptions == null;
  }

  /**
   * @return True if there are no authentication providers available
   */
  private boolean thereAreNoProvidersAvailable() {
    return providers.isEmpty();
  }

  /**
   * @return True if there is an authentication provider saved in the options that is unknown to the application
   */
  private boolean isAuthProviderFromOptionsUnknown() {
    // Without this check, "no saved provider" would count as unknown and add a null option.
    if(currentAuthProviderFromOptions == null) {
      return false;
    }
    return !isAuthProviderFromOptionsAvailable();
  }

  /**
   * @return True if the authentication provider saved in the options is known to the application
   */
  private boolean isAuthProviderFromOptionsAvailable() {
    boolean authProviderFromOptionsIsAvailable = false;
    for (ApplicationAuthenticationProvider provider : providers) {
      if(provider.getName().equals(currentAuthProviderFromOptions)) {
        authProviderFromOptionsIsAvailable = true;
        break;
      }
    }
    return authProviderFromOptionsIsAvailable;
  }

  /**
   * Add the application authentication options by going through the list of providers
   */
  private void addApplicationAuthenticationProvidersOptions() {
    for (ApplicationAuthenticationProvider provider : providers) {
      String providerName = provider.getName();
      // Names are matched exactly and case-sensitively, so at most the providers named like the
      // saved value are selected.
      Option option = new Option(providerName, providerName, isAuthenticationEnabledForProvider(providerName), false);
      options.add(option);
    }
  }

  /**
   * @param providerName The authentication provider name
   * @return True if the provider is the one saved in the options
   */
  private boolean isAuthenticationEnabledForProvider(String providerName) {
    return providerName.equals(currentAuthProviderFromOptions);
  }

  /**
   * Add the "No authentication providers available" option
   */
  private void addNoProvidersOption() {
    form.append("<option value=\"\">");
    form.append(rb.getMessage("No_authentication_provider"));
    form.append("</option>");
  }

  /**
   * Render the "Disabled" option
   */
  private void renderDisabledAuthenticationOption() {
    boolean isSelected = isDisabledAuthenticationOptionSelected();
    // The empty value is the blank name that
    // ApplicationAuthenticationProviderManager.setAuthProvider treats as removing the option.
    Option option = new Option(rb.getMessage("Disabled"), "", isSelected, false);
    renderOption(option);
  }

  /**
   *  Render the list of authentication options but sort them by name
   */
  private void renderProviderOptions() {
    Collator collator = Collator.getInstance();
    // Uses the default-locale Collator, so the order follows the server locale. Collections.sort
    // is stable, so equal names keep their provider order.
    Collections.sort(options, (option1, option2) -> collator.compare(option1.name, option2.name));

    for (Option option : options) {
      renderOption(option);
    }
  }

  /**
   * Render an option
   * 
   * @param option The option to be rendered
   */
  private void renderOption(Option option) {
    // Both value and label are escaped, because provider names come from the providers and from
    // saved options.
    form.append("<option value=\"").append(BasicXmlUtil.escape(option.value)).append("\"");
    if(option.isSelected) {
      form.append(" selected ");
    }
    if(option.isDisabled) {
      form.append("disabled");
    }
    form.append(">");
    form.append(BasicXmlUtil.escape(option.name) + "</option>");
  }
}
