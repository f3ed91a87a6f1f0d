/*
 * Tests the application login gate through the real web.xml and shiro.ini, using the header login
 * provider. The test servlet prints the signed-in application user, and on one path first signs a
 * Shiro admin in. The provider is chosen per test through
 * ApplicationAuthenticationProviderManager, and the options reset before each test clears it
 * again, so the gate is off unless a test turns it on. Each check is a status or a 307 redirect,
 * with the session carried by JSESSIONID cookies read from earlier responses.
 */
package ro.dalvetec.servlet.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.startup.Tomcat;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ro.dalvetec.ecss.webapp.auth.HeaderAuthenticationProvider;
import ro.dalvetec.servlet.TestWebapp;
import ro.dalvetec.servlet.admin.ApplicationAuthenticationProviderManager;
import ro.dalvetec.servlet.util.ApplicationUserUtils;

/**
 * The application login gate through the real web.xml, with the header login provider.
 */
class ApplicationAuthenticationFilterTest {

  private static TestWebapp app;

  /**
   * Shows the signed-in user; "/test/admin" first signs a Shiro admin in.
   */
  @SuppressWarnings("serial")
  static class UserServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      if ("/admin".equals(req.getPathInfo())) {
        // Opens a Shiro admin session, whose cookie later tests reuse to reach admin-only paths.
        SecurityUtils.getSubject().login(new UsernamePasswordToken("admin", "secret"));
      }
      String sessionId = req.getSession().getId();
      // String.valueOf turns a missing user into "null".
      resp.getWriter().write(String.valueOf(ApplicationUserUtils.getAuthenticatedUserName(sessionId)));
    }
  }

  @BeforeAll
  static void start() throws Exception {
    // The test servlet also answers under the plugin dispatcher, so gated plugin paths have
    // something behind them.
    app = TestWebapp.start(Map.of(), TestWebapp.users("user.admin = secret, admin").andThen(context -> {
      Tomcat.addServlet(context, "user", new UserServlet());
      context.addServletMappingDecoded("/test/*", "user");
      context.addServletMappingDecoded("/plugins-dispatcher/*", "user");
    }));
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  @BeforeEach
  void gateOff() throws IOException {
    // Only the header name is set. The provider set by any earlier test is gone, so the gate
    // starts off.
    app.setOptions(Map.of(HeaderAuthenticationProvider.HEADER_OPTION, "X-User"));
  }

  private static HttpResponse<String> get(String path, String cookie, String... headers) throws Exception {
    List<String> all = new ArrayList<>(List.of(headers));
    // The session cookie is added after the caller's headers.
    all.addAll(List.of("Cookie", "JSESSIONID=" + cookie));
    return app.get(path, all.toArray(new String[0]));
  }

  private static void assertRedirect(String location, HttpResponse<String> response) {
    assertEquals(307, response.statusCode());
    assertEquals(location, response.headers().firstValue("Location").orElseThrow());
    // The redirect must also forbid caching.
    assertEquals("no-cache", response.headers().firstValue("Pragma").orElseThrow());
  }

  @Test
  void gateOffLetsAllPass() throws Exception {
    assertEquals(200, app.get("/app/oxygen.html").statusCode());
    assertEquals(200, app.get("/test/x").statusCode());
    // With the gate off, the login page sends the user straight on to the editor.
    assertRedirect("oxygen.html", app.get("/app/authenticate.html"));
  }

  @Test
  void gateOnSendsToTheLoginPage() throws Exception {
    // Choosing the provider also writes it to options.properties in the data dir.
    ApplicationAuthenticationProviderManager.setAuthProvider("header");
    // Kept in the options file.
    assertTrue(Files.readString(app.dataDir().resolve("options.properties"))
        .contains("application.authentication=header"));
    // Only the configured header signs in; any other header leaves the user out.
    HttpResponse<String> page = app.get("/app/oxygen.html", "X-Other", "alice");
    assertRedirect("authenticate.html", page);
    String cookie = TestWebapp.cookie(page, "JSESSIONID");
    assertEquals(200, get("/app/authenticate.html", cookie).statusCode());
    // Unsigned, the session may still load the login page, but other paths get 403.
    assertEquals(403, get("/test/x", cookie).statusCode());
  }

  @Test
  void gateOnSignsInFromTheHeaderAndReturnsToTheSavedPage() throws Exception {
    ApplicationAuthenticationProviderManager.setAuthProvider("header");
    HttpResponse<String> page = app.get("/app/template-chooser.html?url=a%20b");
    assertRedirect("authenticate.html", page);
    String cookie = TestWebapp.cookie(page, "JSESSIONID");
    // The header signs the session in on any gated page, and the login page then returns to the
    // page first asked for, query included.
    assertEquals(200, get("/app/oxygen.html", cookie, "X-User", "alice").statusCode());
    assertRedirect("template-chooser.html?url=a%20b", get("/app/authenticate.html", cookie));

    // The header name matches regardless of case. A session with no saved page is sent to the
    // editor with fileServerName=header.
    String other = TestWebapp.cookie(app.get("/app/oxygen.html", "x-user", "bob"), "JSESSIONID");
    assertRedirect("oxygen.html?fileServerName=header", get("/app/authenticate.html", other));
  }

  @Test
  void whoIsLoggedIn() throws Exception {
    HttpResponse<String> page = app.get("/app/oxygen.html", "X-User", "alice");
    String cookie = TestWebapp.cookie(page, "JSESSIONID");
    // With the gate off, the header is not read and no user is set.
    assertEquals("null", get("/test/x", cookie).body());
    ApplicationAuthenticationProviderManager.setAuthProvider("header");
    assertEquals(200, get("/app/oxygen.html", cookie, "X-User", "alice").statusCode());
    assertEquals("alice", get("/test/x", cookie).body());
    ApplicationAuthenticationProviderManager.setAuthProvider("");
    // Clearing the provider clears the user reported for the same session.
    assertEquals("null", get("/test/x", cookie).body());
  }

  @Test
  void allowListWhenNotSignedIn() throws Exception {
    String admin = TestWebapp.cookie(app.get("/test/admin"), "JSESSIONID");
    ApplicationAuthenticationProviderManager.setAuthProvider("header");
    // Paths open without signing in: the login page, anonymous admin pages, styles, fonts, the
    // public REST status and plugin paths that handle their own login.
    for (String path : new String[] {"/app/authenticate.html", "/admin-anon/x", "/app/main.css",
        "/app/fonts/f.woff", "/rest-public/status/overview", "/plugins-dispatcher/own-auth/x"}) {
      assertNotEquals(403, app.get(path).statusCode(), path);
    }
    for (String path : new String[] {"/app/other.html", "/test/x", "/rest/v27.1.0/about",
        "/plugins-dispatcher/other/x"}) {
      assertEquals(403, app.get(path).statusCode(), path);
    }
    // The admin list, for a Shiro admin.
    assertEquals(200, get("/plugins-dispatcher/other/x", admin).statusCode());
    assertEquals(404, get("/rest/v27.1.0/about", admin).statusCode());
    assertEquals(403, get("/test/x", admin).statusCode());
  }

  @Test
  void providerCallbackAndIconPaths() throws Exception {
    ApplicationAuthenticationProviderManager.setAuthProvider("header");
    // Both resolve against app/authenticate.html; the callback matches with its sub-paths.
    assertEquals(200, app.get("/plugins-dispatcher/header-auth/callback").statusCode());
    assertEquals(200, app.get("/plugins-dispatcher/header-auth/callback/x?code=1").statusCode());
    assertEquals(403, app.get("/plugins-dispatcher/header-auth/callbackx").statusCode());
    assertEquals(404, app.get("/plugin-resources/header-auth/icon.svg").statusCode());
    assertEquals(403, app.get("/plugin-resources/header-auth/icon.svg/x").statusCode());
    assertEquals(403, app.get("/plugin-resources/header-auth/other.svg").statusCode());
  }
}
