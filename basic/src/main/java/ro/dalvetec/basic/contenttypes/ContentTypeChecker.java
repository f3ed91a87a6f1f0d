package ro.dalvetec.basic.contenttypes;

/**
 * Utility class that provides various content type related contents/methods.
 *
 */
public class ContentTypeChecker implements ContentTypes{

  /**
   * XML content types. 
   */
  private static final String[] plainXMLContentTypes = {
    XML_CONTENT_TYPE, 
    XSPEC_CONTENT_TYPE, 
    ANT_CONTENT_TYPE, 
    HTML_CONTENT_TYPE, 
    WSDL_CONTENT_TYPE, 
    SVG_CONTENT_TYPE, 
    DITAMAP_CONTENT_TYPE};

  /**
   * Schema types count as XML only when onlyPlainXMLTypes is false; plain types are accepted in
   * both modes.
   */
  private static final String[] schemaContentTypes = {
    XSL_CONTENT_TYPE, 
    XSD_CONTENT_TYPE, 
    RNG_CONTENT_TYPE,
    NVDL_CONTENT_TYPE,
    SCHEMATRON_CONTENT_TYPE,
    XPROC_CONTENT_TYPE};

  /**
   * Cached array of all XML supported content types
   */
  private static String[] allXMLContentTypes = new String[plainXMLContentTypes.length + schemaContentTypes.length];

  static{
    // Static initializers run in textual order, so both source arrays above are already filled
    // here. The plain types go first, then the schema types start at offset
    // plainXMLContentTypes.length: 7 plain and 6 schema give 13 entries, with the schema types at
    // indexes 7 to 12.
    System.arraycopy(plainXMLContentTypes, 0, allXMLContentTypes, 0, plainXMLContentTypes.length);
    System.arraycopy(schemaContentTypes, 0, allXMLContentTypes, plainXMLContentTypes.length,      schemaContentTypes.length);
  }

  /**
   * Check if the given content type is a xml type or not.
   * This will return true for the following types:
   * <ul>
   * <li> {@link ContentTypes#XML_CONTENT_TYPE xml} </li>
   * <li> {@link ContentTypes#HTML_CONTENT_TYPE html} </li>
   * <li> {@link ContentTypes#RNG_CONTENT_TYPE rng} </li>
   * <li> {@link ContentTypes#XSD_CONTENT_TYPE xsd} </li>
   * <li> {@link ContentTypes#XSL_CONTENT_TYPE xsl} </li>
   * <li> {@link ContentTypes#XSPEC_CONTENT_TYPE xspec} </li>
   * <li> {@link ContentTypes#ANT_CONTENT_TYPE ant} </li>
   * <li> {@link ContentTypes#WSDL_CONTENT_TYPE wsdl} </li>
   * <li> {@link ContentTypes#SVG_CONTENT_TYPE svg} </li>
   * <li> {@link ContentTypes#XPROC_CONTENT_TYPE xproc} </li>
   * <li> {@link ContentTypes#NVDL_CONTENT_TYPE nvdl} </li>
   * <li> {@link ContentTypes#SCHEMATRON_CONTENT_TYPE sch} </li>
   * <li> {@link ContentTypes#DITAMAP_CONTENT_TYPE ditamap} </li>
   * </ul>
   * @param contentType The content type to be analyzed
   * @return true if it is a XML content type.
   * @see #isXMLContentType(String, boolean)
   */
  public static final boolean isXMLContentType(String contentType){
    // Passing false means schema types such as XSD or XSL are also reported as XML.
    return isXMLContentType(contentType, false);
  }

  /**
   * Check if the given content type is a xml type or not.
   * If only plain XML types are accepted, this will return true for the following types:
   * <ul>
   * <li> {@link ContentTypes#XML_CONTENT_TYPE xml} </li>
   * <li> {@link ContentTypes#HTML_CONTENT_TYPE html} </li>
   * <li> {@link ContentTypes#WSDL_CONTENT_TYPE wsdl} </li>
   * <li> {@link ContentTypes#XSPEC_CONTENT_TYPE xspec} </li>
   * <li> {@link ContentTypes#ANT_CONTENT_TYPE ant} </li>
   * <li> {@link ContentTypes#SVG_CONTENT_TYPE svg} </li>
   * <li> {@link ContentTypes#DITAMAP_CONTENT_TYPE ditamap} </li>
   * </ul>
   * Otherwise the schema content types are accepted too.
   * @param contentType The content type to be analyzed.
   * @param onlyPlainXMLTypes If true, only the plain XML content types will be returned as being valid.
   * @return true if it is a XML content type.
   * @see #isXMLContentType(String)
   */
  public static final boolean isXMLContentType(String contentType, boolean onlyPlainXMLTypes){
    boolean isXmlCT = false;

    // A null content type is never XML; the method returns false without scanning.
    if (contentType != null) {
      for (int i = 0; i < plainXMLContentTypes.length; i++) {
        if (contentType.equals(plainXMLContentTypes[i])){
          isXmlCT = true;
          break;
        }
      }

      // The schema list is scanned only when no plain type matched and schema types are allowed.
      if (!onlyPlainXMLTypes && !isXmlCT) {
         for (int i = 0; i < schemaContentTypes.length; i++) {
            if (contentType.equals(schemaContentTypes[i])){
              isXmlCT = true;
              break;
            }
          }
      }      
    }

    return isXmlCT;
  }

  /**
   * Get the xml content types known.
   * @return the xml content types.
   */
  public static final String[] getXMLContentTypes(){
    // Every call returns the same cached array, ordered plain types first.
    return allXMLContentTypes;
  }

}
