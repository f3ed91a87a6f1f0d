/*
 * Drives GuavaDiskDatastore and GuavaExpiringMemoryDatastore with controlled time and small
 * limits. A fake Guava Ticker makes the memory entries expire on demand; cleanUp then moves them
 * to an encrypted file, and acquire brings them back with their edits, editing context and
 * modified flag. A listener records the lifecycle events in order. A listener that keeps a value
 * in memory prevents the overflow. The last test holds one document while another insertion pushes
 * it out, and expects its disposal to wait for the release.
 */
package ro.dalvetec.servlet.datastore.guava;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Ticker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.WebappAuthorDocumentFactory;
import ro.dalvetec.servlet.ServletDocumentModel;
import ro.dalvetec.servlet.datastore.Datastore;
import ro.dalvetec.servlet.datastore.DatastoreElementLifecycleListener;

/**
 * Idle documents overflow to encrypted files and come back intact; a document that the store pushes
 * out while it is held is disposed once it is released.
 */
class GuavaDiskDatastoreTest {

  @Test
  void idleDocumentOverflowsToEncryptedFileAndComesBack(@TempDir Path dir) throws Exception {
    Path xml = dir.resolve("doc.xml");
    Files.write(xml, "<topic id=\"t\"><p>secret words</p></topic>".getBytes(StandardCharsets.UTF_8));
    // The "session-id" entry becomes the editing context attribute that the test later expects to
    // survive the trip through the disk.
    AuthorDocumentModel model = WebappAuthorDocumentFactory.createAuthorDocumentModel(xml.toUri().toURL(),
        Collections.singletonMap("session-id", "s1"));
    // Offset 3 falls just inside the text of <p>, so "more " ends up in front of "secret words".
    model.getAuthorAccess().getDocumentController().insertText(3, "more ");
    String content = content(model);
    assertTrue(content.contains("<p>more secret words</p>"), content);

    AtomicLong nanos = new AtomicLong();
    // The store reads time only through this ticker, so advancing nanos expires entries at once,
    // with no real waiting.
    Ticker ticker = new Ticker() {
      @Override
      public long read() {
        return nanos.get();
      }
    };
    // Entries leave memory one minute after their last access and stay on disk for an hour.
    GuavaDiskDatastore<ServletDocumentModel> store =
        new GuavaDiskDatastore<>("expireAfterAccess=1m", "expireAfterAccess=1h", ticker);
    List<String> events = new ArrayList<>();
    store.addElementRemovalListener(new DatastoreElementLifecycleListener<ServletDocumentModel>() {
      @Override
      public void elementRemovedFromMemory(String key, ServletDocumentModel value) {
        events.add("out " + key);
      }
      @Override
      public void elementLoadedIntoMemory(String key, ServletDocumentModel value) {
        events.add("in " + key);
      }
      @Override
      public void elementDisposed(String key, ServletDocumentModel value) {
        events.add("disposed " + key);
      }
    });
    store.init("d1", new ServletDocumentModel(model));

    // Two minutes pass the one-minute memory expiry. cleanUp runs the pending eviction, which
    // writes the document to its disk file and fires "out d1".
    nanos.addAndGet(TimeUnit.MINUTES.toNanos(2));
    store.cleanUp();
    File diskFile = store.getDiskFile("d1");
    assertNotNull(diskFile);
    // Decoded as ISO-8859-1 so that every byte maps to one character, which lets the plain words
    // be searched for in encrypted bytes.
    String onDisk = new String(Files.readAllBytes(diskFile.toPath()), StandardCharsets.ISO_8859_1);
    assertFalse(onDisk.contains("secret"), "the file is encrypted");

    // acquire reads the file back into memory ("in d1"), and the following release of that hold
    // returns true.
    ServletDocumentModel back = store.acquire("d1");
    assertTrue(store.release("d1"));
    AuthorDocumentModel backModel = back.getAuthorDocumentModel();
    assertEquals(content, content(backModel));
    assertEquals("s1", backModel.getAuthorAccess().getEditorAccess().getEditingContext().getAttribute("session-id"));
    assertTrue(backModel.getAuthorAccess().getEditorAccess().isModified());
    // The disk file is deleted once the document is back in memory.
    assertFalse(diskFile.exists());

    // remove disposes of the document, so the events end with "disposed d1" and a later acquire
    // finds nothing.
    store.remove("d1");
    assertNull(store.acquire("d1"));
    assertEquals(List.of("out d1", "in d1", "disposed d1"), events);
  }

  @Test
  void aValueThatAListenerKeepsInMemoryDoesNotOverflow() {
    AtomicLong nanos = new AtomicLong();
    GuavaDiskDatastore<String> store = new GuavaDiskDatastore<>("expireAfterAccess=1m", "expireAfterAccess=1h", new Ticker() {
      @Override
      public long read() {
        return nanos.get();
      }
    });
    store.addElementRemovalListener(new DatastoreElementLifecycleListener<String>() {
      @Override
      public boolean keepInMemory(String key, String value) {
        return true;
      }
    });
    // A new String instance, so assertSame proves that the very object stayed in memory instead of
    // a copy read back from disk.
    String value = new String("in a room");
    store.init("d1", value);
    nanos.addAndGet(TimeUnit.MINUTES.toNanos(2));
    store.cleanUp();
    // keepInMemory returned true, so expiring and cleaning up wrote no disk file and the same
    // value stays in the store.
    assertNull(store.getDiskFile("d1"));
    assertSame(value, store.acquire("d1"));
  }

  @Test
  void aDocumentEvictedWhileHeldIsDisposedOnceReleased(@TempDir Path dir) throws Exception {
    Path xml = Files.writeString(dir.resolve("doc.xml"), "<topic/>");
    // Both stores are limited to one in-memory entry, so inserting a second document evicts the
    // first.
    for (Datastore<ServletDocumentModel> store : List.of(new GuavaExpiringMemoryDatastore("maximumSize=1"),
        new GuavaDiskDatastore<ServletDocumentModel>("expireAfterAccess=1m", "maximumSize=1"))) {
      List<String> disposed = new CopyOnWriteArrayList<>();
      store.addElementRemovalListener(new DatastoreElementLifecycleListener<ServletDocumentModel>() {
        @Override
        public void elementDisposed(String key, ServletDocumentModel value) {
          disposed.add(key);
        }
      });
      store.init("a", model(xml));
      // "a" is now held, and the release below must end this hold.
      assertNotNull(store.acquire("a"));
      // A second document pushes the held one out of the store: its disposal waits for the release.
      ServletDocumentModel second = model(xml);
      // The insertion of "b" runs on its own thread because it waits while "a" is held.
      Thread opener = new Thread(() -> store.init("b", second));
      opener.start();
      // Polls until the opener blocks in WAITING, or has already finished, so the release below
      // happens while the eviction is pending.
      while (opener.isAlive() && opener.getState() != Thread.State.WAITING) {
        Thread.sleep(10);
      }
      assertTrue(store.release("a"));
      opener.join();
      // Disposal may complete after join returns, so the test polls up to 100 times at 50 ms, or
      // about 5 seconds.
      for (int i = 0; i < 100 && disposed.isEmpty(); i++) {
        Thread.sleep(50);
      }
      // Only "a" is disposed, exactly once, and it is no longer in the store.
      assertEquals(List.of("a"), disposed);
      assertNull(store.acquire("a"));
    }
  }

  /**
   * Each call parses the file again, so "a" and "b" are separate document models with the same
   * editing context.
   */
  private static ServletDocumentModel model(Path xml) throws IOException {
    return new ServletDocumentModel(WebappAuthorDocumentFactory.createAuthorDocumentModel(xml.toUri().toURL(),
        Collections.singletonMap("session-id", "s1")));
  }

  /**
   * The serialized XML of the model, read as UTF-8, which the test compares before and after the
   * disk round trip.
   */
  private static String content(AuthorDocumentModel model) throws IOException {
    AuthorEditorAccess editorAccess = model.getAuthorAccess().getEditorAccess();
    return IOUtils.toString(editorAccess.createContentInputStream(), StandardCharsets.UTF_8);
  }
}
