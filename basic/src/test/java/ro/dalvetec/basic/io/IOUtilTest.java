/*
 * Exercises IOUtil's text readers on a sample that mixes CRLF, lone CR and LF line ends with a
 * non-ASCII letter. It also covers the file-extension helpers, size formatting, recursive file
 * collection and saving to a file URL. Each test builds its inputs in memory or in a JUnit
 * temporary folder, so the only thing tests share is TEXT.
 */
package ro.dalvetec.basic.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IOUtil's reading, extension, size, longest-line, collect and save jobs.
 */
class IOUtilTest {

  /**
   * The three kinds of line end show how each reader treats ends, the non-ASCII letter checks
   * decoding, and the final LF shows which readers keep a trailing newline.
   */
  private static final String TEXT = "x\r\ny\rz\u0103\n";

  @Test
  void readsFilesAndUrlsWithEveryLineEndingAsNewLine(@TempDir File dir) throws Exception {
    File file = new File(dir, "t.txt");
    Files.write(file.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
    // The default readFile turns every line end into LF and drops the last one. The form with two
    // false flags keeps it, and the form with true removes line ends entirely.
    assertEquals("x\ny\nz\u0103", IOUtil.readFile(file, "UTF-8"));
    assertEquals("x\ny\nz\u0103\n", IOUtil.readFile(file, "UTF-8", false, false));
    assertEquals("xyz\u0103", IOUtil.readFile(file, "UTF-8", true));
    assertEquals("x\ny\nz\u0103\n", IOUtil.readURL(file.toURI().toURL(), "UTF-8"));
  }

  @Test
  void readerForms() throws Exception {
    assertEquals("x\ny\nz\u0103\n", IOUtil.read(new StringReader(TEXT)).toString());
    // read adds no newline to input that lacks one, while readSimple below does end its last line
    // with LF.
    assertEquals("x\ny", IOUtil.read(new StringReader("x\ny")).toString());
    assertEquals("x\ny\n", IOUtil.readSimple(new StringReader("x\r\ny")));
    assertEquals(TEXT, IOUtil.readUnaltered(new StringReader(TEXT)).toString());
    assertArrayEquals(new byte[] {1, 2}, IOUtil.readBytes(new ByteArrayInputStream(new byte[] {1, 2})));
    // Line ends in the buffer become LF, and the longest line is abcd with 4 characters, its CRLF
    // not counted.
    IOUtil.ReadInfo info = IOUtil.readWithLongLineDetection(new StringReader("ab\r\nabcd\r\nabc"));
    assertEquals("ab\nabcd\nabc", info.readBuffer.toString());
    assertEquals(4, info.longestLineCharsNo);
  }

  @Test
  void readErrors(@TempDir File dir) throws Exception {
    assertThrows(FileNotFoundException.class, () -> IOUtil.readFile(new File(dir, "none")));
    File file = new File(dir, "t.txt");
    assertEquals(true, file.createNewFile());
    assertThrows(UnsupportedEncodingException.class, () -> IOUtil.readFile(file, "no-such-charset"));
  }

  @Test
  void longestLineCountsCrAndLfAsEnds() throws Exception {
    // The lines are abc, abcde and ab, because the lone CR ends a line just like LF, so the
    // longest is 5. A last line with no end still counts.
    assertEquals(5, IOUtil.detectLongestLine(new StringReader("abc\r\nabcde\rab")));
    assertEquals(6, IOUtil.detectLongestLine(new StringReader("ab\nabcdef")));
  }

  @Test
  void extensions() throws Exception {
    String sep = File.separator;
    // Only the last extension is replaced (a.tar.gz gives a.tar.xml), and the dot in the folder
    // name d.x is not taken as one. A name with no extension gets one added.
    assertEquals(new File("d.x" + sep + "a.tar.xml"), IOUtil.changeFileExtension(new File("d.x" + sep + "a.tar.gz"), "xml"));
    assertEquals(new File("d.x" + sep + "a.xml"), IOUtil.changeFileExtension(new File("d.x" + sep + "a"), "xml"));
    File same = new File("a.txt");
    // An empty extension gives back the very same File object.
    assertSame(same, IOUtil.changeFileExtension(same, ""));
    assertEquals("http://h/d/a.xml", IOUtil.changeURLFileExtension(new URL("http://h/d/a.txt"), "xml").toString());
    assertEquals(new File("a.svg"), IOUtil.correctFileExtension(new File("a"), "svg"));
    assertEquals(new File("a.png"), IOUtil.correctFileExtension(new File("a.png"), "svg"));
    assertEquals("d.x/a", IOUtil.correctFileExtension("d.x/a", "svg"));
    assertEquals("ab", IOUtil.removeCRCharactes("a\rb\r"));
  }

  @Test
  void fileSizes() {
    // The separator comes from the default locale, so the 1.5 KB check holds under any locale.
    char dot = new DecimalFormatSymbols().getDecimalSeparator();
    assertEquals("500 bytes", IOUtil.getFileSizeAsString(500));
    // 1536 / 1024 = 1.5 KB. Exactly 3 * 1024 * 1024 bytes shows as 3 MB with no fraction, and 500
    // stays in bytes.
    assertEquals("1" + dot + "5 KB", IOUtil.getFileSizeAsString(1536));
    assertEquals("3 MB", IOUtil.getFileSizeAsString(3 * 1024 * 1024));
  }

  @Test
  void collectsAcceptedFilesUnderAcceptedFolders(@TempDir File dir) throws Exception {
    File sub = new File(dir, "sub");
    File skipped = new File(dir, "skip");
    assertEquals(true, sub.mkdir() && skipped.mkdir());
    File[] made = {new File(dir, "a.xml"), new File(sub, "b.xml"), new File(sub, "c.txt"), new File(skipped, "d.xml")};
    for (File f : made) {
      assertEquals(true, f.createNewFile());
    }
    // The filter is also applied to folders. Rejecting skip means d.xml under it is never reached,
    // and the .txt rule drops c.txt, leaving a.xml and sub/b.xml.
    List<File> files = IOUtil.collectFiles(dir, f -> !f.getName().equals("skip") && !f.getName().endsWith(".txt"));
    // Compared as sets because the collection order is not part of the check.
    assertEquals(Set.of(made[0], made[1]), new HashSet<>(files));
  }

  @Test
  void savesStringToFileUrlInUtf8(@TempDir File dir) throws Exception {
    // The space in the name becomes %20 in the URL, so the test checks that saving still reaches
    // the named file.
    File file = new File(dir, "s p.txt");
    IOUtil.saveInURLWithUTF8(file.toURI().toURL(), "\u0103\u00e9");
    assertEquals("\u0103\u00e9", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
  }
}
