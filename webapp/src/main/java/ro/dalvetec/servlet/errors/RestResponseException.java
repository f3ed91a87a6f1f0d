package ro.dalvetec.servlet.errors;

import javax.ws.rs.core.Response;

/**
 * A failure of a REST call that is answered with an HTTP status and an error type that the client
 * understands.
 */
public class RestResponseException extends RuntimeException {

  /**
   * The HTTP status of the answer.
   */
  private final Response.Status status;

  /**
   * The error type, for the client.
   */
  private final String errorType;

  /**
   * @param message The message.
   * @param status The HTTP status of the answer.
   * @param errorType The error type, for the client.
   */
  public RestResponseException(String message, Response.Status status, String errorType) {
    this(message, status, errorType, null);
  }

  /**
   * @param message The message.
   * @param status The HTTP status of the answer.
   * @param errorType The error type, for the client.
   * @param cause The cause.
   */
  public RestResponseException(String message, Response.Status status, String errorType, Throwable cause) {
    super(message, cause);
    this.status = status;
    this.errorType = errorType;
  }

  /**
   * @return The HTTP status of the answer.
   */
  public Response.Status getStatus() {
    return status;
  }

  /**
   * @return The error type, for the client.
   */
  public String getErrorType() {
    return errorType;
  }
}
