/*
 * Calls the REST providers directly, with no server running. The boolean writer must emit the bare
 * text of the value. The exception handler must turn each exception into a status and a map of
 * message and errorType.
 */
package ro.dalvetec.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import ro.dalvetec.servlet.errors.DefaultExceptionHandler;
import ro.dalvetec.servlet.errors.RestResponseException;
import ro.dalvetec.servlet.errors.UserReadableException;

/**
 * The rules of the REST providers that no endpoint of this code reaches yet.
 */
class RestProvidersTest {

  @Test
  void booleanIsWrittenAsText() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The writer needs none of the annotations, media type or headers, so they are passed as null.
    new BooleanMessageBodyWriter().writeTo(Boolean.FALSE, Boolean.class, Boolean.class, null, null, null, out);
    assertEquals("false", out.toString("UTF-8"));
  }

  @Test
  void exceptionsBecomeResponses() {
    DefaultExceptionHandler handler = new DefaultExceptionHandler();
    Response response = handler.toResponse(new RestResponseException("gone", Response.Status.NOT_FOUND, "io_error"));
    assertEquals(404, response.getStatus());
    assertEquals(Map.of("message", "gone", "errorType", "io_error"), response.getEntity());

    response = handler.toResponse(new IllegalStateException("secret detail"));
    // Any other exception becomes a 500 whose entity hides the exception's own message behind a
    // generic one.
    assertEquals(500, response.getStatus());
    assertEquals(Map.of("message", "Internal server error", "errorType", "internal_error"), response.getEntity());

    assertEquals(Map.of("message", "Bad archive", "errorType", "internal_error"),
        handler.toResponse(new UserReadableException("Bad archive")).getEntity());
    assertEquals(404, handler.toResponse(new NotFoundException()).getStatus());
  }
}
