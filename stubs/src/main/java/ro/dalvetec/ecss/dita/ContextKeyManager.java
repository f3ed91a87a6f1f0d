package ro.dalvetec.ecss.dita;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import ro.dalvetec.ecss.extensions.api.node.AttrValue;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.ecss.extensions.api.node.AuthorParentNode;

/**
 * Stand-in for the editor engine's key space of a DITA map (the engine is not part of this code):
 * each key of a <code>keys</code> attribute, defined first in document order, points at the
 * element's <code>href</code>. Key scopes are not told apart.
 */
public class ContextKeyManager {

  private final Map<String, URL> keyTargets = new HashMap<>();

  /**
   * @param mapRoot The root of the map, with the content of the referenced maps.
   */
  public ContextKeyManager(AuthorElement mapRoot) {
    collect(mapRoot);
  }

  private void collect(AuthorParentNode node) {
    if (node instanceof AuthorElement) {
      AuthorElement element = (AuthorElement) node;
      AttrValue keys = element.getAttribute("keys");
      AttrValue href = element.getAttribute("href");
      if (keys != null) {
        for (String key : keys.getValue().trim().split("\\s+")) {
          if (keyTargets.containsKey(key)) {
            // The first definition in document order wins.
            continue;
          }
          try {
            keyTargets.put(key, href == null ? null : new URL(element.getXMLBaseURL(), href.getValue()));
          } catch (MalformedURLException e) {
            keyTargets.put(key, null);
          }
        }
      }
    }
    for (AuthorNode child : node.getContentNodes()) {
      collect((AuthorParentNode) child);
    }
  }

  /**
   * @param key A key.
   * @return The URL the key points at, <code>null</code> when it is not defined or has no target.
   */
  URL getKeyTarget(String key) {
    return keyTargets.get(key);
  }
}
