/*
 * Starts the webapp from its web.xml with one admin user in the users file, and checks that the
 * three placeholder pages answer 200. It then checks that the data folder is published as a
 * context attribute and that the filters are mapped once each, in order. Finally it checks that
 * sessions are kept in memory. The webapp is closed at the end of the try block.
 */
package ro.dalvetec.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tomcat.util.descriptor.web.FilterMap;

import org.junit.jupiter.api.Test;

import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;
import ro.dalvetec.servlet.state.MemorySessionStore;

/**
 * The webapp starts from its web.xml and serves its pages.
 */
class WebappStartTest {

  @Test
  void startsAndServesThePlaceholderPages() throws Exception {
    // The line goes into the users file before the start, in the form user.<name> = <password>,
    // <role>.
    try (TestWebapp app = TestWebapp.start(Map.of(), TestWebapp.users("user.admin = secret, admin"))) {
      for (String page : new String[] {"oxygen", "admin", "template-chooser"}) {
        assertEquals(200, app.get("/app/" + page + ".html").statusCode(), page);
      }
      assertEquals(app.dataDir().toFile(), app.context().getServletContext().getAttribute("OXYGEN_WEBAPP_DATA_DIR"));
      // Each filter once (the annotated ones too), in the order of web.xml, after the users realm's.
      assertEquals(List.of("UserPasswordAdminNotConfigFilter", "AdminPageDisabledFitler", "RootRedirectFilter",
          "ShiroFilter", "SessionFilter", "AuthTrackingFilter", "ApplicationAuthenticationFilter", "FramePolicyFilter",
          "ro.dalvetec.servlet.config.CspFilter", "ro.dalvetec.servlet.config.CsrfFilter"),
          Stream.of(app.context().findFilterMaps()).map(FilterMap::getFilterName)
              .filter(name -> !name.startsWith("Tomcat")).collect(Collectors.toList()));
      // No other session store is configured here, so the in-memory one is in use.
      assertTrue(PluginWorkspaceProvider.getPluginWorkspace().getSessionStore() instanceof MemorySessionStore);
    }
  }
}
