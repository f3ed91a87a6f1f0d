package ro.dalvetec.servlet.operation;

import ro.dalvetec.diff.api.DiffLicenseCheckerAndRegister;
import ro.dalvetec.ecss.extensions.api.ArgumentsMap;
import ro.dalvetec.ecss.extensions.api.AuthorOperationException;
import ro.dalvetec.ecss.extensions.api.WebappCompatible;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorOperationWithResult;
import ro.dalvetec.ecss.extensions.api.webapp.WebappRestSafe;

/**
 * JSON operation which is used to retrieve the current Diff licensing mode.
 */
@WebappRestSafe
@WebappCompatible
public class GetDiffLicensingModeOperation extends AuthorOperationWithResult {

  /** 
   * Returns the licensing mode as a string. 
   */
  @Override
  public String doOperation(AuthorDocumentModel model, ArgumentsMap args) throws IllegalArgumentException, AuthorOperationException {
    // The model and arguments are ignored; clients receive the mode's toString text.
    return DiffLicenseCheckerAndRegister.getLicenseMode().toString();
  }
}
