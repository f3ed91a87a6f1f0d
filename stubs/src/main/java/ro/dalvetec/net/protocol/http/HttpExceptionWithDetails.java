package ro.dalvetec.net.protocol.http;

import java.io.IOException;

/**
 * Stand-in for the editor engine's HTTP failure with the server's status code (the engine is not
 * part of this code).
 */
public class HttpExceptionWithDetails extends IOException {

  private final int reasonCode;

  /**
   * @param message The message.
   * @param reasonCode The HTTP status code.
   */
  public HttpExceptionWithDetails(String message, int reasonCode) {
    super(message);
    this.reasonCode = reasonCode;
  }

  /**
   * @return The HTTP status code.
   */
  public int getReasonCode() {
    return reasonCode;
  }
}
