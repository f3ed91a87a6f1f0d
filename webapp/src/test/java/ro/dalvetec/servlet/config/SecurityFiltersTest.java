/*
 * Runs one embedded Tomcat instance of the application with its real web.xml for the whole class
 * and checks, over HTTP, what its filters add or refuse: the CSP headers and nonce, the CSRF check
 * and its exemptions, the frame policy, the root redirect, the disabled admin page, session cookie
 * refresh and admin tracking. The options are the state that the tests share. Each test starts
 * from empty options, and setOptions changes how the filters answer later requests. TestServlet
 * and the "page" servlet are added to the context at start-up so that the filters can be seen from
 * inside a request.
 */
package ro.dalvetec.servlet.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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

import ro.dalvetec.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;
import ro.dalvetec.servlet.TestWebapp;
import ro.dalvetec.servlet.state.MemorySessionStore;

/**
 * The security filters' jobs, through the real web.xml.
 */
class SecurityFiltersTest {

  /**
   * Started once in start and closed in stop, so every test talks to the same server and must not
   * rely on state that another test left behind, except what defaultOptions resets.
   */
  private static TestWebapp app;

  /**
   * Test endpoints: "/test/login" signs an admin in, "/test/put" writes to the session store,
   * "/test/show" shows the admin mark and the stored value.
   */
  @SuppressWarnings("serial")
  static class TestServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // The id of the request's session, not the cookie value: sessionsAndSessionStore expects it
      // to differ from JSESSIONID and to stay the same when the cookie is refreshed.
      String sessionId = req.getSession().getId();
      // The cast expects the test webapp's workspace to use the in-memory session store; any other
      // store would fail here with a ClassCastException.
      MemorySessionStore store =
          (MemorySessionStore) ((WebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace()).getSessionStore();
      if (req.getPathInfo().equals("/login")) {
        // These credentials match the account that start declares, so authTracking can expect the
        // admin mark to be true afterwards.
        SecurityUtils.getSubject().login(new UsernamePasswordToken("admin", "secret"));
      } else if (req.getPathInfo().equals("/put")) {
        // Writing to the store is what sessionsAndSessionStore expects to make the response carry
        // a new session cookie.
        store.put(sessionId, "key", "value");
      }
      // The body is "<session id> <stored value> <admin mark>", with "null" where the value or the
      // mark is missing. The tests split it on spaces or check how it ends.
      resp.getWriter().write(sessionId + " " + store.get(sessionId, "key") + " "
          + req.getSession().getAttribute("com.oxygenxml.webapp.isAdmin"));
    }
  }

  /**
   * The callback runs on the Tomcat context after the users are set up, so both servlets sit
   * behind the same filter chain as the real pages.
   */
  @BeforeAll
  static void start() throws Exception {
    // Declares the account that /test/login signs in with. No context parameters are passed, so
    // the filters start from their defaults.
    app = TestWebapp.start(Map.of(), TestWebapp.users("user.admin = secret, admin").andThen(context -> {
      Tomcat.addServlet(context, "test", new TestServlet());
      context.addServletMappingDecoded("/test/*", "test");
      // A page of the application that shows the nonce that it may give its inline scripts.
      Tomcat.addServlet(context, "page", new HttpServlet() {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
          // Writes null as "null" when no nonce was set. cspNonceIsNewForEachResponse compares
          // this body with the nonce in the same response's header.
          resp.getWriter().write(String.valueOf(req.getAttribute(CspFilter.CSP_NONCE_ATTRIBUTE)));
        }
      });
      // Mapped under "/app/", so the CSP filter treats it like a page of the application.
      context.addServletMappingDecoded("/app/test/iframe.html", "page");
    }));
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  @BeforeEach
  void defaultOptions() throws IOException {
    // Clears the options before every test so that a setting made by one test (for example, the
    // admin page switched off) does not change the next one.
    app.setOptions(Map.of());
  }

  /**
   * @return The directives of a CSP header, with their values.
   */
  private static Map<String, Set<String>> csp(HttpResponse<?> response) {
    // Splits the header on ";", trims each directive and drops empty ones. The first
    // space-separated word is the key and the other words become the set. For example, "img-src
    // 'self' data:" gives img-src → {'self', data:}, and a bare "sandbox" gives an empty set. A
    // missing header throws, and so does a directive that appears twice, because toMap rejects
    // duplicate keys.
    return Stream.of(response.headers().firstValue("Content-Security-Policy").orElseThrow().split(";"))
        .map(String::trim).filter(directive -> !directive.isEmpty())
        .collect(Collectors.toMap(directive -> directive.split(" ")[0],
            directive -> new HashSet<>(Arrays.asList(directive.split(" "))).stream()
                .filter(value -> !value.equals(directive.split(" ")[0])).collect(Collectors.toSet())));
  }

  /**
   * Switching the header off removes it completely. With a custom policy, each directive joins the
   * defaults, the plugin's addition and the custom values.
   */
  @Test
  void cspHeaders() throws Exception {
    // On by default (the Security settings page's default).
    app.setOptions(Map.of("use_csp_header", "false"));
    assertFalse(app.get("/app/oxygen.html").headers().firstValue("Content-Security-Policy").isPresent());

    app.setOptions(Map.of("use_csp_header", "true", "csp_use_custom_policy", "true",
        "csp.img.src", "https://img.custom.example", "csp.font.src", "https://font.custom.example"));
    HttpResponse<String> page = app.get("/app/oxygen.html");
    Map<String, Set<String>> pageCsp = csp(page);
    // img-src combines the defaults ('self', data:, blob:), the value from TestCspProvider and the
    // custom option. font-src has no plugin addition, so it holds only its defaults and the custom
    // value.
    assertEquals(Set.of("'self'", "data:", "blob:", "https://img.plugin.example", "https://img.custom.example"),
        pageCsp.get("img-src"));
    assertEquals(Set.of("'self'", "data:", "https://font.custom.example"), pageCsp.get("font-src"));
    assertTrue(pageCsp.get("sandbox").contains("allow-scripts"));
    // The page also gets "X-XSS-Protection: 0" along with its policy.
    assertEquals("0", page.headers().firstValue("X-XSS-Protection").orElseThrow());

    // A page other than the main one gets a sandbox with no allowances, an img-src without the
    // 'self'/data: defaults and no script-src at all.
    Map<String, Set<String>> otherCsp = csp(app.get("/app/other.html"));
    assertEquals(Set.of(), otherCsp.get("sandbox"));
    assertEquals(Set.of("https://img.plugin.example", "https://img.custom.example"), otherCsp.get("img-src"));
    assertFalse(otherCsp.containsKey("script-src"));
    // Plugin paths get no policy.
    assertFalse(app.get("/plugins-dispatcher/x").headers().firstValue("Content-Security-Policy").isPresent());
  }

  /**
   * Two requests for the same page must carry different nonces, and each header's script-src must
   * hold exactly 'self' and the nonce that the page saw as a request attribute.
   */
  @Test
  void cspNonceIsNewForEachResponse() throws Exception {
    app.setOptions(Map.of("use_csp_header", "true", "csp.inline.scripts.nonce", "true"));
    HttpResponse<String> first = app.get("/app/test/iframe.html");
    HttpResponse<String> second = app.get("/app/test/iframe.html");
    assertEquals(Set.of("'self'", "'nonce-" + first.body() + "'"), csp(first).get("script-src"));
    assertEquals(Set.of("'self'", "'nonce-" + second.body() + "'"), csp(second).get("script-src"));
    assertNotEquals(first.body(), second.body());
  }

  /**
   * A POST without the X-Requested-With header is refused with 400, while the same POST with the
   * header, or a plain GET, reaches the page.
   */
  @Test
  void csrfCheck() throws Exception {
    HttpRequest.Builder post = HttpRequest.newBuilder(app.uri("/app/oxygen.html")).POST(BodyPublishers.noBody());
    assertEquals(400, app.send(post).statusCode());
    assertEquals(200, app.send(post.header("X-Requested-With", "XMLHttpRequest")).statusCode());
    assertEquals(200, app.get("/app/oxygen.html").statusCode());
  }

  /**
   * All four requests lack X-Requested-With. A document dispose POST and a POST to the plugin
   * dispatcher get past the CSRF check (204, and 404 for an unknown plugin), a save POST is
   * refused with 400, and a PROPFIND is answered with 501 instead of the CSRF 400.
   */
  @Test
  void csrfExemptions() throws Exception {
    assertEquals(204, app.send(HttpRequest.newBuilder(app.uri("/rest/v27.1.0/doc/dispose/d1"))
        .POST(BodyPublishers.noBody())).statusCode());
    assertEquals(404, app.send(HttpRequest.newBuilder(app.uri("/plugins-dispatcher/p/x"))
        .POST(BodyPublishers.noBody())).statusCode());
    assertEquals(400, app.send(HttpRequest.newBuilder(app.uri("/rest/v27.1.0/doc/save/d1"))
        .POST(BodyPublishers.noBody())).statusCode());
    assertEquals(501, app.send(HttpRequest.newBuilder(app.uri("/app/oxygen.html"))
        .method("PROPFIND", BodyPublishers.noBody())).statusCode());
  }

  /**
   * Pages get "X-Frame-Options: SAMEORIGIN" by default. Forcing SameSite=None cookies drops the
   * header.
   */
  @Test
  void framePolicy() throws Exception {
    assertEquals("SAMEORIGIN", app.get("/app/oxygen.html").headers().firstValue("X-Frame-Options").orElseThrow());
    app.setOptions(Map.of("force.cookies.samesite.none", "true"));
    assertFalse(app.get("/app/oxygen.html").headers().firstValue("X-Frame-Options").isPresent());
  }

  @Test
  void rootRedirect() throws Exception {
    // The Location is relative ("app/oxygen.html"), so the client resolves it against the root it
    // asked for.
    HttpResponse<String> response = app.get("/");
    assertEquals(302, response.statusCode());
    assertEquals("app/oxygen.html", response.headers().firstValue("Location").orElseThrow());
  }

  @Test
  void adminPageDisabled() throws Exception {
    // The admin page loads while the option is unset. Once it is set, the page redirects to the
    // main page, the admin endpoints answer 404, and other pages keep working.
    assertEquals(200, app.get("/app/admin.html").statusCode());
    app.setOptions(Map.of("ADMIN_PAGE_IS_DISABLED", "true"));
    HttpResponse<String> page = app.get("/app/admin.html");
    assertEquals(302, page.statusCode());
    assertEquals("oxygen.html", page.headers().firstValue("Location").orElseThrow());
    // Answered by the filter, before the frame policy filter.
    HttpResponse<String> endpoint = app.get("/admin/anything");
    assertEquals(404, endpoint.statusCode());
    assertFalse(endpoint.headers().firstValue("X-Frame-Options").isPresent());
    assertEquals(200, app.get("/app/oxygen.html").statusCode());
  }

  @Test
  void sessionsAndSessionStore() throws Exception {
    // The first request, with no cookie, gets a session cookie and a Cache-Control header that
    // includes no-store.
    HttpResponse<String> first = app.get("/test/show");
    String oldCookie = TestWebapp.cookie(first, "JSESSIONID");
    assertNotNull(oldCookie);
    assertTrue(first.headers().firstValue("Cache-Control").orElseThrow().contains("no-store"));
    // The first word of the body is the internal session id; the assertion after it expects this
    // to differ from the cookie value.
    String internalId = first.body().split(" ")[0];
    assertNotEquals(oldCookie, internalId);

    // A store write refreshes the session cookie: the user session goes on under a new cookie.
    HttpResponse<String> put = app.get("/test/put", "Cookie", "JSESSIONID=" + oldCookie);
    assertEquals(200, put.statusCode());
    String newCookie = TestWebapp.cookie(put, "JSESSIONID");
    assertNotEquals(oldCookie, newCookie);
    // The refreshed cookie leads to the same internal id and sees the stored value. The admin mark
    // is null because no one signed in.
    assertEquals(internalId + " value null", app.get("/test/show", "Cookie", "JSESSIONID=" + newCookie).body());

    // The superseded cookie is refused, also with a route suffix.
    HttpResponse<String> json = app.get("/test/show", "Cookie", "JSESSIONID=" + oldCookie + ".node1");
    // The superseded cookie still counts with a ".node1" route suffix. The /test/show request gets
    // a 400 whose body names "session-invalidated", while the HTML page gets a 200 page that
    // reloads itself.
    assertEquals(400, json.statusCode());
    assertTrue(json.body().contains("\"session-invalidated\""));
    HttpResponse<String> html = app.get("/app/oxygen.html", "Cookie", "JSESSIONID=" + oldCookie);
    assertEquals(200, html.statusCode());
    assertTrue(html.body().contains("window.location.reload()"));
    // An unknown cookie just gets a new session.
    assertEquals(200, app.get("/app/oxygen.html", "Cookie", "JSESSIONID=unknown").statusCode());
  }

  @Test
  void authTracking() throws Exception {
    // Before login the admin mark is null. After /test/login, the cookie from that response leads
    // to a session whose admin mark is true.
    HttpResponse<String> anonymous = app.get("/test/show");
    assertTrue(anonymous.body().endsWith(" null"));
    String cookie = TestWebapp.cookie(app.get("/test/login"), "JSESSIONID");
    assertTrue(app.get("/test/show", "Cookie", "JSESSIONID=" + cookie).body().endsWith(" true"));
  }
}
