/*
 * Checks the responses that RESTUtil builds: a file download becomes an octet-stream attachment
 * whose name is percent-decoded and whose entity streams the content. The I/O exceptions map to a
 * status, an error type and a message key or text: a missing file or HTTP 404 is NOT_FOUND,
 * another HTTP error or an HTTPS failure is BAD_REQUEST, and a required user action is
 * UNAUTHORIZED carrying the message as JSON. Failed references become BAD_REQUEST with a JSON map
 * from URL to error. assertResponse compares the three fields of each RestResponseException.
 */
package ro.dalvetec.servlet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ro.dalvetec.ecss.extensions.api.webapp.WebappMessage;
import ro.dalvetec.ecss.extensions.api.webapp.access.InternalWebappPluginWorkspace;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.UserActionRequiredException;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;
import ro.dalvetec.net.protocol.http.HttpExceptionWithDetails;
import ro.dalvetec.net.protocol.https.HttpsException;
import ro.dalvetec.servlet.errors.RestResponseException;
import ro.dalvetec.servlet.save.ReferencesCouldNotBeSavedException;

/**
 * The REST responses for downloads and errors.
 */
class RESTUtilTest {

  @BeforeAll
  static void workspace() {
    // Installs a workspace only when none is set, so a workspace that an earlier test set in the
    // same JVM is kept.
    if (PluginWorkspaceProvider.getPluginWorkspace() == null) {
      PluginWorkspaceProvider.setPluginWorkspace(new InternalWebappPluginWorkspace());
    }
  }

  @Test
  void downloadIsAnAttachmentOfTheDecodedName() throws Exception {
    // "a%20b.xml" is decoded to "a b.xml" in the Content-Disposition header.
    Response response = RESTUtil.buildFileDownloadResponse("a%20b.xml", new ByteArrayInputStream("<a/>".getBytes(StandardCharsets.UTF_8)));
    assertEquals("attachment; filename=\"a b.xml\"", response.getHeaderString("Content-Disposition"));
    assertEquals("application/octet-stream", response.getHeaderString("Content-Type"));
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    ((StreamingOutput) response.getEntity()).write(content);
    assertEquals("<a/>", content.toString(StandardCharsets.UTF_8));
  }

  @Test
  void messageResponsesOfIoErrorsUserActionsAndReferences() {
    // A FileNotFoundException and an HTTP 404 both give NOT_FOUND with the "resource_not_found"
    // key. An HTTP 403 gives BAD_REQUEST with the exception's own message.
    assertResponse(Status.NOT_FOUND, "io_error", "resource_not_found", RESTUtil.getResponseForIoException(new FileNotFoundException("a.xml")));
    assertResponse(Status.NOT_FOUND, "io_error", "resource_not_found", RESTUtil.getResponseForIoException(new HttpExceptionWithDetails("Gone", 404)));
    assertResponse(Status.BAD_REQUEST, "io_error", "Denied", RESTUtil.getResponseForIoException(new HttpExceptionWithDetails("Denied", 403)));
    assertResponse(Status.BAD_REQUEST, "io_error", "https_connection_error", RESTUtil.getResponseForIoException(new HttpsException("Bad certificate", "https://cms.example")));
    // The WebappMessage is serialized to JSON with its type, title, message and closable fields.
    assertResponse(Status.UNAUTHORIZED, "user_action_required_error", "{\"type\":2,\"title\":\"Login\",\"message\":\"Log in first\",\"closable\":true}",
        RESTUtil.getResponseForIoException(new UserActionRequiredException(new WebappMessage(2, "Login", "Log in first", true))));
    assertResponse(Status.BAD_REQUEST, "references_io_errors", "{\"file:/a.xml\":\"Denied\"}",
        RESTUtil.getResponseFor(new ReferencesCouldNotBeSavedException(Map.of("file:/a.xml", "Denied"))));
  }

  private static void assertResponse(Status status, String errorType, String message, RestResponseException response) {
    assertEquals(status, response.getStatus());
    assertEquals(errorType, response.getErrorType());
    assertEquals(message, response.getMessage());
  }
}
