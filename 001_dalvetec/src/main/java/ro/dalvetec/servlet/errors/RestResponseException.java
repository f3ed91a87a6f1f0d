package ro.dalvetec.servlet.errors;

import javax.ws.rs.core.Response;

/**
 * An error that a REST resource answers with: an HTTP status, a message and a machine-readable
 * error type for the client. {@link DefaultExceptionHandler} turns it into the response.
 */
public class RestResponseException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * The HTTP status of the response.
   */
  private final Response.Status status;

  /**
   * The error type id, e.g. "io_error".
   */
  private final String errorType;

  /**
   * @param message The message for the client.
   * @param status The HTTP status of the response.
   * @param errorType The error type id.
   */
  public RestResponseException(String message, Response.Status status, String errorType) {
    super(message);
    this.status = status;
    this.errorType = errorType;
  }

  /**
   * @param message The message for the client.
   * @param status The HTTP status of the response.
   * @param errorType The error type id.
   * @param cause The cause.
   */
  public RestResponseException(String message, Response.Status status, String errorType, Throwable cause) {
    super(message, cause);
    this.status = status;
    this.errorType = errorType;
  }

  /**
   * @return The HTTP status of the response.
   */
  public Response.Status getStatus() {
    return status;
  }

  /**
   * @return The error type id.
   */
  public String getErrorType() {
    return errorType;
  }
}
