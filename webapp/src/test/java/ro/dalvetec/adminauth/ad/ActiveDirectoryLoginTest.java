/*
 * Starts an in-memory LDAP directory on a free port and points the webapp at it through the ad.url
 * system property, which must be set before the webapp starts with the Active Directory Shiro
 * configuration. It then logs in with form posts and fetches the admin page with each login's
 * session cookie. The finally block clears the property and shuts the directory down even when an
 * assertion fails.
 */
package ro.dalvetec.adminauth.ad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import ro.dalvetec.servlet.TestWebapp;
import ro.dalvetec.signin.ActiveDirectory;

/**
 * The admin login against an Active Directory: the webapp with <code>shiro-ad.ini</code> and the
 * stand-in directory of <code>stubs/</code>.
 */
class ActiveDirectoryLoginTest {

  /**
   * The form body is not URL-encoded, so user names and passwords must be plain.
   */
  private static HttpResponse<String> login(TestWebapp app, String user, String password) throws Exception {
    return app.post("/admin-login", "username=" + user + "&password=" + password);
  }

  private static HttpResponse<String> adminPage(TestWebapp app, HttpResponse<String> login) throws Exception {
    // The page answers by the roles of the session that this login's JSESSIONID cookie names.
    return app.get("/app/admin.html", "Cookie", "JSESSIONID=" + TestWebapp.cookie(login, "JSESSIONID"));
  }

  @Test
  void directoryUserOfTheAdminGroupLogsIn() throws Exception {
    // Port 0 lets the directory pick a free port, read back with getListenPort.
    InMemoryDirectoryServer directory = ActiveDirectory.start(0);
    System.setProperty("ad.url", "ldap://localhost:" + directory.getListenPort());
    try (TestWebapp app = TestWebapp.start(Map.of(),
        context -> context.addParameter("webapp.shiro.ini", "/WEB-INF/shiro-ad.ini"))) {
      HttpResponse<String> alice = login(app, "alice", "alice-secret");
      assertEquals(200, alice.statusCode());
      assertTrue(adminPage(app, alice).body().contains("Placeholder for the admin page"));

      // In the directory, but not in the group that maps to the admin role.
      HttpResponse<String> bob = login(app, "bob", "bob-secret");
      assertEquals(200, bob.statusCode());
      // Authenticated but lacking the admin role: the login succeeds, the page is forbidden.
      assertEquals(403, adminPage(app, bob).statusCode());

      // A wrong password fails the login itself.
      assertEquals(401, login(app, "alice", "wrong").statusCode());
    } finally {
      System.clearProperty("ad.url");
      directory.shutDown(true);
    }
  }
}
