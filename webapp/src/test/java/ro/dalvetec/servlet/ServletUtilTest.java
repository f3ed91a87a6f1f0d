package ro.dalvetec.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.MultivaluedHashMap;

import org.jboss.resteasy.specimpl.ResteasyHttpHeaders;
import org.junit.jupiter.api.Test;

import ro.dalvetec.ecss.extensions.api.webapp.access.InternalWebappPluginWorkspace;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;

/**
 * The URL and request helpers of the servlets.
 */
class ServletUtilTest {

  @Test
  void dotEncodedComponentsHaveNoPercentAndDecodeBack() {
    // The value mixes a dot, a non-ASCII letter, a slash, a space and a percent sign, so each kind
    // of character must survive the round trip.
    String value = "v1.ä/file. x%";
    String encoded = ServletUtil.dotEncodeURIComponent(value);
    assertFalse(encoded.contains("%"));
    assertEquals(value, ServletUtil.dotDecodeURIComponent(encoded));
  }

  @Test
  void componentsEncodedTwiceOrThreeTimesAreDecoded() {
    // %25 decodes to %, so "%2520" becomes "%20" after one pass and a space after the second; the
    // three-times case has one more %25 layer.
    assertEquals("a b/c", ServletUtil.decodeURIComponentTwice("a%2520b%252Fc"));
    assertEquals("a b/c", ServletUtil.decodeURIComponentThreeTimes("a%252520b%25252Fc"));
  }

  @Test
  void uploadFolderIsTheSessionsFolderInTheDataFolder() {
    File dataDir = new File("data");
    HttpServletRequest request = proxy(HttpServletRequest.class, method -> "getSession".equals(method.getName())
        ? proxy(HttpSession.class, getId -> "s1") : proxy(ServletContext.class, getAttribute -> dataDir));
    // The upload folder is dataDir/uploads/<session id>.
    assertEquals(new File(dataDir, "uploads/s1"), ServletUtil.getUploadDir(request));
  }

  @Test
  void urlWithUserContextIsDecoded() throws Exception {
    // The workspace is static, so it is set only when no earlier code has set one.
    if (PluginWorkspaceProvider.getPluginWorkspace() == null) {
      PluginWorkspaceProvider.setPluginWorkspace(new InternalWebappPluginWorkspace());
    }
    ResteasyHttpHeaders headers = new ResteasyHttpHeaders(new MultivaluedHashMap<>(Map.of("Cookie", "c=1")));
    // The "%2520" in the input comes out as "%20", so the URL is decoded once and its own escapes
    // are kept.
    assertEquals("http://cms.example/a%20b.xml",
        ServletUtil.getURLWithUserContext("http%3A%2F%2Fcms.example%2Fa%2520b.xml", headers, "s1").toExternalForm());
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, Function<Method, Object> answer) {
    // The arguments of a call are ignored; the answer depends only on the method.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (object, method, args) -> answer.apply(method));
  }
}
