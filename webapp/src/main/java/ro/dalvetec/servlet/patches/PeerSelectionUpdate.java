package ro.dalvetec.servlet.patches;

import java.util.Optional;

import ro.dalvetec.ecss.extensions.api.AuthorAccess;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorIdIndex;
import ro.dalvetec.servlet.collaboration.api.PeerSelection;

/**
 * Represents a peer selection update.
 */
public class PeerSelectionUpdate {
  public final int peerId;
  public final String username;
  public final int color;
  /**
   * The serialized peer selection, or null if it cannot be computed.
   * See {@link Selection} for the meaning of its fields.
   */
  public final Selection selection;

  /**
   * A hash computed over the nodes selected by the CEM.
   */
  public final int cemSelectionHash;
  
  public final boolean isConnected;

  /**
   * Constructor.
   * 
   * @param authorDocumentModel The document where the selection occurs.
   * @param peerSelection The peer selection.
   * @param colorNo The color number.
   */
  public PeerSelectionUpdate(AuthorDocumentModel authorDocumentModel,
      PeerSelection peerSelection, int colorNo) {
    int anchor = peerSelection.getAnchor();
    int focus = peerSelection.getFocus();

    // Offsets are ordered for serialization; the focus alone keeps the direction as the caret.
    int start = Math.min(anchor, focus);
    int end = Math.max(anchor, focus);
    this.cemSelectionHash = peerSelection.getCemSelectionHash();

   // Stays null when either end cannot be mapped to an indexed position.
   this.selection = serializeSelection(
        authorDocumentModel.getAuthorAccess(),
        authorDocumentModel.getNodeIndexer(), start, end, focus);



    this.peerId = peerSelection.getPeerId();
    this.username = peerSelection.getUsername();
    this.color = colorNo;
    this.isConnected = peerSelection.isConnected();
  }

  /**
   * Generate a Selection object.
   * 
   * @param authorAccess Selected document.
   * @param authorNodeAuthorIdIndex author id indexer.
   * @param startOffset Start offset.
   * @param endOffset End offset.
   * @param caretOffset Caret offset.
   * 
   * @return a Selection object or null if it cannot be generated.
   */
  private Selection serializeSelection(
      AuthorAccess authorAccess,
      AuthorIdIndex<AuthorNode> authorNodeAuthorIdIndex,
      int startOffset, int endOffset, int caretOffset) {
    Selection toReturn = null;
    // The end is moved forward and the start backward out of invisible bounds, so the selection
    // never shrinks past hidden content.
    Optional<CaretPosition> endCaretOffset = 
        CaretPosition.createCaretPosition(endOffset, authorAccess,
            authorNodeAuthorIdIndex, true, true);
    if (endCaretOffset.isPresent()) {
      Optional<CaretPosition> startCaretOffset = 
          CaretPosition.createCaretPosition(
              startOffset, authorAccess, authorNodeAuthorIdIndex, false, true);
      // Optional equality compares the wrapped positions. Equal ends are sent as a collapsed
      // selection.
      if (!startCaretOffset.equals(endCaretOffset)) {
        if (startCaretOffset.isPresent()) {
          // If the start cannot be mapped while the end can, the selection is left null.
          toReturn = new Selection(
              startCaretOffset.get(), endCaretOffset.get(), startOffset == caretOffset);
        }
      } else {
        // A collapsed selection is always sent as forward.
        toReturn = new Selection(endCaretOffset.get(), endCaretOffset.get(), false);
      }
    }

    return toReturn;
  }
}
