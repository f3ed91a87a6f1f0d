/*
 * Drives the admin login and the first-admin setup end to end. A TestWebapp is started once for
 * the class with two admin users: one with a plain password and one with a salted SHA-256 hash in
 * Shiro1 crypt format. Before each test the application options are reset to an empty map, so a
 * test that switches cookie options does not affect the others. Helpers post the login form, with
 * or without a JSESSIONID cookie, and fetch pages under a session. The first-admin test starts its
 * own webapp with no users and a setup password taken from a system property, which it clears
 * afterwards.
 */
package ro.dalvetec.adminauth.userpassword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.shiro.crypto.hash.SimpleHash;
import org.apache.shiro.crypto.hash.format.Shiro1CryptFormat;
import org.apache.shiro.lang.util.ByteSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ro.dalvetec.servlet.TestWebapp;

/**
 * The admin login and the first-admin setup, through the real web.xml and shiro.ini.
 */
class AdminLoginTest {

  /**
   * Text the tests look for in a body to tell that the admin page was served rather than the login
   * form.
   */
  private static final String ADMIN_PAGE = "Placeholder for the admin page";
  /**
   * Fragment of the login form's action attribute; when a body contains it, the request was
   * answered with the login page.
   */
  private static final String LOGIN_PAGE = "action=\"../admin-login\"";

  /**
   * Shared by every test in the class; started in start and closed in stop.
   */
  private static TestWebapp app;

  @BeforeAll
  static void start() throws Exception {
    // Builds the stored form of the hashed user's password: SHA-256 of the password with the salt,
    // written in Shiro1 crypt format. Login must therefore parse and verify this hash instead of
    // comparing plain text.
    String hashed = new Shiro1CryptFormat().format(
        new SimpleHash("SHA-256", "hashed-secret".toCharArray(), ByteSource.Util.bytes("salt")));
    // Lines of the users file: both users get the admin role, and the wildcard grants that role
    // every permission.
    app = TestWebapp.start(Map.of(), TestWebapp.users("user.plain = plain-secret, admin",
        "user.hashed = " + hashed + ", admin", "role.admin = *"));
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  @BeforeEach
  void defaultOptions() throws Exception {
    // Clears options that an earlier test set, such as the cookie attribute switches.
    app.setOptions(Map.of());
  }

  /**
   * Adds the session cookie only when one is given. A null cookie posts with no Cookie header, so
   * the server starts a new session.
   */
  private static HttpResponse<String> post(TestWebapp webapp, String path, String form, String cookie)
      throws Exception {
    return cookie == null ? webapp.post(path, form) : webapp.post(path, form, "Cookie", "JSESSIONID=" + cookie);
  }

  private static HttpResponse<String> login(String user, String password, String cookie) throws Exception {
    // The values are joined without URL encoding, so callers must pass only characters that are
    // safe in a form body, as every call here does.
    return post(app, "/admin-login", "username=" + user + "&password=" + password, cookie);
  }

  /**
   * Fails the calling test if the plain user cannot log in. Otherwise it returns the session id
   * set by the login response, which then serves as an authenticated cookie.
   */
  private static String loggedInCookie() throws Exception {
    HttpResponse<String> login = login("plain", "plain-secret", null);
    assertEquals(200, login.statusCode());
    return TestWebapp.cookie(login, "JSESSIONID");
  }

  private static String get(String path, String cookie) throws Exception {
    // Returns only the body. Callers tell the pages apart by looking for ADMIN_PAGE or LOGIN_PAGE
    // in it.
    return app.get(path, "Cookie", "JSESSIONID=" + cookie).body();
  }

  @Test
  void firstAdminSetup() throws Exception {
    // The setup password is read from this system property. The finally block clears it so that
    // later tests run outside setup mode.
    System.setProperty(UserPasswordAdminConfigServlet.SYSTEM_PROPERTY_ADMIN_SETUP_PASSWORD, "setup-secret");
    // A separate webapp with no users file, so the application starts in first-admin setup mode.
    try (TestWebapp fresh = TestWebapp.start(Map.of())) {
      // While no admin exists, the admin page shows the setup form and other app pages redirect to
      // it.
      assertTrue(fresh.get("/app/admin.html").body().contains("name=\"setupPassword\""));
      HttpResponse<String> other = fresh.get("/app/oxygen.html");
      assertEquals(302, other.statusCode());
      assertEquals("admin.html", other.headers().firstValue("Location").orElseThrow());

      String path = "/admin-anon/configure-admin-user";
      // A wrong setup password is refused with 401 and creates no user. The correct password
      // creates the user and answers 200.
      assertEquals(401, post(fresh, path, "setupPassword=wrong&username=boss&password=pw", null).statusCode());
      HttpResponse<String> setup = post(fresh, path, "setupPassword=setup-secret&username=boss&password=pw", null);
      assertEquals(200, setup.statusCode());
      // The new user is written to users.properties in the data directory as a Shiro1 SHA-256 hash
      // line.
      String users = Files.readString(fresh.dataDir().resolve("users.properties"));
      assertTrue(users.contains("user.boss=$shiro1$SHA-256$"));
      // A stretched hash: many iterations, which the login reads from the stored line.
      assertTrue(Integer.parseInt(users.split("user.boss=\\$shiro1\\$SHA-256\\$")[1].split("\\$")[0]) > 1, users);
      // The stored hash is accepted by the normal login endpoint.
      assertEquals(200, post(fresh, "/admin-login", "username=boss&password=pw", null).statusCode());
      // The setup response sets a session cookie that is already logged in as the new admin, so
      // that session reaches the admin page without a separate login.
      String cookie = TestWebapp.cookie(setup, "JSESSIONID");
      assertTrue(fresh.get("/app/admin.html", "Cookie", "JSESSIONID=" + cookie).body().contains(ADMIN_PAGE));

      // Once an admin exists, the setup endpoint answers 404 even with the right setup password,
      // and other pages are no longer redirected.
      assertEquals(404, post(fresh, path, "setupPassword=setup-secret&username=x&password=y", null).statusCode());
      assertEquals(200, fresh.get("/app/oxygen.html").statusCode());
    } finally {
      System.clearProperty(UserPasswordAdminConfigServlet.SYSTEM_PROPERTY_ADMIN_SETUP_PASSWORD);
    }
  }

  @Test
  void loginWithDelayAfterFailureAndAtMostTenConcurrentAttempts() throws Exception {
    // Anonymous state: the admin page shows the login form and the settings endpoint answers 401.
    HttpResponse<String> page = app.get("/app/admin.html");
    assertEquals(200, page.statusCode());
    assertTrue(page.body().contains(LOGIN_PAGE));
    assertEquals(401, app.get("/admin/settings").statusCode());

    // A single wrong password answers 401, and this failure is what makes the following attempts
    // wait.
    assertEquals(401, login("plain", "wrong", null).statusCode());
    // Each attempt now waits 3 s, holding one of the 10 places: the 11th is refused.
    ExecutorService executor = Executors.newFixedThreadPool(11);
    List<Future<HttpResponse<String>>> attempts = new ArrayList<>();
    // Timing starts before the submissions, so the check below shows that the attempts waited the
    // full delay.
    long start = System.nanoTime();
    for (int i = 0; i < 11; i++) {
      // Eleven correct logins are submitted at once, one per thread, so all of them can be in
      // flight together.
      attempts.add(executor.submit(() -> login("plain", "plain-secret", null)));
    }
    List<Integer> statuses = new ArrayList<>();
    for (Future<HttpResponse<String>> attempt : attempts) {
      // Waits for each attempt in submission order. get rethrows any exception raised by the
      // login.
      statuses.add(attempt.get().statusCode());
    }
    executor.shutdown();
    assertTrue(System.nanoTime() - start >= 3_000_000_000L);
    // Sorting makes the check independent of which attempt was refused: the sorted list must be
    // ten 200s followed by one 429.
    statuses.sort(null);
    assertEquals(List.of(200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 429), statuses);

    // After the wave, a normal login still succeeds. That session gets past authentication on
    // /admin/settings, and the endpoint answers 404 instead of 401.
    String cookie = loggedInCookie();
    assertTrue(get("/app/admin.html", cookie).contains(ADMIN_PAGE));
    assertEquals(404, app.get("/admin/settings", "Cookie", "JSESSIONID=" + cookie).statusCode());
  }

  @Test
  void hashedPasswordLogsIn() throws Exception {
    // The login must accept the password of the user whose stored value is the Shiro1-formatted
    // hash built in start.
    assertEquals(200, login("hashed", "hashed-secret", null).statusCode());
  }

  @Test
  void sessionRotationAtLogin() throws Exception {
    // An app page hands out an anonymous session id before any login.
    String before = TestWebapp.cookie(app.get("/app/oxygen.html"), "JSESSIONID");
    // Logging in while sending the anonymous id must produce a different session id, so a session
    // id known before login does not stay valid after it.
    HttpResponse<String> login = login("plain", "plain-secret", before);
    assertEquals(200, login.statusCode());
    String after = TestWebapp.cookie(login, "JSESSIONID");
    assertNotEquals(before, after);

    // The pre-login id is now refused with 400 and a session-invalidated body, rather than being
    // given a new anonymous session.
    HttpResponse<String> old = app.get("/app/oxygen.css", "Cookie", "JSESSIONID=" + before);
    assertEquals(400, old.statusCode());
    assertTrue(old.body().contains("session-invalidated"));
    assertTrue(get("/app/admin.html", after).contains(ADMIN_PAGE));
  }

  @Test
  void sessionCookie() throws Exception {
    // By default the session cookie has SameSite=lax and no Secure attribute.
    String plain = app.get("/app/oxygen.html").headers().firstValue("Set-Cookie").orElseThrow();
    assertFalse(plain.contains("Secure"));
    assertTrue(plain.contains("SameSite=lax"), plain);
    // The secure-cookie option adds Secure, and forcing SameSite=none also brings Secure with it.
    app.setOptions(Map.of("use_secure_cookie_attribute", "true"));
    assertTrue(app.get("/app/oxygen.html").headers().firstValue("Set-Cookie").orElseThrow().contains("Secure"));
    app.setOptions(Map.of("force.cookies.samesite.none", "true"));
    String none = app.get("/app/oxygen.html").headers().firstValue("Set-Cookie").orElseThrow();
    assertTrue(none.contains("Secure") && none.contains("SameSite=none"), none);

    // A route after '.' or ':' is not part of the session id.
    String cookie = loggedInCookie();
    // Both suffix forms resolve to the same logged-in session.
    assertTrue(get("/app/admin.html", cookie + ".node1").contains(ADMIN_PAGE));
    assertTrue(get("/app/admin.html", cookie + ":node1").contains(ADMIN_PAGE));
  }

  @Test
  void logout() throws Exception {
    String cookie = loggedInCookie();
    // Logout answers with a redirect. After it, the same cookie is shown the login form again.
    assertEquals(302, app.get("/logout", "Cookie", "JSESSIONID=" + cookie).statusCode());
    assertTrue(get("/app/admin.html", cookie).contains(LOGIN_PAGE));
  }
}
