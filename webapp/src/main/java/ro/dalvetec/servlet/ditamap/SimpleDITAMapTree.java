package ro.dalvetec.servlet.ditamap;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.ecss.webapp.dita.WebappDITAAccess;
import ro.dalvetec.exml.workspace.api.editor.page.ditamap.model.DITAMapModel;

/**
 * A DITA Map tree representation.
 */
public class SimpleDITAMapTree {

  private static final Logger log = LoggerFactory.getLogger(SimpleDITAMapTree.class);

  /**
   * The root. 
   */
  private SimpleDITAMapNode root;
  
  /**
   * The URL of the DITA map.
   */
  private String ditamapUrl;

  /**
   * The DITA map model.
   */
  private DITAMapModel mapModel;

  /**
   * DITA map tree information.
   */
  private DITAMapTreeInfo treeInfo;

  /**
   * Constructor.
   * @param mapModel Map model.
   */
  public SimpleDITAMapTree(DITAMapModel mapModel) {
    this(mapModel, mapModel.getController().getAuthorDocumentNode().getRootElement());
  }

  /**
   * Constructor.
   * @param mapModel Map model.
   * @param treeRoot The element of the map at the root of the tree.
   */
  public SimpleDITAMapTree(DITAMapModel mapModel, AuthorElement treeRoot) {
    this.mapModel = mapModel;
    // One stack cache is shared by every node of this tree, and each tree gets a new one.
    Map<AuthorNode, Set<String>> stackCache = new HashMap<AuthorNode, Set<String>>();
    // Filtered content is not excluded: such nodes stay in the tree and are only flagged.
    treeInfo = new DITAMapTreeInfo(mapModel, false, stackCache);
    // The whole tree is built in the constructor, recursing once per nesting level.
    root = createNode(treeRoot);
  }

  /**
   * Get the root node.
   * @return The root node.
   */
  @JsonProperty(value = "root") 
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public SimpleDITAMapNode getRoot() {
    return root;
  }

  /**
   * Set the DITA Map URL.
   * 
   * @param ditamapUrl The map URL.
   */
  public void setDitamapUrl(String ditamapUrl) {
    // Not set by the constructor. Until it is set the URL is null and omitted from the JSON.
    this.ditamapUrl = ditamapUrl;
  }

  /**
   * Gets the DITA map URL.
   * 
   * @return The map URL.
   */
  @JsonProperty(value = "ditamapUrl")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getDitamapUrl() {
    return ditamapUrl;
  }

  /**
   * Compute a node starting from a tree model node and it's info.
   * @param treeModelNode The tree model node.
   * @return the computed node.
   */
  private SimpleDITAMapNode createNode(AuthorElement treeModelNode) {
    // The fast title may not be final; the node records that through titleComputed.
    ro.dalvetec.ecss.webapp.dita.DITAMapEntryTitleInfo titleInfo = WebappDITAAccess.getDitamapEntryTitleFast(mapModel, treeModelNode);
    SimpleDITAMapNode node = treeInfo.getNode(treeModelNode, titleInfo);

    // Children come from the same tree filter as the node finder, in document order, with mapref
    // content under the mapref.
    for (AuthorElement child : treeInfo.getChildren(treeModelNode)) {
      node.addChild(createNode(child));
    }

    return node;
  }

}
