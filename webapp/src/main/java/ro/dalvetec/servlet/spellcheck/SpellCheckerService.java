package ro.dalvetec.servlet.spellcheck;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Segment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.ecss.extensions.api.SpellCheckingProblemInfo;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.WebappSpellchecker;
import ro.dalvetec.exml.workspace.api.util.TextChunkDescriptor;

/**
 * Spell checks an open document: its text is read while the document is held, and checked after.
 */
public class SpellCheckerService {

  private static final Logger log = LoggerFactory.getLogger(SpellCheckerService.class);

  /**
   * The document.
   */
  private final AuthorDocumentModel model;

  /**
   * The spell checker of the document.
   */
  private final WebappSpellchecker spellchecker;

  /**
   * Constructor.
   *
   * @param model The document.
   */
  public SpellCheckerService(AuthorDocumentModel model) {
    this.model = model;
    this.spellchecker = model.getSpellchecker();
  }

  /**
   * @return The id of the document node.
   */
  public String getDocumentNodeId() {
    return String.valueOf(model.getNodeIndexer().getIdIfExists(documentNode()));
  }

  /**
   * @return The text of the document, one chunk for each run of text between node boundaries.
   */
  public List<TextChunkDescriptor> getTextDescriptorsForDocument() {
    return getTextDescriptors(documentNode());
  }

  /**
   * @param nodeId The id of a node.
   * @return The text inside the node, one chunk for each run of text between node boundaries; none
   * when the document has no node with the id.
   */
  public List<TextChunkDescriptor> getTextDescriptorsForNode(long nodeId) {
    AuthorNode node = model.getNodeIndexer().getObjectById(nodeId);
    return node == null ? Collections.emptyList() : getTextDescriptors(node);
  }

  /**
   * Spell checks text.
   *
   * @param descriptors The text.
   * @return The spelling problems; none when the spell checker fails, which is logged.
   */
  public List<SpellCheckingProblemInfo> performSpellCheckSafe(List<TextChunkDescriptor> descriptors) {
    try {
      return spellchecker.check(descriptors);
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      return Collections.emptyList();
    }
  }

  private AuthorNode documentNode() {
    return model.getAuthorDocumentController().getAuthorDocumentNode();
  }

  /**
   * @param node A node.
   * @return The runs of text from its start to its end (the document gives <code>'\0'</code> at the
   * start and end positions of nodes).
   */
  private List<TextChunkDescriptor> getTextDescriptors(AuthorNode node) {
    Segment chars = new Segment();
    try {
      model.getAuthorDocumentController().getChars(node.getStartOffset(),
          node.getEndOffset() - node.getStartOffset() + 1, chars);
    } catch (BadLocationException e) {
      // The node is in the document.
      throw new IllegalStateException(e.getMessage(), e);
    }
    List<TextChunkDescriptor> descriptors = new ArrayList<>();
    int runStart = -1;
    for (int i = 0; i <= chars.count; i++) {
      boolean text = i < chars.count && chars.array[chars.offset + i] != 0;
      if (text && runStart < 0) {
        runStart = i;
      } else if (!text && runStart >= 0) {
        descriptors.add(new TextChunkDescriptor(new String(chars.array, chars.offset + runStart, i - runStart),
            node.getStartOffset() + runStart));
        runStart = -1;
      }
    }
    return descriptors;
  }
}
