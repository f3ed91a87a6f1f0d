package ro.dalvetec.basic.xml.schema;

/**
 * Constants for schema types.
 *
 */
public interface SchemaTypes {

  /**
   * DTD Schema type.
   */
  public final static int ST_DTD = 1;
  /**
   * XMLSCHEMA type.
   */
  public final static int ST_XMLSCHEMA = 2;
  /**
   * Not specified.
   */
  public final static int ST_NOT_SPECIFIED = 0;
  /**
   * RNC schema type.
   */
  public final static int ST_RNC = 3;
  /**
   * RNG schema type.
   */
  public final static int ST_RNG = 4;
  /**
   * W3C XML Schema + schematron
   */
  public static final int ST_XMLSCHEMA_SCH = 5;
  /**
   * RELAX NG + schematron
   */
  public static final int ST_RNG_SCH = 6;
  
  /* JSON schema */
  public static final int ST_JSON = 8;
  
  /**
   * Schematron
   */
  public static final int ST_SCH = 7;
  /**
   * NVDL Schema
   */
  public static final int ST_NVDL = 9;
  
}
