package ro.dalvetec.servlet.patches;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.FormParam;

import ro.dalvetec.basic.util.NumberParserUtil;
import ro.dalvetec.servlet.ServletUtil;

/**
 * Represents the selection of a peer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Selection {

  /**
   * startDistance: the distance from the start reference node to the start
   * of the selection 
   * It can be negative when the anchor or the focus of the selection is at
   * the left of the startReferenceNodeId.
   * 
   * endDistance: the distance to the end reference node to the end of the
   * selection.
   * It can be negative when the anchor or the focus of the selection is at
   * the left of the endReferenceNodeId.
   * 
   * The sentinel value is the type of the sentinel used as reference for 
   * the positioning (BEFORE or AFTER). 
   * 
   * The reference node id is the id of the node used as reference for
   * the positioning of the selection.
   * 
   * The isBackwards parameter has the following meaning:
   * - if it is false, the focus is at the end offset and the anchor is at the
   *   start offset.
   * - if is is true, the focus is at the start offset and the anchor is at the
   *   end offset.
   */
  @FormParam("isBackwards")
  public boolean isBackwards;
  
  @FormParam("startDistance")
  public int startDistance;
  
  @FormParam("startReferenceNodeId")
  public long startReferenceNodeId;
  
  @FormParam("startSentinelType")
  public int startSentinelType;
  
  @FormParam("endDistance")
  public int endDistance;
  
  @FormParam("endReferenceNodeId")
  public long endReferenceNodeId;
  
  @FormParam("endSentinelType")
  public int endSentinelType;
  
  @FormParam("selectedIntervals")
  public List<SelectionInterval> selectedIntervals;

  @FormParam("isAColumnSelected")
  public boolean isAColumnSelected;

  /**
   * The form parameter name differs from the field name, so clients must send "onlyRowsSelected".
   */
  @FormParam("onlyRowsSelected")
  public boolean isTableRowsSelection;

  /**
   * Empty constructor for jersey.
   */
  public Selection() {}

  /**
   * Create a new Selection object.
   * @param start the start caret position
   * @param end the end caret position
   */
  public Selection(CaretPosition start, CaretPosition end) {
    // Selections built this way are forward: the focus is at the end.
    this(start, end, false);
  }

  /**
   * Create a new Selection object from its URI-encoded JSON representation.
   * @param selectionString the URI-encoded JSON selection
   */
  public Selection(String selectionString) {
    try {
      // The input is URI-encoded JSON and must be decoded before parsing. Only the seven
      // positioning fields are read; the interval list and table flags keep their defaults.
      selectionString = ServletUtil.decodeURIComponent(selectionString);
      ObjectMapper mapper = new ObjectMapper();
      HashMap<String, String> map = mapper.readValue(selectionString, new TypeReference<HashMap<String, String>>() {});

      // A missing or non-"true" value gives false.
      isBackwards = Boolean.parseBoolean(map.get("isBackwards"));
      startDistance = NumberParserUtil.parseInt(map.get("startDistance"));
      startReferenceNodeId = NumberParserUtil.parseLong(map.get("startReferenceNodeId"));
      startSentinelType = NumberParserUtil.parseInt(map.get("startSentinelType"));
      endDistance = NumberParserUtil.parseInt(map.get("endDistance"));
      endReferenceNodeId = NumberParserUtil.parseLong(map.get("endReferenceNodeId"));
      endSentinelType = NumberParserUtil.parseInt(map.get("endSentinelType"));

    } catch (IOException | ro.dalvetec.basic.util.NumberFormatException e) {
      // Both parse and number errors become unchecked, carrying the decoded string.
      throw new RuntimeException("Invalid selection string: " + selectionString, e);
    }
  }
  /**
   * Create a new Selection object.
   * @param start the start caret position
   * @param end the end caret position
   * @param isBackwards true if the focus is at the start position
   */
  public Selection(CaretPosition start, CaretPosition end, boolean isBackwards) {
    
    this.isBackwards = isBackwards;

    this.startDistance = start.distance;
    this.startReferenceNodeId = start.nodeId;
    this.startSentinelType = start.sentinelType;
    
    this.endDistance = end.distance;
    this.endReferenceNodeId = end.nodeId;
    this.endSentinelType = end.sentinelType;
  }
  
  /**
   * Getters are excluded from JSON, so only the public fields are serialized.
   */
  @JsonIgnore
  public CaretPosition getStartCaretPosition() {
    // Each call builds a new position, so changing it does not affect this selection.
    return new CaretPosition(startReferenceNodeId, startSentinelType, startDistance);
  }
  
  @JsonIgnore
  public CaretPosition getEndCaretPosition() {
    return new CaretPosition(endReferenceNodeId, endSentinelType, endDistance);
  }
  
  @JsonIgnore
  public boolean isBackwards() {
    return isBackwards;
  }
  
  @JsonIgnore
  public boolean isCollapsed() {
    // Compares the stored triples, not resolved offsets. Two different triples that point at the
    // same offset are not seen as collapsed.
    return startReferenceNodeId == endReferenceNodeId
        && startSentinelType == endSentinelType
        && startDistance == endDistance;
  }
  
  @JsonIgnore
  public CaretPosition getFocus() {
    // When backwards, the focus is the start and the anchor is the end.
    return isBackwards ? getStartCaretPosition() : getEndCaretPosition();
  }
  
  @JsonIgnore
  public CaretPosition getAnchor() {
    return isBackwards ? getEndCaretPosition() : getStartCaretPosition();
  }
  
  @Override
  public String toString() {
    return "startNode: " + startReferenceNodeId + "; startSentinelType: " + startSentinelType + "; startDistance: "
        + startDistance + "; endNode: " + endReferenceNodeId + "; endSentinelType: " + endSentinelType + "; endDistance: "
        + endDistance + ";";
  }
}
