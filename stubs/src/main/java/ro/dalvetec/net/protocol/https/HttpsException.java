package ro.dalvetec.net.protocol.https;

import java.io.IOException;

/**
 * Stand-in for the editor engine's failure of a secure connection (the engine is not part of this
 * code).
 */
public class HttpsException extends IOException {

  private final String url;

  /**
   * @param message The message.
   * @param url The URL that could not be reached.
   */
  public HttpsException(String message, String url) {
    super(message);
    this.url = url;
  }

  /**
   * @return The URL that could not be reached.
   */
  public String getUrl() {
    return url;
  }
}
