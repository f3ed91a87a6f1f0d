/*
 * Copies files and writes text so that the content is forced to disk before returning. Every write
 * ends up in writeFile, which copies a stream into the destination, flushes it and syncs the file
 * descriptor. copyDirectory first copies the tree with commons-io, then rewrites each file through
 * copyFile to add that sync. The text helpers build a string, encode it with the given charset and
 * pass it through the same path.
 */
package ro.dalvetec.servlet.admin;

import com.google.common.base.Joiner;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskFlusingFileUtils {
  private static final Logger log = LoggerFactory.getLogger(DiskFlusingFileUtils.class);

  public static void copyDirectory(File src, File dest) throws IOException {
    FileUtils.copyDirectory(src, dest);

    // Rewrite every copied file so that its content is synced to disk.
    try (final Stream<Path> stream = Files.walk(dest.toPath())) {
      // Every file is written twice: once by FileUtils, then rewritten from its source with a
      // sync. A failure on one file ends the copy with its IOException. Files already in dest with
      // no source counterpart fail here with FileNotFoundException.
      stream.filter(destPath -> !destPath.toFile().isDirectory()).forEach(destPath -> {
        try {
          // Maps a destination file back to its source by its path relative to dest, e.g.
          // dest/a/b.txt becomes src/a/b.txt.
          final Path srcPath = src.toPath().resolve(dest.toPath().relativize(destPath));
          copyFile(srcPath.toFile(), destPath.toFile());
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      });
    } catch (UncheckedIOException e) {
      // Unwraps the exception the lambda had to wrap, so callers see the IOException itself.
      throw e.getCause();
    }
  }

  public static void copyFile(File src, File dest) throws IOException {
    final FileInputStream fis = new FileInputStream(src);

    try {
      writeFile(fis, dest);
    } finally {
      try {
        // A failure while closing is only logged at debug level, so it cannot replace an exception
        // from the write.
        fis.close();
      } catch (IOException e) {
        log.debug(String.valueOf(e), e);
      }
    }
  }

  public static void writeFile(InputStream src, File dest) throws IOException {
    try (FileOutputStream os = new FileOutputStream(dest)) {
      ByteStreams.copy(src, os);
      os.flush();
      // Sync pushes the written bytes to the storage device before the stream is closed.
      os.getFD().sync();
    }
  }

  private static void writeFile(String from, File to, Charset charset)
      throws IOException {
    writeFile(new ByteArrayInputStream(from.getBytes(charset)), to);
  }

  public static void writeLinesToFile(List<String> lines, File to, Charset charset)
      throws IOException {
    String content = "";
    if (!lines.isEmpty()) {
      // Lines are joined with "\n" and end with one newline, e.g. ["a","b"] becomes "a\nb\n"; an
      // empty list writes an empty file, truncating any existing one.
      content = Joiner.on('\n').join(lines) + "\n";
    }

    writeFile(content, to, charset);
  }

  public static void appendLinesToFile(List<String> lines, File to, Charset charset)
      throws IOException {
    // An empty list leaves the file untouched, not even created.
    if (lines.isEmpty()) {
      return;
    }

    String content = "";
    if (to.exists()) {
      // The whole file is read and rewritten with the new lines after it; existing text without a
      // final newline runs straight into the first new line, e.g. "x" plus ["y"] gives "xy\n".
      content = com.google.common.io.Files.asCharSource(to, charset).read();
    }
    content = content + Joiner.on('\n').join(lines) + "\n";

    writeFile(content, to, charset);
  }
}
