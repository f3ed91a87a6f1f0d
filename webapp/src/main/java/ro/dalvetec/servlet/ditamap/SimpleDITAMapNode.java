package ro.dalvetec.servlet.ditamap;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple DITA map node.
 */
public class SimpleDITAMapNode {

  /**
   * The node type.
   */
  public enum NodeType {
    /**
     * A map.
     */
    MAP,
    
    /**
     * A mapref.
     */
    MAPREF,
    
    /**
     * A keydef.
     */
    KEYDEF,
    
    /**
     * Other types of nodes not relevant.
     */
    OTHER
  };

  /**
   * The title.
   */
  private final String title;

  /**
   * The children.
   */
  private List<SimpleDITAMapNode> children;

  /**
   * The node type.
   */
  private final NodeType nodeType;

  /**
   * The HREF.
   */
  private final String href;

  /**
   * Flag specifying if we had a title computed for this node.
   */
  private final Boolean titleComputed;
  
  /**
   * Flag specifying if this node is filtered out.
   */
  private final Boolean isFilteredOut;

  /**
   * Constructor.
   * 
   * @param title           The title.
   * @param nodeType        The node type.
   * @param href            The HREF.
   * @param titleComputed   Flag specifying if the title was computed.
   * @param isFilteredOut   Flag specifying if the node is filtered out.
   */
  public SimpleDITAMapNode(String title, SimpleDITAMapNode.NodeType nodeType, String href, boolean titleComputed, boolean isFilteredOut) {
    this.title = title;
    this.nodeType = nodeType;
    this.href = href;
    // The flags are stored boxed but always set from primitives, so the getters never unbox a
    // null.
    this.titleComputed = titleComputed;
    this.isFilteredOut = isFilteredOut;
  }
  
  /**
   * Constructor.
   */
  public SimpleDITAMapNode() {
    // All fields are null and both flags false. There are no children until addChild is called.
    this(null, null, null, false, false);
  }

  /**
   * Adds a child to this node.
   * 
   * @param node The child node to add.
   */
  public void addChild(SimpleDITAMapNode node) {
    // The list is created on first use, so a leaf keeps a null list and its "children" key is left
    // out of the JSON.
    if (children == null) {
      children = new ArrayList<SimpleDITAMapNode>();
    }
    children.add(node);
  }
  
  /**
   * Gets the node title. 
   * 
   * @return The node title.
   */
  @JsonProperty("title") 
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getTitle() {
    return title;
  }
  
  /**
   * Gets the node type. 
   * 
   * @return The node type.
   */
  @JsonProperty("nodeType") 
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public NodeType getNodeType() {
    return nodeType;
  }
  
  /**
   * Gets the node href. 
   * 
   * @return The node href.
   */
  @JsonProperty("href") 
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getHref() {
    return href;
  }
  
  /**
   * Gets the node children. 
   * 
   * @return The node children.
   */
  @JsonProperty("children") 
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public List<SimpleDITAMapNode> getChildren() {
    // Returns the field itself, not a copy, and null for a leaf.
    return children;
  }

  /**
   * Returns <code>true</code> if the title for this entry was computed or <code>false</code> otherwise.
   * 
   * @return <code>true</code> if the title for this entry was computed or <code>false</code> otherwise.
   */
  @JsonProperty("titleComputed") 
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  public boolean getTitleComputed() {
    // NON_DEFAULT drops the property when false, so only true is written.
    return titleComputed;
  }
  
  /**
   * Returns <code>true</code> if the node is filtered out or <code>false</code> otherwise.
   * 
   * @return <code>true</code> if the node is filtered out or <code>false</code> otherwise.
   */
  @JsonProperty("isFilteredOut") 
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  public boolean getIsFilteredOut() {
    // False is omitted here as well, so a missing key means false.
    return isFilteredOut;
  }
}
