package ro.dalvetec.servlet.config;

import ro.dalvetec.ecss.extensions.api.webapp.plugin.WebappServletPluginExtension;

/**
 * A plugin servlet that authorizes its requests itself, declared as a service for the tests.
 */
public class OwnAuthPluginServlet implements WebappServletPluginExtension {

  @Override
  public String getPath() {
    return "/own-auth/";
  }

  @Override
  public boolean requiresAuthorization() {
    return true;
  }
}
