package ro.dalvetec.ecss.extensions.api.node;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the editor engine's node with content (the engine is not part of this code). Its
 * content is a sequence of child nodes and text.
 */
public abstract class AuthorParentNode extends AuthorNode {

  private static final long serialVersionUID = 1L;

  /**
   * The content: child nodes and text ({@link String}s), in document order.
   */
  final List<Object> content = new ArrayList<>();

  /**
   * @return The child nodes, without the text.
   */
  public List<AuthorNode> getContentNodes() {
    List<AuthorNode> nodes = new ArrayList<>();
    for (Object child : content) {
      if (child instanceof AuthorNode) {
        nodes.add((AuthorNode) child);
      }
    }
    return nodes;
  }

  /**
   * @return The text of this node and of its descendants, in document order.
   */
  public String getTextContent() {
    StringBuilder text = new StringBuilder();
    for (Object child : content) {
      text.append(child instanceof String ? child : ((AuthorParentNode) child).getTextContent());
    }
    return text.toString();
  }

  /**
   * Adds a child node at the end of the content.
   *
   * @param child The child.
   */
  void append(AuthorNode child) {
    child.parent = this;
    content.add(child);
  }

  /**
   * Adds text at the end of the content.
   *
   * @param text The text.
   */
  void appendText(String text) {
    int last = content.size() - 1;
    if (last >= 0 && content.get(last) instanceof String) {
      content.set(last, content.get(last) + text);
    } else {
      content.add(text);
    }
  }

  /**
   * Gives this node and its content their positions.
   *
   * @param start The start position of this node.
   * @return The first position after this node.
   */
  int layout(int start) {
    startOffset = start;
    int offset = start + 1;
    for (Object child : content) {
      offset = child instanceof String ? offset + ((String) child).length() : ((AuthorParentNode) child).layout(offset);
    }
    endOffset = offset;
    return offset + 1;
  }

  /**
   * Inserts text or a node at a position inside this node and outside its children.
   *
   * @param offset The position.
   * @param text The text ({@link String}) or the node.
   */
  void insertInContent(int offset, Object text) {
    if (text instanceof AuthorNode) {
      ((AuthorNode) text).parent = this;
    }
    int position = startOffset + 1;
    for (int i = 0; i < content.size(); i++) {
      Object child = content.get(i);
      if (child instanceof String) {
        String chars = (String) child;
        if (offset <= position + chars.length()) {
          String before = chars.substring(0, offset - position);
          String after = chars.substring(offset - position);
          if (text instanceof String) {
            content.set(i, before + text + after);
          } else {
            content.set(i, before);
            content.add(i + 1, text);
            content.add(i + 2, after);
          }
          return;
        }
        position += chars.length();
      } else if (offset <= ((AuthorNode) child).getStartOffset()) {
        content.add(i, text);
        return;
      } else {
        position = ((AuthorNode) child).getEndOffset() + 1;
      }
    }
    content.add(text);
  }

  /**
   * Writes the characters of this node into an array indexed by position: text characters at their
   * positions, <code>'\0'</code> at the start and end positions of this node and its descendants.
   *
   * @param chars The characters of the document.
   */
  void fillChars(char[] chars) {
    chars[startOffset] = 0;
    int position = startOffset + 1;
    for (Object child : content) {
      if (child instanceof String) {
        String text = (String) child;
        text.getChars(0, text.length(), chars, position);
        position += text.length();
      } else {
        ((AuthorParentNode) child).fillChars(chars);
        position = ((AuthorNode) child).getEndOffset() + 1;
      }
    }
    chars[endOffset] = 0;
  }

  /**
   * Replaces text inside this node, outside its children.
   *
   * @param start The position of the first character to replace.
   * @param end The position after the last character to replace.
   * @param text The new text.
   * @return <code>false</code> when the characters are not all in one text of this node.
   */
  boolean replaceInContent(int start, int end, String text) {
    int position = startOffset + 1;
    for (int i = 0; i < content.size(); i++) {
      Object child = content.get(i);
      if (child instanceof String) {
        String chars = (String) child;
        if (position <= start && end <= position + chars.length()) {
          content.set(i, chars.substring(0, start - position) + text + chars.substring(end - position));
          return true;
        }
        position += chars.length();
      } else {
        position = ((AuthorNode) child).getEndOffset() + 1;
      }
    }
    return false;
  }
}
