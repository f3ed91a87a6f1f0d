package ro.dalvetec.ecss.extensions.api.webapp;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;

/**
 * Stand-in for the editor engine's factory of document models (the engine is not part of this code).
 */
public class WebappAuthorDocumentFactory {

  private WebappAuthorDocumentFactory() {
  }

  /**
   * Opens a document: reads the XML at the URL into a model.
   *
   * @param url The document URL.
   * @param editingContextAttributes The attributes of the model's editing context.
   * @return The model.
   * @throws IOException When the URL cannot be read or does not hold well-formed XML.
   */
  public static AuthorDocumentModel createAuthorDocumentModel(URL url, Map<String, Object> editingContextAttributes)
      throws IOException {
    AuthorDocument document;
    try (InputStream in = url.openStream()) {
      document = new AuthorDocument(in, url.toExternalForm());
    }
    return new AuthorDocumentModel(url, document, editingContextAttributes);
  }
}
