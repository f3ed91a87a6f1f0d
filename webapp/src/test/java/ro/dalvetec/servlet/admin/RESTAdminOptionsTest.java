/*
 * Drives the admin options pages (settings, dita, connection) over HTTP against one shared test
 * webapp, signed in once as a Shiro admin. Every request carries the session cookie taken at
 * login, and saved options are wiped before each test, so every test starts from the defaults.
 * Saves are form posts that answer 204 or 400, and their effect is read back by fetching the
 * page's form HTML or, for CSP, the header on the editor page. The assertions match exact
 * fragments of the rendered markup, so they depend on its quoting and spacing.
 */
package ro.dalvetec.servlet.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ro.dalvetec.servlet.TestWebapp;

/**
 * The admin settings pages through the real web.xml and shiro.ini, signed in as admin.
 */
class RESTAdminOptionsTest {

  /**
   * Started once for the whole class and closed after the last test.
   */
  private static TestWebapp app;
  /**
   * Holds "JSESSIONID=<id>" from the admin login, sent on every admin request.
   */
  private static String cookie;

  @BeforeAll
  static void start() throws Exception {
    app = TestWebapp.start(Map.of(), TestWebapp.users("user.admin = secret, admin"));
    HttpResponse<String> login = app.post("/admin-login", "username=admin&password=secret");
    assertEquals(200, login.statusCode());
    cookie = "JSESSIONID=" + TestWebapp.cookie(login, "JSESSIONID");
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  @BeforeEach
  void noSavedOptions() throws Exception {
    // Wipes whatever an earlier test saved, so the form and header checks see the defaults.
    app.setOptions(Map.of());
  }

  private static String form(String page) throws Exception {
    // A failed fetch fails the test, with the body as its message.
    HttpResponse<String> response = app.get("/admin/options/" + page + "/form", "Cookie", cookie);
    assertEquals(200, response.statusCode(), response.body());
    return response.body();
  }

  /**
   * Takes alternating keys and values; only the values are URL-encoded. For example save("p", "a",
   * "1", "b", "x y") posts "a=1&b=x+y". An odd number of arguments would index past the end.
   */
  private static HttpResponse<String> save(String page, String... keysAndValues) throws Exception {
    StringBuilder body = new StringBuilder();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
          .append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
    }
    return app.post("/admin/options/" + page, body.toString(), "Cookie", cookie);
  }

  private static Optional<String> csp() throws Exception {
    // Sent without the admin cookie: the editor page carries the header whether or not anyone is
    // signed in.
    return app.get("/app/oxygen.html").headers().firstValue("Content-Security-Policy");
  }

  @Test
  void securityPageRendersAndSaves() throws Exception {
    // Without the session cookie the admin form is refused with 401.
    assertEquals(401, app.get("/admin/options/settings/form").statusCode());
    String form = form("settings");
    assertTrue(form.contains("<select name=\"app-auth\"") && form.contains("<option value=\"header\">header</option>"), form);
    assertTrue(form.contains("name='use_hsts_header' />") && form.contains("name=\"csp.img.src\""), form);

    // The image sources are split on CR LF, and each one must appear in the header after a space.
    assertEquals(204, save("settings", "use_csp_header", "true", "csp_use_custom_policy", "true",
        "csp.img.src", "https://img.example\r\nhttps://b.example", "use_hsts_header", "true",
        "trusted.code.urls.referenced", "https://a.example\nhttps://c.example").statusCode());
    String header = csp().orElseThrow();
    assertTrue(header.contains(" https://img.example") && header.contains(" https://b.example"), header);
    form = form("settings");
    assertTrue(form.contains("name='use_hsts_header' checked/>"), form);
    // The trusted URLs come back in the textarea with the "\n" they were saved with.
    assertTrue(form.contains(">https://a.example\nhttps://c.example</textarea>"), form);

    // A save that sends only this flag turns the header off, and the other saved settings are not
    // consulted.
    save("settings", "use_csp_header", "false");
    assertFalse(csp().isPresent());

    // Choosing the header login provider gates the app: the editor page now redirects to the login
    // page, and an empty value lifts the gate again.
    save("settings", "app-auth", "header");
    assertTrue(form("settings").contains("<option value=\"header\" selected >header</option>"));
    HttpResponse<String> page = app.get("/app/oxygen.html");
    assertEquals(307, page.statusCode());
    assertEquals("authenticate.html", page.headers().firstValue("Location").orElseThrow());
    save("settings", "app-auth", "");
    assertEquals(200, app.get("/app/oxygen.html").statusCode());
  }

  @Test
  void ditaPageSavesAnExistingFolderOnly() throws Exception {
    // Once the built-in DITA-OT folder exists under the data dir, the built-in choice is the one
    // checked.
    Files.createDirectories(app.dataDir().resolve("frameworks/dita/DITA-OT"));
    assertTrue(form("dita").contains(
        "<input checked type='radio' name='dita.setting' value='${frameworksDir}/dita/DITA-OT'/>Built_in_dita_ot_4x"));

    Path custom = Files.createDirectories(app.dataDir().resolve("custom-dita"));
    assertEquals(204, save("dita", "dita.ot.directory", custom.toString()).statusCode());
    String form = form("dita");
    assertTrue(form.contains("<input checked name='dita.setting' value='custom.location'")
        && form.contains("value='" + custom + "'"), form);

    // A folder that does not exist is refused with 400 and a message, and the folder saved before
    // stays in the form.
    HttpResponse<String> refused = save("dita", "dita.ot.directory", custom + "-missing");
    assertEquals(400, refused.statusCode());
    assertTrue(refused.body().contains("File does not exist"), refused.body());
    assertTrue(form("dita").contains("value='" + custom + "'"));
  }

  @Test
  void connectionsPageRendersAndSavesTheProxy() throws Exception {
    // No port has been saved yet, so the field is empty.
    assertTrue(form("connection").contains("name='http.proxy.port' value=''"));

    assertEquals(204, save("connection", "http.proxy.set", "true", "http.proxy.host", "proxy.example",
        "http.proxy.port", "3128", "http.proxy.user", "joe", "http.proxy.password", "p'w",
        "socks.host", "socks.example", "socks.port", "1080").statusCode());
    String form = form("connection");
    for (String expected : new String[] {"<input checked type='radio' name='connection.setting' value='http.proxy.set'",
        "<input  type='radio' name='connection.setting' value='http.proxy.system'", "value='proxy.example'",
        "value='3128'", "value='joe'", "value='p&#39;w'", "value='socks.example'", "value='1080'"}) {
      assertTrue(form.contains(expected), expected + " in " + form);
    }
    // Each save with a different connection flag moves the checked radio to that choice.
    save("connection", "direct.connection", "true");
    assertTrue(form("connection").contains("<input checked type='radio' name='connection.setting' value='direct.connection'"));
    save("connection", "http.proxy.system", "true");
    assertTrue(form("connection").contains("<input checked type='radio' name='connection.setting' value='http.proxy.system'"));
    // A port that is not a number is refused with 400.
    assertEquals(400, save("connection", "socks.port", "x").statusCode());
    // Ports left empty are cleared.
    assertEquals(204, save("connection", "http.proxy.port", "", "socks.port", "").statusCode());
    form = form("connection");
    assertTrue(form.contains("name='http.proxy.port' value=''") && form.contains("name='socks.port' value=''"), form);
  }

  @Test
  void defaultsReadBackUntilSaved() throws Exception {
    // With nothing saved, the CSP header is on, the system proxy is chosen and the built-in DITA
    // folder is shown, yet the saved dita options read back as an empty JSON object.
    assertTrue(form("settings").contains("name='use_csp_header' checked/>"));
    assertTrue(csp().isPresent());
    assertTrue(form("connection").contains("<input checked type='radio' name='connection.setting' value='http.proxy.system'"));
    assertTrue(form("dita").contains("value='${frameworksDir}/dita/DITA-OT'"));
    assertEquals("{}", app.get("/admin/options/dita/json", "Cookie", cookie).body());

  }
}
