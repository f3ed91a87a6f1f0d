package ro.dalvetec.ecss.extensions.api.node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.Segment;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import ro.dalvetec.ecss.extensions.api.highlights.AuthorPersistentHighlight;

/**
 * Stand-in for the editor engine's document node (the engine is not part of this code). It is built
 * from XML (elements, attributes, text, the document type declaration and the persistent
 * highlights; comments and other processing instructions are not kept) and written back as XML.
 * The document starts at position 0, its root element at 1. A persistent highlight is kept in the
 * XML as two processing instructions: <code>&lt;?highlight-start name="value" ...?&gt;</code> (its
 * properties) before its first position and <code>&lt;?highlight-end?&gt;</code> after its last.
 */
public class AuthorDocument extends AuthorParentNode {

  private static final long serialVersionUID = 1L;

  /**
   * The document type declaration, <code>null</code> when there is none.
   */
  private String doctype;

  /**
   * The persistent highlights.
   */
  private final List<AuthorPersistentHighlight> highlights = new ArrayList<>();

  /**
   * A property of a highlight in its processing instruction.
   */
  private static final Pattern HIGHLIGHT_PROPERTY = Pattern.compile("(\\S+)=\"([^\"]*)\"");

  /**
   * Builds the document from XML. External entities and DTDs are not loaded.
   *
   * @param xml The XML content.
   * @param systemId The system ID of the content.
   * @throws IOException When the content cannot be read or is not well-formed XML.
   */
  public AuthorDocument(InputStream xml, String systemId) throws IOException {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_COALESCING, true);
    try {
      XMLStreamReader reader = factory.createXMLStreamReader(systemId, xml);
      URL baseURL = new URL(systemId);
      AuthorParentNode current = this;
      // The next position, and the starts and properties of the highlights not ended yet.
      int position = 1;
      Deque<AuthorPersistentHighlight> openHighlights = new ArrayDeque<>();
      while (reader.hasNext()) {
        int event = reader.next();
        if (event == XMLStreamConstants.DTD) {
          doctype = reader.getText();
        } else if (event == XMLStreamConstants.START_ELEMENT) {
          AuthorElement element = new AuthorElement(qualifiedName(reader.getPrefix(), reader.getLocalName()));
          for (int i = 0; i < reader.getAttributeCount(); i++) {
            element.attributes.put(qualifiedName(reader.getAttributePrefix(i), reader.getAttributeLocalName(i)),
                new AttrValue(reader.getAttributeValue(i)));
          }
          element.baseURL = baseURL;
          current.append(element);
          current = element;
          position++;
        } else if (event == XMLStreamConstants.END_ELEMENT) {
          current = (AuthorParentNode) current.getParent();
          position++;
        } else if ((event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
            || event == XMLStreamConstants.SPACE) && current != this) {
          current.appendText(reader.getText());
          position += reader.getText().length();
        } else if (event == XMLStreamConstants.PROCESSING_INSTRUCTION) {
          if ("highlight-start".equals(reader.getPITarget())) {
            LinkedHashMap<String, String> properties = new LinkedHashMap<>();
            Matcher property = HIGHLIGHT_PROPERTY.matcher(reader.getPIData());
            while (property.find()) {
              properties.put(property.group(1), property.group(2).replace("&quot;", "\"").replace("&lt;", "<")
                  .replace("&gt;", ">").replace("&amp;", "&"));
            }
            openHighlights.push(new AuthorPersistentHighlight(position, position, properties));
          } else if ("highlight-end".equals(reader.getPITarget()) && !openHighlights.isEmpty()) {
            AuthorPersistentHighlight start = openHighlights.pop();
            highlights.add(new AuthorPersistentHighlight(start.getStartOffset(), position - 1, start.getClonedProperties()));
          }
        }
      }
    } catch (XMLStreamException e) {
      throw new IOException("Not well-formed XML: " + systemId + ": " + e.getMessage(), e);
    }
    layout(0);
  }

  /**
   * @return The persistent highlights, changed through the editor's highlighter.
   */
  public List<AuthorPersistentHighlight> getPersistentHighlights() {
    return highlights;
  }

  /**
   * Expands the content of a referenced resource in an element: a reference node, added as the
   * element's last child, holds the root element of the referenced document.
   *
   * @param element The referencing element.
   * @param displayName The name shown for the reference.
   * @param referenced The referenced document.
   */
  public void addReference(AuthorElement element, String displayName, AuthorDocument referenced) {
    AuthorReferenceNode reference = new AuthorReferenceNode(displayName);
    reference.append(referenced.getRootElement());
    element.append(reference);
    layout(0);
  }

  private static String qualifiedName(String prefix, String localName) {
    return prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
  }

  /**
   * @return The root element.
   */
  public AuthorElement getRootElement() {
    return (AuthorElement) content.get(0);
  }

  /**
   * @return The number of positions in the document.
   */
  public int getLength() {
    return endOffset + 1;
  }

  @Override
  public int getType() {
    return NODE_TYPE_DOCUMENT;
  }

  /**
   * @param offset A position.
   * @return The innermost node that holds the position (a position at a node's start belongs to its
   * parent, one at its end to the node).
   * @throws BadLocationException When the position is outside the document.
   */
  public AuthorNode getNodeAtOffset(int offset) throws BadLocationException {
    if (offset < 0 || offset >= getLength()) {
      throw new BadLocationException("Offset outside the document", offset);
    }
    AuthorParentNode node = this;
    boolean deeper = true;
    while (deeper) {
      deeper = false;
      for (AuthorNode child : node.getContentNodes()) {
        if (child.startOffset < offset && offset <= child.endOffset) {
          node = (AuthorParentNode) child;
          deeper = true;
          break;
        }
      }
    }
    return node;
  }

  /**
   * Inserts text; the positions after it move.
   *
   * @param offset The position to insert at; it must be inside the root element.
   * @param text The text.
   * @throws BadLocationException When the position is not inside the root element.
   */
  public void insertText(int offset, String text) throws BadLocationException {
    insert(offset, text, "Text");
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
    if (offset < 0 || length < 0 || offset + length > getLength()) {
      throw new BadLocationException("Positions outside the document: " + offset + ", length " + length, offset);
    }
    char[] chars = new char[getLength()];
    fillChars(chars);
    segment.array = chars;
    segment.offset = offset;
    segment.count = length;
  }

  /**
   * Replaces text; the positions after it move.
   *
   * @param start The position of the first character to replace.
   * @param end The position after the last character to replace.
   * @param text The new text.
   * @throws BadLocationException When the characters are not all in one text of an element.
   */
  public void replaceText(int start, int end, String text) throws BadLocationException {
    AuthorNode node = getNodeAtOffset(start);
    int length = getLength();
    if (node == this || !((AuthorParentNode) node).replaceInContent(start, end, text)) {
      throw new BadLocationException("Not one text of an element: " + start + " to " + end, start);
    }
    layout(0);
    moveHighlights(end, getLength() - length);
  }

  /**
   * Inserts a node; the positions after it move.
   *
   * @param offset The position to insert at; it must be inside the root element.
   * @param node The node.
   * @throws BadLocationException When the position is not inside the root element.
   */
  public void insertNode(int offset, AuthorNode node) throws BadLocationException {
    insert(offset, node, "Nodes");
  }

  /**
   * Inserts text or a node; the positions after it move.
   *
   * @param offset The position to insert at; it must be inside the root element.
   * @param content The text or the node.
   * @param what What is inserted, for the error message.
   * @throws BadLocationException When the position is not inside the root element.
   */
  private void insert(int offset, Object content, String what) throws BadLocationException {
    AuthorNode parent = getNodeAtOffset(offset);
    if (parent == this) {
      throw new BadLocationException(what + " can be inserted only in the root element", offset);
    }
    int length = getLength();
    ((AuthorParentNode) parent).insertInContent(offset, content);
    layout(0);
    moveHighlights(offset, getLength() - length);
  }

  /**
   * Moves the highlight ends at or after a position by a change of the document's length.
   *
   * @param position The first position that moves.
   * @param delta The change of length.
   */
  private void moveHighlights(int position, int delta) {
    highlights.replaceAll(highlight -> new AuthorPersistentHighlight(
        highlight.getStartOffset() + (highlight.getStartOffset() >= position ? delta : 0),
        highlight.getEndOffset() + (highlight.getEndOffset() >= position ? delta : 0), highlight.getClonedProperties()));
  }

  /**
   * Writes the document as UTF-8 XML.
   *
   * @param out Where to write; it is not closed.
   * @throws IOException When writing fails.
   */
  public void writeXML(OutputStream out) throws IOException {
    Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    if (doctype != null) {
      writer.write(doctype);
      writer.write('\n');
    }
    write(getRootElement(), writer);
    writer.flush();
  }

  private void write(AuthorElement element, Writer writer) throws IOException {
    boolean empty = element.content.isEmpty();
    mark(writer, element.startOffset, true);
    if (empty) {
      mark(writer, element.endOffset, true);
    }
    writer.write('<');
    writer.write(element.name);
    for (Map.Entry<String, AttrValue> attribute : element.attributes.entrySet()) {
      writer.write(' ');
      writer.write(attribute.getKey());
      writer.write("=\"");
      writer.write(escape(attribute.getValue().getValue()).replace("\"", "&quot;"));
      writer.write('"');
    }
    if (empty) {
      writer.write("/>");
      mark(writer, element.startOffset, false);
      mark(writer, element.endOffset, false);
      return;
    }
    writer.write('>');
    mark(writer, element.startOffset, false);
    int position = element.startOffset + 1;
    for (Object child : element.content) {
      if (child instanceof String) {
        String text = (String) child;
        for (int i = 0; i < text.length(); i++, position++) {
          mark(writer, position, true);
          writer.write(escape(text.substring(i, i + 1)));
          mark(writer, position, false);
        }
      } else {
        if (child instanceof AuthorElement) {
          write((AuthorElement) child, writer);
        }
        position = ((AuthorNode) child).endOffset + 1;
      }
    }
    mark(writer, element.endOffset, true);
    writer.write("</");
    writer.write(element.name);
    writer.write('>');
    mark(writer, element.endOffset, false);
  }

  /**
   * Writes the processing instructions of the highlights that start before or end after a position.
   *
   * @param writer Where to write.
   * @param position The position.
   * @param before <code>true</code> before the position, <code>false</code> after it.
   * @throws IOException When writing fails.
   */
  private void mark(Writer writer, int position, boolean before) throws IOException {
    for (AuthorPersistentHighlight highlight : highlights) {
      if (before && highlight.getStartOffset() == position) {
        writer.write("<?highlight-start");
        for (Map.Entry<String, String> property : highlight.getClonedProperties().entrySet()) {
          writer.write(" " + property.getKey() + "=\"" + escape(property.getValue()).replace("\"", "&quot;") + "\"");
        }
        writer.write("?>");
      } else if (!before && highlight.getEndOffset() == position) {
        writer.write("<?highlight-end?>");
      }
    }
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
