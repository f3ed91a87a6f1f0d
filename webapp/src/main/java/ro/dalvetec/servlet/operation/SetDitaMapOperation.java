/*
 * Sets a DITA map, and optionally a DITAVAL filter, as the context of the opened document.
 * doOperation reads the "ditamap" and "ditaval" arguments as URLs that carry the document's
 * context id, checks each against the allowed protocols, then hands them and the "render" flag to
 * setDitaContextAndGetResult.
 */
package ro.dalvetec.servlet.operation;

import java.net.URL;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.ecss.extensions.api.ArgumentsMap;
import ro.dalvetec.ecss.extensions.api.AuthorOperationException;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.WebappRestSafe;

/**
 * An operation that sets a DITA map referenced by the editing context of an
 * opened document.
 */
@WebappRestSafe
public class SetDitaMapOperation extends SetDitaContextOperationBase {

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(SetDitaMapOperation.class);


  private static final String ARGUEMNT_DITAVAL = "ditaval";
  private static final String ARGUEMNT_DITAMAP = "ditamap";
  

  @Override
  public String doOperation(AuthorDocumentModel model, ArgumentsMap args) throws AuthorOperationException {
    final URL documentUrl = model.getAuthorAccess().getEditorAccess().getEditorLocation();
    
    // An absent or empty ditamap argument gives an empty Optional and FAIL is returned with the
    // context untouched; a string that is not a URL throws IllegalArgumentException.
    final Optional<URL> maybeDitamapUrl = getUrlParameter(args, ARGUEMNT_DITAMAP, documentUrl);
    if (maybeDitamapUrl.isPresent()) {
      final URL ditamapUrl = maybeDitamapUrl.get();
      validateURL(ditamapUrl);
      final URL ditavalUrl = getUrlParameter(args, ARGUEMNT_DITAVAL, documentUrl).orElse(null);
      if (ditavalUrl != null) {
        validateURL(ditavalUrl);
      }   
      
      // Only a Boolean TRUE value turns on rendering, so a missing argument or the string "true"
      // leaves it off.
      final boolean renderMap = Boolean.TRUE.equals(args.getArgumentValue(ARGUEMNT_RENDER));
      return setDitaContextAndGetResult(model, ditamapUrl, ditavalUrl, renderMap);
    } else {
      return RESULT_FAIL; 
    }
  }
}
