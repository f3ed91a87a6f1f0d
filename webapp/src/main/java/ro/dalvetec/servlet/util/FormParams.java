/*
 * Collects form parameter names as string constants, so code that writes request forms and code
 * that reads them spell each name the same way; the class holds no state and its private
 * constructor keeps it from being instantiated.
 */
package ro.dalvetec.servlet.util;

public class FormParams {
  public static final String LOCATION = "location";
  public static final String URL = "url";
  public static final String DITAVAL = "ditaval";
  public static final String USER_NAME = "userName";
  public static final String MARKERS_IDS = "markersIds";
  public static final String AS_LINK = "asLink";
  public static final String ATTRIBUTE_NAME = "attributeName";
  public static final String ATTRIBUTE_VALUE = "attributeValue";
  public static final String ATTRIBUTES = "attributes";
  public static final String BACKSPACE = "backspace";
  public static final String COMMENT = "comment";
  public static final String COUNT = "count";
  /**
   * distance, like referenceNodeId and sentinelType, is the unprefixed counterpart of a start/end
   * pair further down.
   */
  public static final String DISTANCE = "distance";
  public static final String DITAMAP_URL = "ditamapUrl";
  public static final String DISPLAY_NAME = "displayName";
  public static final String TYPE = "type";
  public static final String DOC_ID = "docId";
  /**
   * The four end names pair with startDistance, startReferenceNodeId, startSentinelType and
   * startOffset below, so both ends of a range use matching field names.
   */
  public static final String END_DISTANCE = "endDistance";
  public static final String END_REFERENCE_NODE_ID = "endReferenceNodeId";
  public static final String END_SENTINEL_TYPE = "endSentinelType";
  public static final String END_OFFSET = "endOffset";
  /**
   * The value is fileURL with a capital URL, whereas URLParams.FILE_URL is fileUrl; parameter
   * names are matched case-sensitively, so the two are not interchangeable.
   */
  public static final String FILE_URL = "fileURL";
  public static final String FORMAT = "format";
  public static final String HTML = "html";
  public static final String IS_BACKWARDS = "isBackwards";
  public static final String MARKER_ID = "markerId";
  public static final String MATCH_CASE = "matchCase";
  public static final String MODE = "mode";
  public static final String NEW_WORD = "newWord";
  public static final String NODE_ID = "nodeId";
  public static final String OLD_WORD = "oldWord";
  public static final String PARENT_ID = "parentId";
  public static final String REPLY_COMMENT = "replyComment";
  public static final String REVIEWER_NAME = "reviewerName";
  public static final String SENTINEL_TYPE = "sentinelType";
  public static final String START_DISTANCE = "startDistance";
  public static final String START_REFERENCE_NODE_ID = "startReferenceNodeId";
  public static final String START_SENTINEL_TYPE = "startSentinelType";
  public static final String START_OFFSET = "startOffset";
  public static final String TAGS_DISPLAY_MODE = "tagsDisplayMode";
  /**
   * targetURL here and targetUrl in TARGETUrl below differ only in case and name separate
   * parameters.
   */
  public static final String TARGET_URL = "targetURL";
  public static final String BASE_URL = "baseURL";
  public static final String REFERENCE_NODE_ID = "referenceNodeId";
  /**
   * Same letters as TARGET_URL except for case, so the receiving code must read exactly this
   * spelling.
   */
  public static final String TARGETUrl = "targetUrl";
  public static final String TEXT = "text";
  public static final String SYNC = "sync";
  public static final String TEXT_TO_FIND = "textToFind";
  public static final String TEXT_TO_REPLACE = "textToReplace";
  public static final String TO_EDIT = "toEdit";
  public static final String VALUE = "value";
  public static final String VALID = "valid";
  public static final String WHOLE_WORDS = "wholeWords";
  public static final String WORD_LEVEL = "wordLevel";
  public static final String XML = "xml";
  /**
   * A flag indicating if the authoer should generate CSS titles.
   */
  public static final String CSS_TITLES = "cssTitles";
  /**
   * Has the same value as URLParams.SELECTION.
   */
  public static final String SELECTION = "selection";
  /** Expanded Ask variables */
  public static final String EXPANDED_ASK_VARIABLES= "expandedAskVariables";
  
  /**
   * Whether to confirm file overwrite. 
   */
  public static final String CONFIRM_FILE_OVERWIRTE = "confirmOverwrite";
  
  /**
   * Selected intervals.
   */
  public static final String SELECTED_INTERVALS = "selectedIntervals";
  /**
   * Content of the insert operation. 
   */
  public static final String CONTENT = "content";

  /**
   * The ID of the check-in room.
   */
  public static final String ROOM_ID = "roomId";
  /**
   * The type of the check-in room.
   */
  public static final String ROOM_TYPE = "roomType";


  /** Parameter that tells us if whole column is selected */
  public static final String IS_A_COLUMN_SELECTED = "isAColumnSelected";

  /** Parameter that tells us if only rows is selected*/
  public static final String ROWS_SELECTED = "onlyRowsSelected";

  /**
   * Matches URLParams.DITA_PROJECT_URL, just as DITA_PROJECT_CONTEXT_ID below matches its
   * URLParams twin.
   */
  public static final String DITA_PROJECT_URL = "ditaProjectUrl";

  /** Context id used for recovering the expanded text templates definition. */
  public static final String DITA_PROJECT_CONTEXT_ID = "ditaProjectContextId";

  /**
   * Hidden constructor
   */
  private FormParams() {}
}
