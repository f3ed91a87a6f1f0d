package ro.dalvetec.servlet.operation;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.ecss.extensions.api.ArgumentsMap;
import ro.dalvetec.ecss.extensions.api.AuthorAccess;
import ro.dalvetec.ecss.extensions.api.AuthorExternalObjectInsertionHandler;
import ro.dalvetec.ecss.extensions.api.AuthorOperationException;
import ro.dalvetec.ecss.extensions.api.ExtensionsBundle;
import ro.dalvetec.ecss.extensions.api.ReferenceType;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorOperationWithResult;
import ro.dalvetec.ecss.extensions.api.webapp.WebappRestSafe;
import ro.dalvetec.servlet.ImageTypeDetector;

/**
 * An operation which inserts an external object in the edited document.
 * 
 */
@WebappRestSafe
public class InsertExternalObjectOperation extends AuthorOperationWithResult {
  
	/**
	 * Logger for logging.
	 */
	private static final Logger log = LoggerFactory.getLogger(InsertExternalObjectOperation.class);

	/**
	 * Returns "success" once the insertion has been handed on, or "no_url" when no URL could be
	 * built from the "url" argument.
	 */
	@Override
  public String doOperation(AuthorDocumentModel model, ArgumentsMap args) throws AuthorOperationException {
    String result = "success";
    URL url = null;
    try {
      // A missing "url" argument also ends up here, because new URL(null) throws
      // MalformedURLException.
      url = new URL((String) args.getArgumentValue("url"));
    } catch (MalformedURLException e) {
    	log.error(e.getMessage(), e);
      result = "bad_url";
    }
    
    if (url != null) {
      ReferenceType referenceType = getReferenceType((String) args.getArgumentValue("type"), url);

      // Insert the external object in the document.
      handleTopicRefInsertUrl(model.getAuthorAccess(), url, referenceType);
    } else {
      result = "no_url";
    }
    
    return result;
  }
  
  /**
   * Handle the insertion of an URL into the document.
   * @param authorAccess - The author access
   * @param url - The URL to insert
   * @param referenceType - The reference type
   * 
   * @throws AuthorOperationException
   */
  private static void handleTopicRefInsertUrl(final AuthorAccess authorAccess, final URL url, ReferenceType referenceType) throws AuthorOperationException { 
    boolean success = false;
    ExtensionsBundle authorExtensionsBundle = authorAccess.getEditorAccess().getExtensionsBundle();
    if (authorExtensionsBundle != null) {
      AuthorExternalObjectInsertionHandler htmlInserter = null;
      htmlInserter = authorExtensionsBundle.createExternalObjectInsertionHandler();
     
      if (htmlInserter != null) {
        // Do the insertion.
        success = true;
        // The URL and reference type lists are positional: the type at index 0 applies to the URL
        // at index 0.
        htmlInserter.insertURLs(authorAccess, Arrays.asList(url), Arrays.asList(referenceType), 3);
      }
    }
    
    // Reached when there is no extensions bundle or no insertion handler; the user sees an error
    // and no exception is thrown.
    if (!success) {
      // Nothing was handled, show an error message
      authorAccess.getWorkspaceAccess().showErrorMessage("Extensions bundle does not support inserting URLs");
    }
  }

  /**
   * Get the reference type for the specified URL.
   * @param referenceType The raw reference type as provided in the operation argument.
   * @param url The refered URL.
   * 
   * @return The reference type.
   */
  private ReferenceType getReferenceType(String referenceType, URL url) { 
    ReferenceType ref = null;
    
    try {
      // An explicit type must name a ReferenceType constant, case-insensitively after trimming,
      // e.g. " web_reference " becomes WEB_REFERENCE. A null or unknown type is guessed from the
      // URL instead.
      ref = ReferenceType.valueOf(referenceType.trim().toUpperCase());
    } catch (IllegalArgumentException | NullPointerException e) {
      String protocol = url.getProtocol();
      String fileExtension =  URLUtil.getExtension(URLUtil.extractFileName(url));
      // The image extension is checked first, so an http URL to a .png becomes IMAGE_REFERENCE.
      // Anything else that is not http or https, such as file:, becomes XML_REFERENCE.
      if(ImageTypeDetector.isImageExtension(fileExtension)) {
        ref = ReferenceType.IMAGE_REFERENCE;
      } else if (protocol.equals("https") || protocol.equals("http")) {
        ref = ReferenceType.WEB_REFERENCE;
      } else {
        ref = ReferenceType.XML_REFERENCE;
      }
    }    
    return ref;
  }

}
