package ro.dalvetec.basic.xml;

/**
 * Escaping of text for XML and HTML markup.
 */
public class BasicXmlUtil {

  private BasicXmlUtil() {
  }

  /**
   * @param text A text, or <code>null</code>.
   * @return The text with '&amp;', '&lt;', '&gt;' and '"' written as entities, to stand as the
   *         content of an element; "" for <code>null</code>.
   */
  public static String escape(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder escaped = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&':
          escaped.append("&amp;");
          break;
        case '<':
          escaped.append("&lt;");
          break;
        case '>':
          escaped.append("&gt;");
          break;
        case '"':
          escaped.append("&quot;");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * @param value An attribute value, or <code>null</code>.
   * @return The value escaped as by {@link #escape(String)}, with the apostrophe also written as an
   *         entity, so that it can stand between double or single quotes; "" for <code>null</code>.
   */
  public static String escapeAttributeValue(String value) {
    return escape(value).replace("'", "&#39;");
  }
}
