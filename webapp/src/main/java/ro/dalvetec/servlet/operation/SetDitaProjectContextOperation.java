/*
 * Sets the DITA context of the opened document from a DITA project file. doOperation reads the
 * project URL argument, parses that resource with an XML project mapper, looks up the map and
 * DITAVAL URLs for the given context id, checks each protocol, and passes them with the "render"
 * flag to setDitaContextAndGetResult.
 */
package ro.dalvetec.servlet.operation;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.ecss.extensions.api.ArgumentsMap;
import ro.dalvetec.ecss.extensions.api.AuthorOperationException;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.WebappRestSafe;
import ro.dalvetec.servlet.ditaproject.DitaProject;
import ro.dalvetec.servlet.ditaproject.DitaProjectMapper;

/**
 * An operation that sets a DITA context data referenced by the editing context of an
 * opened document.
 */
@WebappRestSafe
public class SetDitaProjectContextOperation extends SetDitaContextOperationBase {
  
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(SetDitaProjectContextOperation.class);
  
  private static final String ARGUEMNT_DITA_PROJECT_CONTEXT_ID = "ditaProjectContextId";
  private static final String ARGUEMNT_DITA_PROJECT_URL = "ditaProjectUrl";


  @Override
  public String doOperation(AuthorDocumentModel model, ArgumentsMap args) throws AuthorOperationException {
    final URL documentUrl = model.getAuthorAccess().getEditorAccess().getEditorLocation();
    // The context id is not checked here; it goes as is, even when null, to the project's map and
    // DITAVAL lookups.
    final String ditaProjectContextId = (String) args.getArgumentValue(ARGUEMNT_DITA_PROJECT_CONTEXT_ID);
    final Optional<URL> maybeDitaProjectUrl = getUrlParameter(args, ARGUEMNT_DITA_PROJECT_URL, documentUrl);
    if (maybeDitaProjectUrl.isPresent()) {
      final URL ditaProjectUrl = maybeDitaProjectUrl.get();
      validateURL(ditaProjectUrl);
      
      DitaProjectMapper mapper = DitaProjectMapper.createXmlDitaProjectMapper();
      DitaProject ditaProject;
      try {
        ditaProject = mapper.read(ditaProjectUrl);
      } catch (IOException e) {
        throw new AuthorOperationException("Cannot read DITA Project resource.");
      }

      // A missing map URL is allowed: with no map the base class removes the DITA context, and
      // when rendering it returns the empty JSON object "{}" instead of a map tree.
      final URL ditamapUrl = ditaProject.getMapUrl(ditaProjectContextId);
      if (ditamapUrl != null) {
        validateURL(ditamapUrl);
      }
      
      final URL ditavalUrl = ditaProject.getDitavalUrl(ditaProjectContextId);
      if (ditavalUrl != null) {
        validateURL(ditavalUrl);
      }
      
      final boolean renderMap = Boolean.TRUE.equals(args.getArgumentValue(ARGUEMNT_RENDER));
      return setDitaContextAndGetResult(model, ditamapUrl, ditavalUrl, renderMap);
    } else {
      // Without a project URL nothing is read and the document's context is left unchanged.
      return RESULT_FAIL; 
    }
  }
}
