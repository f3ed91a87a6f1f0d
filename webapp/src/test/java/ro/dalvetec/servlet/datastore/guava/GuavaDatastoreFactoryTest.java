/*
 * Checks how GuavaDatastoreFactory builds its cache settings from the context parameters and picks
 * the document store from the options. The memory size comes from a parameter, while the 12h
 * memory expiry stays at its default. The disk expiry also comes from a parameter. Without the
 * keep-alive option the factory makes a disk-backed store; with "always.send.keepalive=true" it
 * makes a memory-only expiring store.
 */
package ro.dalvetec.servlet.datastore.guava;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.exml.options.Options;

/**
 * The document store is chosen by the keep-alive option and sized by the context parameters.
 */
class GuavaDatastoreFactoryTest {

  @Test
  void storeFromOptionAndContextParameters(@TempDir Path dir) throws Exception {
    GuavaDatastoreFactory factory = new GuavaDatastoreFactory(
        Map.of("com.oxygenxml.webapp.datastore.docs.memory.size", "5", "com.oxygenxml.webapp.datastore.docs.disk.expire", "1h"));
    assertEquals("maximumSize=5,expireAfterAccess=12h", factory.getInMemoryCacheParams());
    assertEquals("expireAfterAccess=1h", factory.getOnDiskCacheParams());
    assertTrue(factory.createDocumentDatastore() instanceof GuavaDiskDatastore);

    // The options are a process-wide singleton. The file is pointed at a path that does not exist
    // in the finally block, so later tests see no options even if the assertion fails.
    Path options = dir.resolve(Options.FILE_NAME);
    Files.write(options, "always.send.keepalive=true".getBytes());
    Options.getInstance().setOptionsFile(options.toFile());
    try {
      assertTrue(new GuavaDatastoreFactory(Collections.emptyMap()).createDocumentDatastore() instanceof GuavaExpiringMemoryDatastore);
    } finally {
      Options.getInstance().setOptionsFile(dir.resolve("none").toFile());
    }
  }
}
