package ro.dalvetec.ecss.extensions.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import javax.swing.text.BadLocationException;
import javax.swing.text.Segment;

import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;

/**
 * Stand-in for the editor engine's document controller (the engine is not part of this code): reads
 * and changes the document of one editor.
 */
public class AuthorDocumentController implements Serializable {

  private static final long serialVersionUID = 1L;

  private final AuthorDocument document;
  private final AuthorEditorAccess editorAccess;

  /**
   * Constructor.
   *
   * @param document The document.
   * @param editorAccess The editor, marked modified by changes.
   */
  public AuthorDocumentController(AuthorDocument document, AuthorEditorAccess editorAccess) {
    this.document = document;
    this.editorAccess = editorAccess;
  }

  /**
   * @return The document node.
   */
  public AuthorDocument getAuthorDocumentNode() {
    return document;
  }

  /**
   * @param offset A position.
   * @return The innermost node that holds the position.
   * @throws BadLocationException When the position is outside the document.
   */
  public AuthorNode getNodeAtOffset(int offset) throws BadLocationException {
    return document.getNodeAtOffset(offset);
  }

  /**
   * Gives the characters at some positions: the text characters, and <code>'\0'</code> for the
   * start and end positions of the nodes.
   *
   * @param offset The first position.
   * @param length The number of positions.
   * @param segment Receives the characters.
   * @throws BadLocationException When the positions are not all in the document.
   */
  public void getChars(int offset, int length, Segment segment) throws BadLocationException {
    document.getChars(offset, length, segment);
  }

  /**
   * Inserts text and marks the editor modified.
   *
   * @param offset The position, inside the root element.
   * @param text The text.
   */
  public void insertText(int offset, String text) {
    try {
      document.insertText(offset, text);
    } catch (BadLocationException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    editorAccess.setModified(true);
  }

  /**
   * Inserts XML (one element) and marks the editor modified.
   *
   * @param xmlFragment The XML.
   * @param offset The position, inside the root element.
   */
  public void insertXMLFragment(String xmlFragment, int offset) {
    try {
      AuthorDocument fragment = new AuthorDocument(new ByteArrayInputStream(xmlFragment.getBytes(StandardCharsets.UTF_8)),
          editorAccess.getEditorLocation().toExternalForm());
      document.insertNode(offset, fragment.getRootElement());
    } catch (IOException | BadLocationException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    editorAccess.setModified(true);
  }

  /**
   * @param pseudoClass A pseudo-class name to set.
   * @param element The element.
   */
  public void setPseudoClass(String pseudoClass, AuthorElement element) {
    element.setPseudoClass(pseudoClass);
  }

  /**
   * @param pseudoClass A pseudo-class name to remove.
   * @param element The element.
   */
  public void removePseudoClass(String pseudoClass, AuthorElement element) {
    element.removePseudoClass(pseudoClass);
  }
}
