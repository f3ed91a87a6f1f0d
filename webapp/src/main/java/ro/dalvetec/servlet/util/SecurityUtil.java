package ro.dalvetec.servlet.util;

import java.net.URL;

import ro.dalvetec.exml.options.Options;

/**
 * Decides which URLs the server may open for its clients.
 */
public class SecurityUtil {

  /**
   * The option that lets clients make the server open <code>file:</code> URLs.
   */
  static final String FILE_PROTOCOL_ENABLED_OPTION = "file.protocol.enabled";

  private SecurityUtil() {
  }

  /**
   * @param url A URL that a client asks the server to open.
   * @return <code>true</code> unless it is a <code>file:</code> URL while the file protocol is
   *         disabled.
   */
  public static boolean isProtocolAllowed(URL url) {
    return !"file".equals(url.getProtocol()) || isFileProtocolEnabled();
  }

  /**
   * @return <code>true</code> when the option {@value #FILE_PROTOCOL_ENABLED_OPTION} is on.
   */
  public static boolean isFileProtocolEnabled() {
    return Options.getInstance().getBooleanProperty(FILE_PROTOCOL_ENABLED_OPTION);
  }
}
