package ro.dalvetec.servlet.ditamap;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.ecss.extensions.api.node.AuthorParentNode;
import ro.dalvetec.exml.workspace.api.editor.page.ditamap.model.DITAMapModel;

/**
 * DITA map node finder. 
 */
public class DITAMapNodeFinder {
  
  private static final Logger log = LoggerFactory.getLogger(DITAMapNodeFinder.class);
  private DITAMapModel mapModel;
  private DITAMapTreeInfo ditaMapTreeInfo;

  public DITAMapNodeFinder(DITAMapModel mapModel, boolean excludeFilteredContent) {
    this.mapModel = mapModel;
    // No stack cache is passed, so every href computation rebuilds the key scope stack.
    this.ditaMapTreeInfo = new DITAMapTreeInfo(mapModel, excludeFilteredContent, null);
  }

  /**
   * Find the author element in the maps document node.
   *   
   * @param href The absolute href to find.
   * @param pathInMapHint The hint path in the map.
   *   
   * @return The found element or <code>null</code> if not found.
   */
  public AuthorElement findAuthorElement(String href, List<Integer> pathInMapHint) {
    AuthorElement authorElement = null;
    AuthorDocument mapDocument = mapModel.getController().getAuthorDocumentNode();

    // Try identifying using hint path.
    AuthorElement authorNode = findNodeByPath(pathInMapHint);
    if (authorNode != null) {
      // Check the href
      String computedHref = ditaMapTreeInfo.computeAbsoluteHrefWithKeyScopeStack(authorNode);
      // The hint is accepted only when the node it reaches yields the requested href. A stale hint
      // falls through to the search.
      if (href.equals(computedHref)) {
        authorElement = authorNode;
      }
    }
    // Without a document node there is nothing to search, and null is returned.
    if (authorElement == null && mapDocument != null)  {
      // The hint path did not lead to the node.
      log.warn("Fail to identify node by hint path. Will fallback to BFS.");

      // Try identifying node by href
      authorElement = findNodeByHref(href);
    }

    return authorElement;
  }

  /**
   * Finds the node in the document node using the provided path in map.
   * @param pathInMapHint the path in map.
   * @return the found node or <code>null</code>
   */
  private AuthorElement findNodeByPath(List<Integer> pathInMapHint) {
    Object authorDocumentNode = mapModel.getController().getAuthorDocumentNode();
    for (int i = 0; i < pathInMapHint.size(); i++) {
      Integer index = pathInMapHint.get(i);
      // Each index counts only the children getChildren keeps for the tree, with mapref content
      // spliced in. For example, the hint [0, 2] picks the third tree child of the first tree
      // child.
      List<AuthorElement> contentNodes = ditaMapTreeInfo.getChildren((AuthorParentNode)authorDocumentNode);
      // An index past the end stops resolution with null.
      if (contentNodes.size() > index && (contentNodes.get(index) instanceof AuthorElement)) {
        authorDocumentNode = contentNodes.get(index);
      } else {
        // Path cannot be successfully resolved.
        return null;
      }
    }
    // An empty path leads to the document node, which is not an element.
    return authorDocumentNode instanceof AuthorElement ? (AuthorElement)authorDocumentNode : null;
  }

  /**
   * Breadth first search in the document node using the provided href information. 
   * @param href the href to search for.
   * @return the found node or <code>null</code>
   */
  private AuthorElement findNodeByHref(String href) {
    AuthorDocument mapDocument = mapModel.getController().getAuthorDocumentNode();
    AuthorParentNode root = mapDocument.getRootElement();
    
    AuthorElement toReturn = null;
    
    // Breadth first traverse
    Queue<AuthorNode> frontier = new LinkedList<>();
    frontier.add(root);
    
    while(!frontier.isEmpty()) {
      
      AuthorNode node = frontier.poll();
      // Non-element nodes are skipped together with everything below them, since only element
      // contents are queued.
      if (!(node instanceof AuthorElement)) {
        continue;
      }
      AuthorElement element = (AuthorElement)node;
      
      // Unlike the hint path, this walks raw content nodes, so elements hidden from the tree can
      // match too. The first match found is the shallowest, leftmost one.
      String computedHref = ditaMapTreeInfo.computeAbsoluteHrefWithKeyScopeStack(element);
      if (href.equals(computedHref)) {
        // Found.
        toReturn = element;
        break;
      }
      
      List<AuthorNode> contentNodes = element.getContentNodes();
      frontier.addAll(contentNodes);
    }
    
    return toReturn;
    
  }
  
}
