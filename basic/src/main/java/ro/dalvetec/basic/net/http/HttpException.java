package ro.dalvetec.basic.net.http;

import java.io.IOException;

/**
 * An HTTP request that the server answered with an error status.
 */
public class HttpException extends IOException {

  private static final long serialVersionUID = 1L;

  private final int reasonCode;

  /**
   * Constructor.
   *
   * @param reasonCode The HTTP status.
   * @param message The message.
   */
  public HttpException(int reasonCode, String message) {
    super(message);
    this.reasonCode = reasonCode;
  }

  /**
   * @return The HTTP status.
   */
  public int getReasonCode() {
    return reasonCode;
  }
}
