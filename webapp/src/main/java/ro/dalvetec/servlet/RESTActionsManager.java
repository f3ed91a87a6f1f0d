package ro.dalvetec.servlet;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;

import com.fasterxml.jackson.databind.ObjectMapper;

import ro.dalvetec.ecss.extensions.api.AuthorOperation;
import ro.dalvetec.ecss.extensions.api.AuthorOperationException;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorOperationWithResult;
import ro.dalvetec.ecss.extensions.api.webapp.WebappRestSafe;
import ro.dalvetec.servlet.errors.RestResponseException;
import ro.dalvetec.servlet.patches.Selection;
import ro.dalvetec.servlet.util.FormParams;

/**
 * Runs the editor operations that the client asks for on an open document.
 */
@Path("/rest/v27.1.0/actions")
public class RESTActionsManager {

  private static final ObjectMapper JSON = new ObjectMapper();

  private final ServletDocumentModelCache modelCache = ServletDocumentModelCache.getInstance();

  /**
   * Runs an operation on a document. Only the operations marked {@link WebappRestSafe} run.
   *
   * @param docId The document id or URL.
   * @param className The class name of the operation.
   * @param args The arguments, a JSON object (strings, booleans); none when absent.
   * @param selection The caret and selection to run with, as URI-encoded JSON (positions relative to
   *          the document's nodes, as the peer selection takes); the document's own when absent.
   * @return The result of an {@link AuthorOperationWithResult}, nothing for an
   *         {@link AuthorOperation}.
   */
  @POST
  @Path("operation/{docId}")
  @Produces(MediaType.TEXT_PLAIN + ";charset=UTF-8")
  @NoCache
  public String invokeOperation(@PathParam("docId") String docId, @FormParam("className") String className,
      @FormParam("args") String args, @FormParam(FormParams.SELECTION) Selection selection) {
    Object operation = createOperation(className);
    Map<String, Object> argValues = readJson(args, Map.class, Collections.emptyMap());
    ServletDocumentModel model = modelCache.getDocumentModelById(docId);
    try {
      AuthorDocumentModel documentModel = model.getAuthorDocumentModel();
      if (selection != null) {
        RESTDocumentManager.placeSelection(documentModel, selection);
      }
      if (operation instanceof AuthorOperationWithResult) {
        return ((AuthorOperationWithResult) operation).doOperation(documentModel, argValues::get);
      }
      ((AuthorOperation) operation).doOperation(documentModel.getAuthorAccess(), argValues::get);
      return null;
    } catch (AuthorOperationException | IllegalArgumentException e) {
      throw new RestResponseException(e.getMessage(), Response.Status.BAD_REQUEST, "operation_error", e);
    } finally {
      modelCache.releaseDocument(docId);
    }
  }

  /**
   * @param className The class name of an operation.
   * @return A new operation of that class.
   * @throws RestResponseException 403 unless it is an operation marked {@link WebappRestSafe}.
   */
  private static Object createOperation(String className) {
    Class<?> operationClass;
    try {
      operationClass = Class.forName(String.valueOf(className), false, RESTActionsManager.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      operationClass = null;
    }
    if (operationClass == null || !operationClass.isAnnotationPresent(WebappRestSafe.class)
        || !(AuthorOperation.class.isAssignableFrom(operationClass)
            || AuthorOperationWithResult.class.isAssignableFrom(operationClass))) {
      throw new RestResponseException("Operation not allowed: " + className, Response.Status.FORBIDDEN,
          "operation_not_allowed");
    }
    try {
      return operationClass.getConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * @param json A JSON text, may be <code>null</code>.
   * @param type The type to read.
   * @param absent The value when the text is <code>null</code>.
   * @return The value read.
   * @throws RestResponseException 400 when the text is not JSON of that type.
   */
  private static <T> T readJson(String json, Class<?> type, T absent) {
    if (json == null) {
      return absent;
    }
    try {
      return (T) JSON.readValue(json, type);
    } catch (IOException e) {
      throw new RestResponseException(e.getMessage(), Response.Status.BAD_REQUEST, "bad_request", e);
    }
  }
}
