/*
 * Checks the order FileComparator gives: directories come before files, names are compared
 * ignoring case, and of two names that differ only in case the lower-case one comes first. Also
 * checks that a comparator built on a given Hashtable records each file's directory state there
 * and keeps answering from it.
 */
package ro.dalvetec.basic.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Directories-first file ordering.
 */
class FileComparatorTest {

  @Test
  @SuppressWarnings("unchecked")
  void directoriesFirstThenNamesIgnoringCase(@TempDir File dir) throws Exception {
    File zDir = new File(dir, "z");
    File bDir = new File(dir, "B");
    assertTrue(zDir.mkdir() && bDir.mkdir());
    File a = new File(dir, "a.txt");
    File upperA = new File(dir, "A.txt");
    File c = new File(dir, "c.txt");
    for (File f : new File[] {a, upperA, c}) {
      assertTrue(f.createNewFile());
    }
    // The list is shuffled on purpose. B sorting before z shows that case is ignored among
    // directories too.
    List<File> files = Arrays.asList(c, zDir, upperA, a, bDir);
    files.sort(new FileComparator());
    // Same name in another case: the lower-case one first.
    assertEquals(Arrays.asList(bDir, zDir, a, upperA, c), files);
  }

  @Test
  void directoryStateIsCachedInTheSharedTable(@TempDir File dir) {
    Hashtable<File, Boolean> cache = new Hashtable<>();
    FileComparator comparator = new FileComparator(cache);
    assertTrue(comparator.isDirectory(dir));
    assertTrue(dir.delete());
    // The directory was deleted, yet the answer stays true because it comes from the entry stored
    // by the first call.
    assertTrue(comparator.isDirectory(dir));
    assertEquals(Boolean.TRUE, cache.get(dir));
  }
}
