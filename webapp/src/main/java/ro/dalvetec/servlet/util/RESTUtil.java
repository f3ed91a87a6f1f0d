package ro.dalvetec.servlet.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.ByteStreams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.MessageFormat;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.io.QuietClosable;
import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.ecss.extensions.api.webapp.WebappMessage;
import ro.dalvetec.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.UserActionRequiredException;
import ro.dalvetec.exml.workspace.api.PluginResourceBundle;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;
import ro.dalvetec.net.protocol.http.HttpExceptionWithDetails;
import ro.dalvetec.net.protocol.https.HttpsException;
import ro.dalvetec.servlet.ServletUtil;
import ro.dalvetec.servlet.errors.RestResponseException;
import ro.dalvetec.servlet.save.ReferencesCouldNotBeSavedException;

/**
 * Helper methods for REST
 */
public class RESTUtil {
  
  /**
   * Class logger.
   */
  private static final Logger log = LoggerFactory.getLogger(RESTUtil.class);
  /**
   * Content type HTTP header.
   */
  public static final String CONTENT_TYPE_HEADER = "Content-Type";
  /**
   * Generic binary content.
   */
  public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

  /**
   * Error message which occurs when you request a file:// resources but this addon is disabled.
   */
  public static final String FILE_PROTOCOL_DISABLED_ERROR_MESSAGE = "file protocol is disabled";

  /**
   * Read once at class initialization, so a workspace set on the provider later is not seen here.
   * The cast fails at initialization if the workspace is of another type.
   */
  private static WebappPluginWorkspace pluginWorkspace =
          (WebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();

  /**
   * Creates an HTTP error response from the specified exception.
   * 
   * @param e  The I/O error.
   * 
   * @return   The REST error for the exception.
   */
  public static RestResponseException getResponseForIoException(IOException e) {
    // User action requests are checked first, so they become a 401 with the JSON message instead
    // of a generic 400.
    if (e instanceof UserActionRequiredException) {
      WebappMessage userMessage = ((UserActionRequiredException) e).getUserMessage();
      return getResponseForCustomWebappMessage(userMessage);
    } else {
      javax.ws.rs.core.Response.Status statusCode = Response.Status.BAD_REQUEST;
      
      if (isFileMissingException(e)) {
        statusCode = Response.Status.NOT_FOUND;
      }
      return new RestResponseException(getResponseMessageForIOException(e), //
          statusCode,
          "io_error",
          e);
    }
  }

  /**
   * Verify if the protocol of the specified URL is allowed.
   * Used for files from webapp that are loaded from webapp urls (file protocol).
   *
   * @param url URL to check.
   */
  public static void validateProtocol(URL url) {
    // A disallowed protocol is reported as a 400 with a fixed message.
    if (!SecurityUtil.isProtocolAllowed(url)) {
      throw new RestResponseException(FILE_PROTOCOL_DISABLED_ERROR_MESSAGE,
              Response.Status.BAD_REQUEST,
              "io_error");
    }
  }

  /**
   * Retrieve the displayable error message for the given {@code IOException}.
   *
   * @param e The I/O error.
   * 
   * @return The message.
   */
  public static String getResponseMessageForIOException(IOException e) {
    PluginResourceBundle messages = pluginWorkspace.getResourceBundle();
    String message = e.getMessage();
    // The missing-file check wins over the HTTPS case. Any other exception keeps its own message,
    // which may be null.
    if (isFileMissingException(e)) {
      message = messages.getMessage("resource_not_found");
    } else if (e instanceof HttpsException) {
      HttpsException httpsEx = (HttpsException) e;
      // The bundle text gets the failing URL as {0} and a help page address as {1}. Single quotes
      // in that text act as MessageFormat escapes.
      message = MessageFormat.format(messages.getMessage("https_connection_error"), 
          httpsEx.getUrl(),
          "https://docs.example/help.php?product=webauthor&pageId=wa-connection-issue");
    }
    return message;
  }

  /**
   * Checks is the exception is related to a missing file.
   * 
   * @param e  The exception to be checked.
   * 
   * @return <code>true</code> if the exception is caused by a missing file.
   */
  private static boolean isFileMissingException(IOException e) {
    boolean isFileMissing; 
    if (e instanceof FileNotFoundException) {
      isFileMissing = true;
    } else if (e instanceof HttpExceptionWithDetails && ((HttpExceptionWithDetails) e).getReasonCode() == 404) {
      isFileMissing = true;
    } else {
      isFileMissing = false;
    }
    return isFileMissing;
  }
  
  /**
   * Transform the given webapp message into a response.
   *
   * @param userMessage The message.
   */ 
  public static RestResponseException getResponseForCustomWebappMessage(WebappMessage userMessage) {
    // Fallback that keeps the body valid JSON when serialization fails; the status stays 401
    // either way.
    String message = "{}";
    try {
      ObjectMapper objectMapper = new ObjectMapper();
      
      message = objectMapper.writeValueAsString(userMessage);
    } catch (Exception ex) {
      log.warn(ex.getMessage(), ex);
    }
    return new RestResponseException(
        message,
        Response.Status.UNAUTHORIZED,
        "user_action_required_error");
  }

  /**
   * @return the REST error equivalent for the given exception.
   */
  public static RestResponseException getResponseFor(ReferencesCouldNotBeSavedException e) {
    // Unlike the user-action case, the message stays null if serialization fails.
    String message = null;
    try {
      ObjectMapper objectMapper = new ObjectMapper();
      // Serializes as a JSON object mapping each reference URL to its error message.
      message = objectMapper.writeValueAsString(e.getRefUrlToExceptionMessageMap());
    } catch (JsonProcessingException ex) {
      log.warn(ex.getMessage(), ex);
    }

    return new RestResponseException(message,
        Response.Status.BAD_REQUEST,
            "references_io_errors");
  }

  /**
   * Builds the REST response used to download a file.
   * 
   * @param fileName The fileName to write on the attachment.
   * @param inputStream The content of the file.
   * 
   * @return The REST response.
   */
  public static Response buildFileDownloadResponse(String fileName, InputStream inputStream) {
    // The stream is read only when the container writes the body, not when the response is built.
    // It is closed when the copy ends, whether or not the copy succeeds.
    StreamingOutput streamingOutput = new StreamingOutput() {
      @Override
      public void write(OutputStream output) throws IOException {
        try (InputStream stream = QuietClosable.from(inputStream)) {
          ByteStreams.copy(stream, output);
        }
      }
    };
    Response.ResponseBuilder responseBuilder = Response.ok(streamingOutput)
        .header(CONTENT_TYPE_HEADER, APPLICATION_OCTET_STREAM)
        .header("Content-Disposition", "attachment; filename=\"" + URLUtil.decodeURIComponent(fileName) + "\"")
        .header("Content-Description", "File-Transfer")
        .cacheControl(ServletUtil.noCache());
    
    return responseBuilder.build();
  }
}
