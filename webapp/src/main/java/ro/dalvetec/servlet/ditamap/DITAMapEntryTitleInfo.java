package ro.dalvetec.servlet.ditamap;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * POJO for a DITA map entry title information.
 */
public class DITAMapEntryTitleInfo {
  
  /**
   * The node ID of the entry.
   */
  private final long nodeID;
  
  /**
   * The computed title.
   */
  private final String title;

  /**
   * The computed tooltip.
   */
  private String tooltip;
  
  /**
   * The icon type.
   */
  private final String iconPath;

  /**
   * <code>true</code> if the entry is missing or incomplete.
   */
  private boolean missingOrIncomplete;

  /**
   * <code>true</code> if the title is the final one (not pending computation). 
   */
  private boolean isFinal;

  /**
   * Constructor.
   * 
   * @param nodeID The node ID.
   * @param title The title to use.
   * @param tooltip The tooltip to use.
   * @param iconPath The icon ID.
   * @param isMissingOrIncomplete <code>true</code> if the topic is missing or it is incomplete.
   * @param isFinal <code>true</code> if the returned title is final.
   */
  public DITAMapEntryTitleInfo(long nodeID, String title, String tooltip, String iconPath, boolean isMissingOrIncomplete, boolean isFinal) {
    super();
    this.nodeID = nodeID;
    this.title = title;
    this.tooltip = tooltip;
    this.iconPath = iconPath;
    this.missingOrIncomplete = isMissingOrIncomplete;
    // When isFinal is false the title may still be pending, and the client is expected to request
    // it again later.
    this.isFinal = isFinal;
  }

  /**
   * Gets the computed title.
   * 
   * @return The computed title.
   */
  @JsonProperty(value = "title")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getTitle() {
    return title;
  }

  /**
   * Gets the computed icon type.
   * <p>
   * If <code>null</code>, then a default icon is used.
   * 
   * @return The icon path.
   */
  @JsonProperty(value = "iconPath")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getIconType() {
    return iconPath;
  }
  
  /**
   * Gets <code>true</code> if the entry is missing or is incomplete.
   * 
   * @return <code>true</code> if the entry is missing or is incomplete.
   */
  @JsonProperty(value = "missingOrIncomplete")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public boolean isMissingOrIncomplete() {
    // A primitive is never null, so NON_NULL has no effect here and the flag is always written.
    return missingOrIncomplete;
  }
  
  /**
   * Gets the author ID of the node.
   * 
   * @return the author ID of the node.
   */
  @JsonProperty(value = "nodeID")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public long getNodeID() {
    // Always written to the JSON for the same reason.
    return nodeID;
  }
  
  /**
   * Gets the tooltip to use for this entry.
   * 
   * @return the tooltip to use for this entry.
   */
  @JsonProperty(value = "tooltip")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getTooltip() {
    // Omitted from the JSON when null, as are title and iconPath.
    return tooltip;
  }
  
  /**
   * Returns <code>true</code> if this is the final title and <code>false</code> to call the same API later.
   * 
   * @return <code>true</code> if this is the final title and <code>false</code> to call the same API later.
   */
  @JsonProperty(value = "isFinal")
  public boolean isFinal() {
    // Primitive and without an include rule, so it is always present in the JSON.
    return isFinal;
  }
}
