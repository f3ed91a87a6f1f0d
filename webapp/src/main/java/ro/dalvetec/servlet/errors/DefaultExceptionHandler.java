package ro.dalvetec.servlet.errors;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the exceptions that escape the REST resources into responses. A
 * {@link RestResponseException} gives its status and a JSON body with its message and error
 * type; a JAX-RS {@link WebApplicationException} keeps its own response; any other exception
 * gives 500 with a JSON body, whose message is the exception's own only for a
 * {@link UserReadableException}.
 */
@Provider
public class DefaultExceptionHandler implements ExceptionMapper<Throwable> {

  private static final Logger log = LoggerFactory.getLogger(DefaultExceptionHandler.class);

  @Override
  public Response toResponse(Throwable exception) {
    if (exception instanceof WebApplicationException) {
      return ((WebApplicationException) exception).getResponse();
    }
    Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
    String message;
    String errorType;
    if (exception instanceof RestResponseException) {
      RestResponseException restException = (RestResponseException) exception;
      status = restException.getStatus();
      message = restException.getMessage();
      errorType = restException.getErrorType();
    } else {
      log.error(exception.getMessage(), exception);
      message = exception instanceof UserReadableException ? exception.getMessage() : "Internal server error";
      errorType = "internal_error";
    }
    Map<String, String> body = new LinkedHashMap<>();
    body.put("message", message);
    body.put("errorType", errorType);
    return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(body).build();
  }
}
