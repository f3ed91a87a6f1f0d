package ro.dalvetec.ecss.webapp.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Stand-in for the editor engine's application login manager (the engine is not part of this
 * code): the login providers that the context class loader sees as services when it is made, and
 * the store of the signed-in users.
 */
public class ApplicationAuthenticationManager {

  private final List<ApplicationAuthenticationProvider> providers;

  private final ApplicationUserStore userStore = new ApplicationUserStore();

  /**
   * Finds the login providers.
   */
  public ApplicationAuthenticationManager() {
    List<ApplicationAuthenticationProvider> found = new ArrayList<>();
    ServiceLoader.load(ApplicationAuthenticationProvider.class).forEach(found::add);
    providers = Collections.unmodifiableList(found);
  }

  /**
   * @return The login providers.
   */
  public List<ApplicationAuthenticationProvider> getApplicationAuthenticationProviders() {
    return providers;
  }

  /**
   * @return The store of the signed-in users.
   */
  public ApplicationUserStore getApplicationUserStore() {
    return userStore;
  }
}
