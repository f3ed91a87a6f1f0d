package ro.dalvetec.basic.contenttypes;

import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;

/**
 * Content types constants.
 */
@SkipObfuscate(
    classes = SkipLevel.NOT_SPECIFIED, 
    fields = SkipLevel.PUBLIC, 
    methods = SkipLevel.NOT_SPECIFIED)
public interface ContentTypes {
  /**
   * XML content type
   */
  public static final String XML_CONTENT_TYPE = "text/xml";
  /**
   * PHP content type
   */
  public static final String PHP_CONTENT_TYPE = "text/php";
  /**
   * XSL content type
   */
  public static final String XSL_CONTENT_TYPE = "text/xsl";
  /**
   * XSPEC content type
   */
  public static final String XSPEC_CONTENT_TYPE = "text/xspec";
  /**
   * Ant content type
   */
  public static final String ANT_CONTENT_TYPE = "text/ant";
  /**
   * WSDL content type
   */
  public static final String WSDL_CONTENT_TYPE = "text/wsdl";
  /**
   * XSD content type
   */
  public static final String XSD_CONTENT_TYPE = "text/xsd";
  /**
   * XPROC content type
   */
  public static final String XPROC_CONTENT_TYPE = "text/xproc";
  /**
   * DTD content type
   */
  public static final String DTD_CONTENT_TYPE = "text/dtd";
  /**
   * Plain text content type
   */
  public static final String PLAIN_TEXT_CONTENT_TYPE = "text/plain";
  /**
   * CSS content type
   */
  public static final String CSS_CONTENT_TYPE = "text/css";
  /**
   * LESS content type
   */
  public static final String LESS_CONTENT_TYPE = "text/less";
  /**
   * MD - Markdown content type
   */
  public static final String MD_CONTENT_TYPE = "text/markdown";
  /**
   * Java content type
   */
  public static final String JAVA_CONTENT_TYPE = "text/java";
  /**
   * JavaScript content type
   */
  public static final String JAVASCRIPT_CONTENT_TYPE = "text/javascript";
  /**
   * JSON content type
   */
  public static final String JSON_CONTENT_TYPE = "text/json";
  /**
   * C content type
   */
  public static final String C_CONTENT_TYPE = "text/c";
  /**
   * CPP content type
   */
  public static final String CPLUSPLUS_CONTENT_TYPE = "text/cc";
  /**
   * Batch file content type
   */
  public static final String BATCH_CONTENT_TYPE = "text/batch";
  /**
   * Shell file content type
   */
  public static final String SHELL_CONTENT_TYPE = "text/shell";
  /**
   * Properties file content type
   */
  public static final String PROPERTIES_CONTENT_TYPE = "text/properties";
  /**
   * SQL text file content type
   */
  public static final String SQL_CONTENT_TYPE = "text/sql";
  /**
   * Perl text file content type
   */
  public static final String PERL_CONTENT_TYPE = "text/perl";
  /**
   * RNG content type
   */
  public static final String RNG_CONTENT_TYPE = "text/rng";
  /**
   * RNC content type
   */
  public static final String RNC_CONTENT_TYPE = "text/rnc";
  /**
   * NVDL content type
   */
  public static final String NVDL_CONTENT_TYPE = "text/nvdl";
  /**
   * XQuery content type
   */
  public static final String XQUERY_CONTENT_TYPE = "text/xquery";
  /**
   * XPath content type
   */
  public static final String XPATH_CONTENT_TYPE = "text/xpath";
  /**
   * Schematron content type
   */
  public static final String SCHEMATRON_CONTENT_TYPE = "text/sch";
  /**
   * Python file content type
   */
  public static final String PYTHON_CONTENT_TYPE = "text/python";
  /**
   * HTML content type
   */
  public static final String HTML_CONTENT_TYPE = "text/html";
  /**
   * SVG content type
   */
  public static final String SVG_CONTENT_TYPE = "text/svg";
  /**
   * Content type for a plain text file with unspecified content.
   */
  public static final String ANY_CONTENT_TYPE = "text/any";
  /**
   * Zip content.
   */
  public static final String ZIP_CONTENT_TYPE = "application/zip";
  /**
   * The DITAMAP content type.
   */
  public static final String DITAMAP_CONTENT_TYPE = "application/ditamap";
  /**
   * The IMAGE content type.
   */
  public static final String IMAGE_CONTENT_TYPE = "application/image";
}
