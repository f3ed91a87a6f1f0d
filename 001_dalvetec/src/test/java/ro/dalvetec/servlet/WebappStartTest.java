package ro.dalvetec.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;
import ro.dalvetec.servlet.state.MemorySessionStore;

/**
 * The webapp starts from its web.xml and serves its pages.
 */
class WebappStartTest {

  @Test
  void startsAndServesThePlaceholderPages() throws Exception {
    try (TestWebapp app = TestWebapp.start(Map.of())) {
      for (String page : new String[] {"oxygen", "admin", "template-chooser", "authenticate"}) {
        assertEquals(200, app.get("/app/" + page + ".html").statusCode(), page);
      }
      assertEquals(app.dataDir().toFile(), app.context().getServletContext().getAttribute("OXYGEN_WEBAPP_DATA_DIR"));
      assertTrue(PluginWorkspaceProvider.getPluginWorkspace().getSessionStore() instanceof MemorySessionStore);
    }
  }
}
