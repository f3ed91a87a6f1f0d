/*
 * Tests the disk-flushing file helpers against a JUnit temporary folder, checking the results
 * through java.nio reads. One test copies a nested tree and then a single file. The other builds
 * up one file's text through a series of write and append calls, with each assertion depending on
 * the calls made before it.
 */
package ro.dalvetec.servlet.admin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskFlusingFileUtilsTest {

  @TempDir
  Path dir;

  @Test
  void copiesFoldersAndFiles() throws Exception {
    Path src = Files.createDirectories(dir.resolve("src/sub"));
    Files.writeString(src.resolve("a.txt"), "alpha");
    Files.writeString(dir.resolve("src/b.txt"), "beta");
    // The nested "sub" folder and the top-level file must both arrive, so the copy descends into
    // subfolders and keeps relative paths.
    DiskFlusingFileUtils.copyDirectory(dir.resolve("src").toFile(), dir.resolve("dest").toFile());
    assertEquals("alpha", Files.readString(dir.resolve("dest/sub/a.txt")));
    assertEquals("beta", Files.readString(dir.resolve("dest/b.txt")));

    DiskFlusingFileUtils.copyFile(src.resolve("a.txt").toFile(), dir.resolve("c.txt").toFile());
    assertEquals("alpha", Files.readString(dir.resolve("c.txt")));
  }

  @Test
  void writesAndAppendsLines() throws Exception {
    File file = dir.resolve("f.txt").toFile();
    // The stream is written as is, with no line ending added, so the next append continues on the
    // same line: "x" then "y" gives "xy".
    DiskFlusingFileUtils.writeFile(new ByteArrayInputStream("x".getBytes(UTF_8)), file);
    // Every appended line gets its own "\n", the last one included.
    DiskFlusingFileUtils.appendLinesToFile(List.of("y", "z"), file, UTF_8);
    assertEquals("xy\nz\n", Files.readString(file.toPath()));
    // An empty list appends nothing, and the earlier content stays.
    DiskFlusingFileUtils.appendLinesToFile(List.of(), file, UTF_8);
    assertEquals("xy\nz\n", Files.readString(file.toPath()));

    DiskFlusingFileUtils.writeLinesToFile(List.of("\u00e4", "b"), file, UTF_8);
    assertEquals("\u00e4\nb\n", Files.readString(file.toPath()));
    // An empty list leaves an empty file rather than the old text.
    DiskFlusingFileUtils.writeLinesToFile(List.of(), file, UTF_8);
    assertEquals("", Files.readString(file.toPath()));
  }
}
