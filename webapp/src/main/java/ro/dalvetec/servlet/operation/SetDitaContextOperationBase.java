package ro.dalvetec.servlet.operation;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.util.Equaler;
import ro.dalvetec.ecss.extensions.api.ArgumentsMap;
import ro.dalvetec.ecss.extensions.api.AuthorAccess;
import ro.dalvetec.ecss.extensions.api.AuthorOperationException;
import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorOperationWithResult;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.URLStreamHandlerWithContextUtil;
import ro.dalvetec.ecss.webapp.dita.DITAMapLoadingException;
import ro.dalvetec.ecss.webapp.dita.WebappDITAAccess;
import ro.dalvetec.exml.workspace.api.editor.page.author.actions.AuthorActionsProvider;
import ro.dalvetec.exml.workspace.api.editor.page.ditamap.model.DITAMapModel;
import ro.dalvetec.servlet.ditamap.SimpleDITAMapTree;
import ro.dalvetec.servlet.util.SecurityUtil;

/**
 * Base for operations that attach a DITA map and an optional DITAVAL filter to the edited
 * document. Results are RESULT_SUCCESS, RESULT_FAIL, or the map tree as JSON when rendering.
 */
public abstract class SetDitaContextOperationBase extends AuthorOperationWithResult {
  
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(SetDitaContextOperationBase.class);
  
  protected static final String RESULT_SUCCESS = "SUCCESS";
  protected static final String RESULT_FAIL = "FAIL";
  protected static final String ARGUEMNT_RENDER = "render";

  /**
   * When the actions provider or this action is missing, refreshing references does nothing.
   */
  private static final String REFRESH_REFERENCES_ACTION_ID = "Author/Refresh_references";


  /**
   * Sets the DITA context on the edited documented and returns the operation
   * result as JSON string.
   * <p>
   * A successful operation will have the string 'SUCCESS' and
   * 'FAIL' otherwise.
   * 
   * @param model Document model.
   * @param ditavalUrl Optional. The URL to a DITAVAL file.
   * @param ditamapUrl Optional. The URL to a DITAMAP file.
   * @param renturnMapRepresentation true to return map data model as a JSON string.
   * 
   * @return Result object as a JSON string.
   */
  protected String setDitaContextAndGetResult(AuthorDocumentModel model, URL ditamapUrl, URL ditavalUrl, boolean renturnMapRepresentation) {
    // Rendering takes precedence over filtering. The filter path is used when a DITAVAL URL is
    // given or there is no map (it removes the context); otherwise only the map is set.
    String result;
    if (renturnMapRepresentation) {
      result = setDitamapAndRender(model, ditamapUrl, ditavalUrl);
    } else if (ditavalUrl != null || ditamapUrl == null) {
      result = setDitamapAndFilter(model, ditamapUrl, ditavalUrl); 
    } else {
      result = setDitamap(model, ditamapUrl);
    }
    
    return result;
  }
  
  
  
  /**
   * Validate the given URL.
   * 
   * @param url URL to validate.
   * 
   * @throws AuthorOperationException If URL is not allowed to be readed.
   */
  void validateURL(URL url) throws AuthorOperationException {
    // Rejects any URL whose protocol SecurityUtil disallows, before anything is loaded from it.
    if (!SecurityUtil.isProtocolAllowed(url)) {
      throw new AuthorOperationException("file protocol is disabled");
    }   
  }

  
  
  private String setDitamap(AuthorDocumentModel model, URL ditamapUrl) {
    String result;
    // References are refreshed only when the map was actually set.
    boolean wasSet = WebappDITAAccess.setDitamap(model, ditamapUrl.toString());
    if (wasSet) {
      // Refresh the links
      refreshReferences(model.getAuthorAccess());

      result = RESULT_SUCCESS;
    } else {
      result = RESULT_FAIL;
    }
    return result;
  }
  
  private String setDitamapAndFilter(AuthorDocumentModel model, URL ditamapUrl, URL ditavalUrl) {
    try {
      setDitamapInternal(model, ditamapUrl, ditavalUrl);
      return RESULT_SUCCESS;
    } catch (DITAMapLoadingException e) {
      // Loading failures become RESULT_FAIL instead of propagating to the caller.
      log.error("Could not set DITA Map and Filter");
      return RESULT_FAIL;
    }
  }

  private String setDitamapAndRender(AuthorDocumentModel model, URL ditamapUrl, URL ditavalUrl) {
    String result = null;
    try {
      DITAMapModel mapModel = setDitamapInternal(model, ditamapUrl, ditavalUrl);
      
      if (ditamapUrl == null) {
        // Without a map there is no tree to serialize, and the context has already been removed by
        // setDitamapInternal.
        result = "{}"; // Emtpy map
      } else {
        // A serialization IOException is also reported as RESULT_FAIL.
        result = new ObjectMapper().writeValueAsString(new SimpleDITAMapTree(mapModel));
      }
    } catch (DITAMapLoadingException | IOException e) {
      log.error("Could not set DITA Map and Filter");
      result = RESULT_FAIL;
    }
    
    return result;
  }

  private DITAMapModel setDitamapInternal(AuthorDocumentModel model, URL ditamapUrl, URL ditavalUrl) throws DITAMapLoadingException {
    AuthorEditorAccess editorAccess = model.getAuthorAccess().getEditorAccess();
    // The old filter is read before the context changes, so old and new can be compared
    // afterwards.
    final String filterUrlStringBefore = (String) editorAccess.getEditingContext().getAttribute("dita.val.url");
    
    DITAMapModel mapModel = null;
    
    if (ditamapUrl != null) {
      mapModel = WebappDITAAccess.createDitaMapModel(ditamapUrl, ditavalUrl);
      WebappDITAAccess.setDitamap(model, mapModel);
    } else {
      // A null map clears the document's DITA context.
      WebappDITAAccess.removeContext(model);
    }
    
    // Refresh viewed document if there is a change in the filter
    final String currentFilterUrlString = ditavalUrl != null ? ditavalUrl.toExternalForm(): null;
    // A full editor refresh happens only when the filter URL string differs from the previous one.
    // Otherwise only the references are refreshed.
    if (!Equaler.verifyEquals(currentFilterUrlString, filterUrlStringBefore)) {
      // Refresh the page
      editorAccess.refresh();
    }
    
    // Refresh the links
    refreshReferences(model.getAuthorAccess());
    
    return mapModel;
  }
  
  /**
   * Refresh references. This will trigger generating dynamic content, including
   * the resolving of dita links.
   * 
   * @param authorAccess Author access.
   */
  private void refreshReferences(AuthorAccess authorAccess) {
    final AuthorActionsProvider actionsProvider = authorAccess.getEditorAccess().getActionsProvider();
    if (actionsProvider != null) {
      final Object refreshRefsAction = actionsProvider.getAuthorCommonActions().get(REFRESH_REFERENCES_ACTION_ID);
      if (refreshRefsAction != null) {
        actionsProvider.invokeAction(refreshRefsAction);
      }
    }
  }



  /**
   * Get an URL from an operation parameter.
   * @param args Operation arguments.
   * @param name Name of the parameter to get.
   * @param documentUrl URL of the current edited document.
   * @return The URL of the parameter.
   */
  protected Optional<URL> getUrlParameter(ArgumentsMap args, String name, URL documentUrl) {
    // Returns empty for a missing, non-string or empty-string value. A non-empty string that is
    // not a URL throws IllegalArgumentException instead.
    Optional<URL> maybeUrlValue = Optional.empty();
    Object value = args.getArgumentValue(name);
    if (value instanceof String) {
      try {
        String valueString = (String) value;
        if (!valueString.isEmpty()) {
          URL urlValue = new URL(valueString);
          // The parameter URL is given the same context id as the edited document's URL.
          URLStreamHandlerWithContextUtil.getInstance().copyContextId(documentUrl, urlValue);
          maybeUrlValue = Optional.of(urlValue);
        }
      }
      catch (MalformedURLException e) {
        throw new IllegalArgumentException("Argument '" + name + "' with value '" + value + "' is not an URL.", e);
      }
    }
    return maybeUrlValue;
  }
}
