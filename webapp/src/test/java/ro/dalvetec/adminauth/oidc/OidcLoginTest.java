/*
 * Runs one identity provider and one webapp with the OpenID Connect Shiro configuration for all
 * tests, and walks the authorization-code flow by hand. A visit to the admin page yields the login
 * page and a session cookie; the redirect endpoint answers 302 to the provider's authorize URL
 * with a state; the provider answers 302 to the webapp's callback with a code; the callback, sent
 * with the same cookie, logs in and redirects to the page first asked for. The provider's claims
 * come from the shared static map, which the tests change between sign-ins.
 */
package ro.dalvetec.adminauth.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.Engine;
import org.apache.catalina.Lifecycle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ro.dalvetec.servlet.TestWebapp;
import ro.dalvetec.signin.OidcIdentityProvider;

/**
 * The admin login through OpenID Connect: the webapp with <code>shiro-oidc.ini</code> and the
 * stand-in identity provider.
 */
class OidcLoginTest {

  /**
   * Each test calls putAll first, so the sub and email_verified entries that the second test
   * removes are back before the next sign-in.
   */
  private static final Map<String, String> claims = new HashMap<>();
  private static OidcIdentityProvider provider;
  private static TestWebapp app;

  @BeforeAll
  static void start() throws Exception {
    provider = new OidcIdentityProvider(0, "webapp", "webapp-secret", claims);
    System.setProperty("oidc.provider.url", provider.getUrl());
    app = TestWebapp.start(Map.of(), context -> {
      context.addParameter("webapp.shiro.ini", "/WEB-INF/shiro-oidc.ini");
      // The webapp's URL, once its port is bound and before it starts.
      context.addLifecycleListener(event -> {
        // The context's parent is the host and its parent the engine; the first connector's local
        // port is the port actually bound for port 0.
        if (Lifecycle.BEFORE_START_EVENT.equals(event.getType())) {
          System.setProperty("webapp.url", "http://localhost:"
              + ((Engine) context.getParent().getParent()).getService().findConnectors()[0].getLocalPort() + "/webapp");
        }
      });
    });
  }

  @AfterAll
  static void stop() throws Exception {
    // The webapp closes before the provider it signs in against; both properties are cleared so
    // later tests start without them.
    app.close();
    provider.close();
    System.clearProperty("oidc.provider.url");
    System.clearProperty("webapp.url");
  }

  private static HttpResponse<String> get(String uri, String cookie) throws Exception {
    // Every step sends the same session cookie, because the state and the saved page live in that
    // session.
    return app.send(HttpRequest.newBuilder(URI.create(uri)).header("Cookie", "JSESSIONID=" + cookie));
  }

  /**
   * @return The session cookie of a visit to the admin page, which got the login page.
   */
  private static String visitAdminPage() throws Exception {
    HttpResponse<String> loginPage = app.get("/app/admin.html");
    assertEquals(200, loginPage.statusCode());
    // The page offers the sign-in with the provider (its script shows it once the service names it).
    assertTrue(loginPage.body().contains("href=\"../admin-anon/oidc/redirect\""), loginPage.body());
    return TestWebapp.cookie(loginPage, "JSESSIONID");
  }

  /**
   * @return The callback URL to which the provider sends the browser back, after the redirect.
   */
  private static String signInAtProvider(String cookie) throws Exception {
    // Without the cookie from the first visit the callback could not match its state.
    HttpResponse<String> redirect = get(app.uri("/admin-anon/oidc/redirect").toString(), cookie);
    assertEquals(302, redirect.statusCode());
    String authorize = redirect.headers().firstValue("Location").get();
    assertTrue(authorize.startsWith(provider.getUrl() + "/authorize?") && authorize.contains("state="), authorize);
    // The provider answers the authorize request with a redirect at once, using the current
    // claims, with no form to fill.
    HttpResponse<String> back = app.send(HttpRequest.newBuilder(URI.create(authorize)));
    assertEquals(302, back.statusCode());
    return back.headers().firstValue("Location").get();
  }

  @Test
  void adminSignsInAtTheProviderAndGetsTheSavedPage() throws Exception {
    claims.putAll(Map.of("sub", "admin-1", "name", "Ada", "email_verified", "true"));
    // The service names the configured provider.
    assertEquals("stand-in", app.get("/admin-anon/oidc/oidc-provider").body());

    String cookie = visitAdminPage();
    String callback = signInAtProvider(cookie);
    assertTrue(callback.startsWith(app.uri("/admin-anon/oidc/callback?code=").toString()), callback);
    HttpResponse<String> loggedIn = get(callback, cookie);
    assertEquals(302, loggedIn.statusCode());
    // The login returns to the page of the first visit, saved in the session.
    assertEquals("/webapp/app/admin.html", loggedIn.headers().firstValue("Location").get());

    HttpResponse<String> adminPage = get(app.uri("/app/admin.html").toString(), cookie);
    assertEquals(200, adminPage.statusCode());
    assertTrue(adminPage.body().contains("Placeholder for the admin page"), adminPage.body());
  }

  @Test
  void callbackWithWrongStateErrorOrRefusedUserAnswers400() throws Exception {
    claims.putAll(Map.of("sub", "admin-1", "name", "Ada", "email_verified", "true"));
    String cookie = visitAdminPage();
    String callback = signInAtProvider(cookie);
    // The callback fails with a changed state, with no state, and with an error parameter from the
    // provider.
    assertEquals(400, get(callback.replaceAll("state=[^&]*", "state=wrong"), cookie).statusCode());
    assertEquals(400, get(callback.replaceAll("state=[^&]*", ""), cookie).statusCode());
    assertEquals(400, get(callback + "&error=access_denied", cookie).statusCode());

    // The provider's user must have an id and no unverified email.
    claims.put("email_verified", "false");
    // Each fresh sign-in gets a new state, so only the claims make these callbacks fail.
    assertEquals(400, get(signInAtProvider(cookie), cookie).statusCode());
    claims.remove("email_verified");
    claims.remove("sub");
    assertEquals(400, get(signInAtProvider(cookie), cookie).statusCode());
    // After all the refused callbacks the session is still not logged in: the admin page still
    // shows the login form.
    assertTrue(get(app.uri("/app/admin.html").toString(), cookie).body().contains("<form"));
  }
}
