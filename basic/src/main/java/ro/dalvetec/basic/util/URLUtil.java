package ro.dalvetec.basic.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * URL utilities.
 */
public class URLUtil {

  /**
   * The characters that stay as they are when a URL is corrected.
   */
  private static final String URL_CHARS = "-._~:/?#[]@!$&'()*+,;=";

  private URLUtil() {
  }

  /**
   * @param url A URL.
   * @return The canonical file of a <code>file:</code> URL, <code>null</code> for other URLs.
   */
  public static File getCanonicalFileFromFileUrl(URL url) {
    File file = getAbsoluteFileFromFileUrl(url);
    if (file == null) {
      return null;
    }
    try {
      return file.getCanonicalFile();
    } catch (IOException e) {
      return file;
    }
  }

  /**
   * Opens a stream that writes to the URL.
   *
   * @param url The URL.
   * @return The output stream.
   * @throws IOException When the URL cannot be written.
   */
  public static OutputStream openOutputStream(URL url) throws IOException {
    URLConnection connection = url.openConnection();
    connection.setDoOutput(true);
    return connection.getOutputStream();
  }

  /**
   * Decodes the percent escapes of a URL part; a '+' stays a '+'.
   *
   * @param text The escaped text.
   * @return The decoded text.
   */
  public static String uncorrect(String text) {
    if (text == null) {
      return null;
    }
    try {
      return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      return text;
    }
  }

  /**
   * Escapes, as UTF-8 percent escapes, the characters that may not stand in a URL, '%' among them.
   *
   * @param text The text to escape.
   * @param escapeDelimiters <code>true</code> to escape the URL delimiters too, such as '/', '?', '&amp;'
   * and '='.
   * @return The escaped text.
   */
  public static String correct(String text, boolean escapeDelimiters) {
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xFF);
      boolean plain = c < 0x80 && (Character.isLetterOrDigit(c)
          || (escapeDelimiters ? "-._~".indexOf(c) != -1 : URL_CHARS.indexOf(c) != -1));
      if (plain) {
        sb.append(c);
      } else {
        sb.append('%').append(String.format("%02X", (int) c));
      }
    }
    return sb.toString();
  }

  /**
   * Releases a connection.
   *
   * @param connection The connection.
   */
  public static void disconnect(URLConnection connection) {
    if (connection instanceof HttpURLConnection) {
      ((HttpURLConnection) connection).disconnect();
    }
  }

  /**
   * @param url The URL.
   * @return The URL up to and with its last '/', and the file name after it, without the query and the
   * reference.
   */
  public static String[] extractPathAndFileName(URL url) {
    String external = url.toExternalForm();
    int end = external.length();
    for (char stop : new char[] {'?', '#'}) {
      int index = external.indexOf(stop);
      if (index != -1 && index < end) {
        end = index;
      }
    }
    String path = external.substring(0, end);
    int slash = path.lastIndexOf('/');
    return new String[] {path.substring(0, slash + 1), path.substring(slash + 1)};
  }

  /**
   * Decodes the percent escapes of a URI component, as {@link #uncorrect(String)} does.
   *
   * @param component The escaped component.
   * @return The decoded component.
   */
  public static String decodeURIComponent(String component) {
    return uncorrect(component);
  }

  /**
   * Escapes a URI component: the URL delimiters too, as {@link #correct(String, boolean)} does.
   *
   * @param component The component.
   * @return The escaped component.
   */
  public static String encodeURIComponent(String component) {
    return correct(component, true);
  }

  /**
   * @param url A URL or a path.
   * @return The extension of its last name, without the query and the reference, <code>null</code>
   * when that name has none.
   */
  public static String getExtension(String url) {
    String path = url.split("[?#]", 2)[0];
    String name = path.substring(path.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    return dot == -1 ? null : name.substring(dot + 1);
  }

  /**
   * @param url A URL.
   * @return The absolute file of a <code>file:</code> URL, <code>null</code> for other URLs.
   */
  public static File getAbsoluteFileFromFileUrl(URL url) {
    if (url == null || !"file".equals(url.getProtocol())) {
      return null;
    }
    return new File(uncorrect(url.getPath())).getAbsoluteFile();
  }

  /**
   * Opens the output of a connection set up for output. The JDK cannot write through the connection
   * of a <code>file:</code> URL, so such a URL is written to its file directly.
   *
   * @param connection The connection.
   * @return The output stream.
   * @throws IOException When the URL cannot be written.
   */
  public static OutputStream openOutputStream(URLConnection connection) throws IOException {
    File file = getAbsoluteFileFromFileUrl(connection.getURL());
    if (file != null) {
      return new FileOutputStream(file);
    }
    return connection.getOutputStream();
  }

  /**
   * @param url The URL.
   * @return The last segment of its path.
   */
  public static String extractFileName(URL url) {
    String path = url.getPath();
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * @param url The URL.
   * @return The URL without its user info (user and password).
   */
  public static URL clearUserInfo(URL url) {
    if (url.getUserInfo() == null) {
      return url;
    }
    String file = url.getRef() == null ? url.getFile() : url.getFile() + "#" + url.getRef();
    try {
      return new URL(url.getProtocol(), url.getHost(), url.getPort(), file);
    } catch (MalformedURLException e) {
      // The parts come from a URL that parsed, so they parse again.
      throw new IllegalArgumentException(e);
    }
  }
}
