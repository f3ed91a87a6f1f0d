package ro.dalvetec.ecss.extensions.api;

import java.net.URL;
import java.util.List;

/**
 * Stand-in for the editor engine's insertion of references to external objects in a DITA topic (the
 * engine is not part of this code): at the caret, an <code>image</code> element for an image, an
 * external <code>xref</code> for a web page and an <code>xref</code> for an XML resource, each
 * pointing at the URL.
 */
public class AuthorExternalObjectInsertionHandler {

  /**
   * Inserts a reference for each URL.
   *
   * @param authorAccess The access to the document.
   * @param urls The URLs.
   * @param types The kind of reference for the URL at the same index.
   * @param source Where the URLs come from (3: an editor operation).
   * @throws AuthorOperationException When the reference cannot be inserted at the caret.
   */
  public void insertURLs(AuthorAccess authorAccess, List<URL> urls, List<ReferenceType> types, int source)
      throws AuthorOperationException {
    for (int i = 0; i < urls.size(); i++) {
      String href = urls.get(i).toExternalForm().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
      String fragment;
      if (types.get(i) == ReferenceType.IMAGE_REFERENCE) {
        fragment = "<image href=\"" + href + "\"/>";
      } else if (types.get(i) == ReferenceType.WEB_REFERENCE) {
        fragment = "<xref href=\"" + href + "\" format=\"html\" scope=\"external\"/>";
      } else {
        fragment = "<xref href=\"" + href + "\"/>";
      }
      int caretOffset = authorAccess.getEditorAccess().getCaretOffset();
      try {
        authorAccess.getDocumentController().insertXMLFragment(fragment, caretOffset);
      } catch (IllegalArgumentException e) {
        throw new AuthorOperationException("Cannot insert at " + caretOffset + ": " + e.getMessage());
      }
    }
  }
}
