package ro.dalvetec.ecss.extensions.api.webapp;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import ro.dalvetec.ecss.extensions.api.AuthorAccess;
import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.AuthorSelectionModel;
import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.access.EditingSessionContext;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.ecss.extensions.api.node.AuthorParentNode;

/**
 * Stand-in for the editor engine's server-side model of a document open in the web editor (the engine
 * is not part of this code): the document, the access to it, the index of its nodes and its spell
 * checker.
 */
public class AuthorDocumentModel implements Serializable {

  private static final long serialVersionUID = 1L;

  private final AuthorAccess authorAccess;
  private final AuthorIdIndex<AuthorNode> nodeIndexer = new AuthorIdIndex<>();
  private final WebappSpellchecker spellchecker;

  /**
   * Constructor. The document node and its elements get ids in document order.
   *
   * @param location The document URL.
   * @param document The document.
   * @param editingContextAttributes The attributes of the editing context.
   */
  public AuthorDocumentModel(URL location, AuthorDocument document, Map<String, Object> editingContextAttributes) {
    EditingSessionContext editingContext = new EditingSessionContext();
    editingContextAttributes.forEach(editingContext::setAttribute);
    AuthorEditorAccess editorAccess = new AuthorEditorAccess(location, document, editingContext);
    authorAccess = new AuthorAccess(editorAccess, new AuthorDocumentController(document, editorAccess));
    spellchecker = new WebappSpellchecker(authorAccess);
    Deque<AuthorNode> toIndex = new ArrayDeque<>();
    toIndex.push(document);
    while (!toIndex.isEmpty()) {
      AuthorNode node = toIndex.pop();
      nodeIndexer.add(node);
      if (node instanceof AuthorParentNode) {
        List<AuthorNode> children = ((AuthorParentNode) node).getContentNodes();
        for (int i = children.size() - 1; i >= 0; i--) {
          toIndex.push(children.get(i));
        }
      }
    }
  }

  /**
   * @return The access to the document.
   */
  public AuthorAccess getAuthorAccess() {
    return authorAccess;
  }

  /**
   * @return The index of the document's nodes.
   */
  public AuthorIdIndex<AuthorNode> getNodeIndexer() {
    return nodeIndexer;
  }

  /**
   * @return The document controller.
   */
  public AuthorDocumentController getAuthorDocumentController() {
    return authorAccess.getDocumentController();
  }

  /**
   * @return The selection model of the editor.
   */
  public AuthorSelectionModel getSelectionModel() {
    return authorAccess.getEditorAccess().getAuthorSelectionModel();
  }

  /**
   * @return The spell checker of the document.
   */
  public WebappSpellchecker getSpellchecker() {
    return spellchecker;
  }
}
