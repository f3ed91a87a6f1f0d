package ro.dalvetec.ecss.extensions.api.webapp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import ro.dalvetec.exml.plugin.workspace.security.CspDirective;

/**
 * Stand-in for the editor engine's collector of the Content-Security-Policy additions of the plugins
 * (the engine is not part of this code): it asks every {@link CspConfigurationProvider} service that
 * the context class loader sees, and keeps their answers until the next refresh.
 */
public class CspConfigurationProviderCollector {

  /**
   * The collected configurations, one per provider.
   */
  private volatile List<Map<CspDirective, List<String>>> collected;

  /**
   * Collects the configurations of the providers.
   */
  public CspConfigurationProviderCollector() {
    refreshCspConfigurations();
  }

  /**
   * Asks the providers again.
   */
  public void refreshCspConfigurations() {
    List<Map<CspDirective, List<String>>> configurations = new ArrayList<>();
    for (CspConfigurationProvider provider : ServiceLoader.load(CspConfigurationProvider.class)) {
      configurations.add(provider.getCspConfiguration());
    }
    collected = configurations;
  }

  /**
   * @return The configurations collected at the last refresh, never <code>null</code>.
   */
  public List<Map<CspDirective, List<String>>> getCollectedCspConfigurations() {
    return collected;
  }

  /**
   * Forgets the collected configurations.
   */
  public void cleanup() {
    collected = new ArrayList<>();
  }
}
