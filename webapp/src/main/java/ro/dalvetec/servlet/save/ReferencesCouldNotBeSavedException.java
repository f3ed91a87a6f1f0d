package ro.dalvetec.servlet.save;

import java.util.Map;

/**
 * Models an exception thrown when saving unsaved referenced contents.
 */
public class ReferencesCouldNotBeSavedException extends Exception {

  /**
   * Generated serial version UID.
   */
  private static final long serialVersionUID = 908549863432901482L;

  /**
   * Map having as keys the reference URLs for which the save failed and as value the exception error message.
   */
  private final Map<String, String> refUrlToExceptionMessageMap;

  /**
   * Constructor.
   * @param refUrlToExceptionMessageMap The map containing the errors while saving the references.
   */
  public ReferencesCouldNotBeSavedException(Map<String, String> refUrlToExceptionMessageMap) {
    // The message is the map's text form, for example {url=message}, and a null map fails here.
    // The map is kept as given, not copied.
    super(refUrlToExceptionMessageMap.toString());
    this.refUrlToExceptionMessageMap = refUrlToExceptionMessageMap;
  }

  /**
   * Get the map holding all the failed / invalid references.
   * @return The map with references URLs as keys and error message as values.
   */
  public Map<String, String> getRefUrlToExceptionMessageMap() {
    return refUrlToExceptionMessageMap;
  }

}
