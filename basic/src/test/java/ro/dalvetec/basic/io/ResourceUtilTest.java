/*
 * Checks ResourceUtil against local files and a local HTTP server. It covers the free copy name
 * chosen when duplicating a resource and when checkResourceExists accepts a URL or throws. The
 * HTTP test binds to a free port and stops the server in finally, so a failed assertion does not
 * leave it running.
 */
package ro.dalvetec.basic.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Resource existence check and free copy name.
 */
class ResourceUtilTest {

  @Test
  void duplicateGetsTheFirstFreeCopyName(@TempDir File dir) throws Exception {
    File source = new File(dir, "report.xml");
    // Because report - Copy.xml is already taken, the next free name gets the suffix (2).
    assertTrue(source.createNewFile() && new File(dir, "report - Copy.xml").createNewFile());
    URL copy = ResourceUtil.getDuplicateDestinationURL(source.toURI().toURL());
    assertEquals(new File(dir, "report - Copy (2).xml"), new File(copy.toURI()));
  }

  @Test
  void fileMustBeAnExistingFile(@TempDir File dir) throws Exception {
    File file = new File(dir, "a b.xml");
    assertTrue(file.createNewFile());
    ResourceUtil.checkResourceExists(file.toURI().toURL(), false);
    assertThrows(FileNotFoundException.class,
        () -> ResourceUtil.checkResourceExists(new File(dir, "none.xml").toURI().toURL(), false));
    // A directory URL is rejected just like a missing file.
    assertThrows(FileNotFoundException.class, () -> ResourceUtil.checkResourceExists(dir.toURI().toURL(), false));
  }

  @Test
  void httpNeedsStatus200ToHead() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      // The server answers 200 only to a HEAD request for /a.xml, so passing shows the check sends
      // HEAD. Anything else gets 404 with no body, which is what the -1 length means.
      boolean found = "HEAD".equals(exchange.getRequestMethod()) && "/a.xml".equals(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(found ? 200 : 404, -1);
      exchange.close();
    });
    server.start();
    try {
      String base = "http://localhost:" + server.getAddress().getPort() + "/";
      ResourceUtil.checkResourceExists(new URL(base + "a.xml"), false, 5000);
      // The 404 for b.xml must surface as an IOException.
      assertThrows(IOException.class, () -> ResourceUtil.checkResourceExists(new URL(base + "b.xml"), false));
    } finally {
      server.stop(0);
    }
  }
}
