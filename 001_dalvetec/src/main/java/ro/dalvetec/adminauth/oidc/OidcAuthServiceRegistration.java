package ro.dalvetec.adminauth.oidc;

import java.util.Collection;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.util.WebUtils;

/**
 * Registers the OIDC login service at the start, once Shiro's environment is up (it is declared
 * after Shiro's listener in <code>web.xml</code>): when <code>shiro.ini</code> configures an
 * {@link OidcAuthAdminRealm}, its OIDC API and web author URL make an {@link OidcAuthService} served
 * under {@link #SERVICE_PATH}, an admin path that the filters let through unauthenticated.
 */
public class OidcAuthServiceRegistration implements ServletContextListener {

  /**
   * The path of the OIDC login service in the webapp.
   */
  public static final String SERVICE_PATH = "/admin-anon/oidc";

  @Override
  public void contextInitialized(ServletContextEvent event) {
    ServletContext context = event.getServletContext();
    Collection<Realm> realms =
        ((RealmSecurityManager) WebUtils.getRequiredWebEnvironment(context).getSecurityManager()).getRealms();
    if (realms != null) {
      for (Realm realm : realms) {
        if (realm instanceof OidcAuthAdminRealm) {
          OidcAuthAdminRealm oidcRealm = (OidcAuthAdminRealm) realm;
          context.addServlet(OidcAuthService.class.getSimpleName(),
              new OidcAuthService(oidcRealm.getOidcApi(), oidcRealm.getWebAuthorUrl() + SERVICE_PATH))
              .addMapping(SERVICE_PATH + "/*");
        }
      }
    }
  }
}
