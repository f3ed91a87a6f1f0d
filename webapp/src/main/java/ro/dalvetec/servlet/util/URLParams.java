/*
 * Gathers URL query parameter names as string constants, so request builders and handlers agree on
 * spelling; the final class with a private constructor is never instantiated or subclassed.
 */
package ro.dalvetec.servlet.util;

/**
 * Defines strings that can be used as url parameters.
 */
public final class URLParams {
  public static final String ACTION_ID = "actionId";
  public static final String ANCHOR = "anchor";
  public static final String ATTR_NAME = "attrName";
  public static final String SERVER_DEPLOYMENT_ID = "serverDeploymentId";
  public static final String DESCR_FILE_URL = "descrFileUrl";
  public static final String DESCRIPTOR_LOCATION = "descriptorLocation";
  /**
   * docId and documentID below are two different parameter names; a handler reads only the one it
   * asks for.
   */
  public static final String DOC_ID = "docId";
  public static final String DOC_DISPOSE_ID = "docDisposeId";
  public static final String ROOM_ID = "roomId";
  public static final String DOCUMENT_ID = "documentID";
  public static final String END_OFFSET = "endOffset";
  public static final String ERR_PLUGIN_KEY = "errPluginKey";
  public static final String FILE_NAME = "fileName";
  /**
   * fileUrl differs in case from FormParams.FILE_URL (fileURL), so each name must be used with its
   * own class's constant.
   */
  public static final String FILE_URL = "fileUrl";
  public static final String FRAMEWORK_ID = "frameworkId";
  public static final String HASH = "hash";
  public static final String HASH_LIST = "hashList";
  public static final String HDPI = "hdpi";
  public static final String ID = "id";
  public static final String RECOMPUTE_TITLES = "recomputeTitles";
  public static final String IDS = "ids";
  public static final String NAME = "name";
  public static final String PATH = "path";
  public static final String REDIRECT_QUERY_PARAMS = "redirectQueryParams";
  public static final String NODE_ID = "nodeId";
  /**
   * Spelled targetURL, the same as FormParams.TARGET_URL.
   */
  public static final String TARGET_URL = "targetURL";
  public static final String USER_ID = "userID";
  public static final String TYPE = "type";
  public static final String MARKER_ID = "markerId";
  public static final String RESOURCE_URL = "resourceURL";
  public static final String SAVE = "save";
  public static final String SELECTION = "selection";
  public static final String SESSION_CACHE = "sessionCache";
  public static final String TIMEOUT = "timeout";
  public static final String URL = "url";
  public static final String DITA_PROJECT_URL = "ditaProjectUrl";
  public static final String USER_NAME = "userName";
  /**
   * Uses an underscore, unlike the camelCase names around it, so it must be sent exactly as
   * upload_destination.
   */
  public static final String UPLOAD_DESTINATION = "upload_destination";
  public static final String VERSION = "version";
  /**
   * ditaval, like ditaProjectUrl above and ditaProjectContextId below, has the same value as its
   * FormParams counterpart.
   */
  public static final String DITAVAL = "ditaval";
  /** Context id used for recovering the expanded text templates definition. */
  public static final String DITA_PROJECT_CONTEXT_ID = "ditaProjectContextId";
  public static final String MAP = "map";
  public static final String SHOW_EXCLUDED_CONTENT = "showExcludedContent";
  /**
   * Document content provider type: xml, text, css.
   */
  public static final String PROVIDER = "provider";

  /**
   * Hidden constructor
   */
  private URLParams() {}
}
