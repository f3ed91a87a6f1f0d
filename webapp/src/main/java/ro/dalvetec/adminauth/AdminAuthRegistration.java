package ro.dalvetec.adminauth;

import java.util.Collection;
import java.util.Collections;

import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.util.WebUtils;

import ro.dalvetec.adminauth.oidc.OidcAuthAdminRealm;
import ro.dalvetec.adminauth.oidc.OidcAuthService;
import ro.dalvetec.adminauth.userpassword.UserPasswordAdminNotConfigFilter;
import ro.dalvetec.adminauth.userpassword.UserPasswordAdminRealm;

/**
 * Registers, at the start, the parts of the admin login that belong to the realms that the Shiro
 * configuration names (so it is declared after Shiro's listener in <code>web.xml</code>):
 * <ul>
 * <li>with the users realm, the {@link UserPasswordAdminNotConfigFilter}, before the filters of
 * <code>web.xml</code>: it sets the request encoding before anything reads parameters and, while no
 * admin user exists, serves the first-admin setup page instead of the pages;</li>
 * <li>with the OIDC realm, an {@link OidcAuthService} made from the realm's OIDC API and web author
 * URL, under {@link #OIDC_SERVICE_PATH}, an admin path that the filters let through
 * unauthenticated.</li>
 * </ul>
 */
public class AdminAuthRegistration implements ServletContextListener {

  /**
   * The path of the OIDC login service in the webapp.
   */
  public static final String OIDC_SERVICE_PATH = "/admin-anon/oidc";

  @Override
  public void contextInitialized(ServletContextEvent event) {
    ServletContext context = event.getServletContext();
    Collection<Realm> realms =
        ((RealmSecurityManager) WebUtils.getRequiredWebEnvironment(context).getSecurityManager()).getRealms();
    for (Realm realm : realms != null ? realms : Collections.<Realm>emptyList()) {
      if (realm instanceof UserPasswordAdminRealm) {
        FilterRegistration.Dynamic filter = context.addFilter(UserPasswordAdminNotConfigFilter.class.getSimpleName(),
            UserPasswordAdminNotConfigFilter.class);
        filter.setAsyncSupported(true);
        filter.addMappingForUrlPatterns(null, false, "/*");
      } else if (realm instanceof OidcAuthAdminRealm) {
        OidcAuthAdminRealm oidcRealm = (OidcAuthAdminRealm) realm;
        context.addServlet(OidcAuthService.class.getSimpleName(),
            new OidcAuthService(oidcRealm.getOidcApi(), oidcRealm.getWebAuthorUrl() + OIDC_SERVICE_PATH))
            .addMapping(OIDC_SERVICE_PATH + "/*");
      }
    }
  }
}
