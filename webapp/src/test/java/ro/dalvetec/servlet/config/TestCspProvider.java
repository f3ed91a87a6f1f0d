package ro.dalvetec.servlet.config;

import java.util.List;
import java.util.Map;

import ro.dalvetec.ecss.extensions.api.webapp.CspConfigurationProvider;
import ro.dalvetec.exml.plugin.workspace.security.CspDirective;

/**
 * A plugin's CSP addition, declared as a service for the tests.
 */
public class TestCspProvider implements CspConfigurationProvider {

  @Override
  public Map<CspDirective, List<String>> getCspConfiguration() {
    return Map.of(CspDirective.IMG_SRC, List.of("https://img.plugin.example"));
  }
}
