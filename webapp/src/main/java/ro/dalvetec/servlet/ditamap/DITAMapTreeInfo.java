package ro.dalvetec.servlet.ditamap;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.ecss.dita.ContextKeyManager;
import ro.dalvetec.ecss.dita.DITAAccess;
import ro.dalvetec.ecss.dita.HrefInfo;
import ro.dalvetec.ecss.extensions.api.node.AttrValue;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.ecss.extensions.api.node.AuthorParentNode;
import ro.dalvetec.ecss.extensions.api.node.AuthorReferenceNode;
import ro.dalvetec.exml.workspace.api.editor.page.ditamap.model.DITAMapModel;

/**
 * Shared helpers for walking a DITA map tree and computing node information. 
 */
class DITAMapTreeInfo {

  /**
   * Name of the attribute 'class' attribute.
   */
  private static final String CLASS_ATTR_NAME = "class";
  
  /**
   * The contained value for the 'map' element class attribute.
   */
  private static final String MAP_CLASS = " map/map ";
  
  /**
   * The @class attribute value for topic refs.
   */
  private static final String TOPIC_REF_CLASS = " map/topicref ";
  
  /**
   * The navref 'class' attribute value.
   */
  private static final String NAVREF_CLASS = " map/navref ";

  /**
   * The 'reltable' element 'class' attribute value.
   */
  private static final String RELTABLE_CLASS = " map/reltable ";

  /**
   * Flag specifying if the filtered out content should be excluded (if pseudo-class exists).
   */
  private boolean excludeFilteredContent;
  
  /**
   * The context key manager.
   */
  private ContextKeyManager contextKeyManager;

  /**
   * The absolute URL of the map.
   */
  private URL mapURL;

  /**
   * Cache for the map's stack keys, maintained by the caller. May be <code>null</code>.
   */
  private Map<AuthorNode, Set<String>> stackCache;
  
  /**
   * Constructor.
   * 
   * @param mapModel                  DITA map model.
   * @param excludeFilteredContent    Exclude filtered out content. 
   * @param stackCache                 Stack cache.
   */
  public DITAMapTreeInfo(DITAMapModel mapModel, boolean excludeFilteredContent, Map<AuthorNode, Set<String>> stackCache) {
    // stackCache may be null; it is passed on to DITAAccess.computeKeyScopeStack unchanged.
    this.excludeFilteredContent= excludeFilteredContent;
    this.stackCache = stackCache;
    this.contextKeyManager = mapModel.getKeysManager();
    // The map URL goes through clearUserInfo, the same step applied to every computed href.
    this.mapURL = URLUtil.clearUserInfo(mapModel.getUrl());
  }

  /**
   * Gets the children of a parent node that should appear in the tree.
   * 
   * @param node Parent node.
   *             
   * @return List of children.
   */
  List<AuthorElement> getChildren(AuthorParentNode node) {
    List<AuthorNode> contentNodes = node.getContentNodes();
    List<AuthorElement> toReturn = new ArrayList<AuthorElement>(contentNodes.size());
    for (int i = 0; i < contentNodes.size(); i++) {
      AuthorNode current = contentNodes.get(i);
      if (current.getType() == AuthorNode.NODE_TYPE_ELEMENT) {
        AuthorElement el = (AuthorElement)current;
        if (shouldAppearInTree(el)) {
          toReturn.add(el);
        }
      } else if (current.getType() == AuthorNode.NODE_TYPE_REFERENCE) {
        // Reference content is flattened into the parent's list, recursively through nested
        // references.
        List<AuthorElement> children = getChildren((AuthorReferenceNode) current);
        // The check is on the parent. When a mapref's reference yields one element, that element
        // is the referenced map root; it is skipped so the map's entries become the mapref's own
        // children.
        if (children.size() == 1 && isMapref(node)) {
          // A mapref: skip the referenced map root and use its children.
          children = getChildren(children.get(0));
        }
        toReturn.addAll(children);
      }
    }
    return toReturn;
  }

  /**
   * Check whether an element should appear in the tree.
   * 
   * @param el The element to check. 
   *             
   * @return <code>true</code> if the element should appear in the tree. 
   */
  private boolean shouldAppearInTree(AuthorElement el) {
    AttrValue clazz = el.getAttribute(CLASS_ATTR_NAME);
    // An element without a class attribute gets an empty value and never appears.
    String classValue = clazz != null ? clazz.getValue() : "";
    // The class tokens are padded with spaces so that contains matches whole tokens only.
    boolean shouldAppear = classValue.contains(MAP_CLASS) || classValue.contains(TOPIC_REF_CLASS) || classValue.contains(NAVREF_CLASS) || classValue.contains(RELTABLE_CLASS);
    // Subject scheme elements are hidden even when their class also carries a map or topicref
    // token.
    return shouldAppear && !classValue.contains(" subjectScheme/") && !isFilteredOut(el);
  }

  /**
   * Check if the node is an element of the mapref type.
   * 
   * @param node Parent node.
   *             
   * @return <code>true</code> if the element is a mapref.
   */
  private boolean isMapref(AuthorNode node) {
    return node instanceof AuthorElement && computeNodeType((AuthorElement)node) == SimpleDITAMapNode.NodeType.MAPREF;
  }
  
  /**
   * Check if filtered out content should be excluded and the element is filtered out.
   * 
   * @param el Element to check.
   *             
   * @return <code>true</code> If it should be excluded.
   */
  private boolean isFilteredOut(AuthorElement el) {
    if (excludeFilteredContent) {
      // Only the filtered-out pseudo-class is checked, and only when exclusion was requested.
      return el.hasPseudoClass("filtered-out");
    } else {
      return false;
    }
  }

  /**
   * Computes the absolute href of an AuthorElement. <br>
   * The URL is build taking into account: <br>
   * <ul>
   *   <li>The 'href' attribute</li>
   *   <li>The 'keyref' attribute</li>
   *   <li>The key scope stack (for computing the keyref) at the element level</li>
   * </ul>
   * 
   * @param treeModelNode Tree node.
   *             
   * @return The resulting href.
   */
  String computeAbsoluteHrefWithKeyScopeStack(AuthorElement treeModelNode) {
    HrefInfo hrefInfo = computeHref(treeModelNode);
    return resolveToAbsoluteUrlWithKeyScopeStack(treeModelNode, hrefInfo);
  }

  /**
   * Computes the HREF information for the given node. If there is nothing, it uses the base URL of the node for XML maps.
   * 
   * @param treeModelNode Tree node. 
   *             
   * @return The found info.
   */
  HrefInfo computeHref(AuthorElement treeModelNode) {
    HrefInfo hrefInfo = DITAAccess.getHrefInformation(contextKeyManager, treeModelNode);
    // Fallback when no href info exists. A map element points at its own base URL, so the root map
    // still gets an href. Any other element gets empty info and later a null href.
    if (hrefInfo == null) {
      AttrValue clazz = treeModelNode.getAttribute(CLASS_ATTR_NAME);
      if (clazz != null && clazz.getValue().contains(MAP_CLASS)) {
        // Use the map URL
        URL mapURL = treeModelNode.getXMLBaseURL();
        // This assumes the map element has a base URL.
        hrefInfo = new HrefInfo(mapURL, mapURL.toExternalForm(), true, true);
      } else {
        hrefInfo = new HrefInfo(null, null, false, false);
      }
    }
    return hrefInfo;
  }

  /**
   * Compute the absolute URL of a given element using it's key-scope stack.
   * 
   * @param treeModelNode Tree node.
   * @param hrefInfo      The HREF info.
   *             
   * @return The resulting href. 
   */
  String resolveToAbsoluteUrlWithKeyScopeStack(AuthorElement treeModelNode, HrefInfo hrefInfo) {
    String href = null;
    URL refUrl = hrefInfo.getReferenceURL();
    // Elements without a reference URL produce a null href.
    if (refUrl != null) {
      Stack<Set<String>> keyScopeStack =
          DITAAccess.computeKeyScopeStack(treeModelNode, null, stackCache);
      // Scope information is attached only for a non-empty stack, so unscoped references keep
      // their plain URL.
      if (keyScopeStack != null && !keyScopeStack.isEmpty()) {
        refUrl = DITAAccess.attachKeyScopeInformation(refUrl, keyScopeStack, mapURL.toString());
      }
      href = URLUtil.clearUserInfo(refUrl).toExternalForm();
    }
    return href;
  }

  /**
   * Computes the node type for the tree from an AuthorElement.
   * 
   * @param authorElement The author element.
   *            
   * @return The node type.
   */
  SimpleDITAMapNode.NodeType computeNodeType(AuthorElement authorElement) {
    SimpleDITAMapNode.NodeType nodeType = SimpleDITAMapNode.NodeType.OTHER;
    AttrValue classAttr = authorElement.getAttribute(CLASS_ATTR_NAME);
    if (classAttr != null) {
      String classAttribute = classAttr.getValue();
      // Order matters: map is tested first, then the mapref domain class, then topicref. A
      // mapref's class also contains the topicref token.
      if (classAttribute.contains(MAP_CLASS)) {
        nodeType = SimpleDITAMapNode.NodeType.MAP;
      } else if (classAttribute.contains(" mapgroup-d/mapref ")) {
        nodeType = SimpleDITAMapNode.NodeType.MAPREF;
      } else if (classAttribute.contains(TOPIC_REF_CLASS)) {
        // Check if we have a ditamap format attribute
        AttrValue formatAttribute = authorElement.getAttribute("format");
        // A topicref with format "ditamap" counts as a mapref even without the mapref class, and
        // this wins over keydef. Anything unmatched, including a missing class, stays OTHER.
        if (formatAttribute != null && "ditamap".equals(formatAttribute.getValue())) {
          nodeType = SimpleDITAMapNode.NodeType.MAPREF;
        } else if (classAttribute.contains(" mapgroup-d/keydef ")) {
          nodeType = SimpleDITAMapNode.NodeType.KEYDEF;
        }
      }
    }
    return nodeType;
  }

  /**
   * Gets the tree node information.
   * 
   * @param treeModelNode tree model node.
   * @param titleInfo     information about the node title.
   * 
   * @return the map tree node.
   */
  SimpleDITAMapNode getNode(AuthorElement treeModelNode, ro.dalvetec.ecss.webapp.dita.DITAMapEntryTitleInfo titleInfo) {
    SimpleDITAMapNode.NodeType nodeType = computeNodeType(treeModelNode);
    HrefInfo nodeHrefInfo = computeHref(treeModelNode);
    String absoluteHrefWithKeyScopeStack = resolveToAbsoluteUrlWithKeyScopeStack(treeModelNode, nodeHrefInfo);
    // Read independently of excludeFilteredContent, so nodes that stay in the tree still carry
    // their filtered state.
    boolean isFilteredOut = treeModelNode.hasPseudoClass("filtered-out");
    // titleComputed is taken from whether the title is final.
    return new SimpleDITAMapNode(titleInfo.getTitle(), nodeType, absoluteHrefWithKeyScopeStack, titleInfo.isFinal(), isFilteredOut);
  }
}
