package ro.dalvetec.ecss.dita;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import ro.dalvetec.ecss.extensions.api.node.AttrValue;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;

/**
 * Stand-in for the editor engine's DITA reference resolution (the engine is not part of this code):
 * <code>keyref</code> through the map's keys, else <code>href</code> against the element's URL; key
 * scopes from the <code>keyscope</code> attributes.
 */
public class DITAAccess {

  private DITAAccess() {
  }

  /**
   * @param keys The keys of the map.
   * @param element An element.
   * @return Where the element's reference points, <code>null</code> when it has none.
   */
  public static HrefInfo getHrefInformation(ContextKeyManager keys, AuthorElement element) {
    AttrValue keyref = element.getAttribute("keyref");
    if (keyref != null) {
      URL target = keys.getKeyTarget(keyref.getValue().split("/")[0]);
      if (target != null) {
        return new HrefInfo(target, keyref.getValue(), true, true);
      }
    }
    AttrValue href = element.getAttribute("href");
    if (href != null) {
      try {
        return new HrefInfo(new URL(element.getXMLBaseURL(), href.getValue()), href.getValue(), true, true);
      } catch (MalformedURLException e) {
        return new HrefInfo(null, href.getValue(), false, false);
      }
    }
    return null;
  }

  /**
   * @param element An element.
   * @param keys The keys of the map (not needed here, may be <code>null</code>).
   * @param cache The key scopes of each node, filled as they are read; may be <code>null</code>.
   * @return The key scopes that apply to the element, the outermost first (at the bottom).
   */
  public static Stack<Set<String>> computeKeyScopeStack(AuthorElement element, ContextKeyManager keys,
      Map<AuthorNode, Set<String>> cache) {
    Stack<Set<String>> stack = new Stack<>();
    for (AuthorNode node = element; node != null; node = node.getParent()) {
      Set<String> scopes = cache == null ? null : cache.get(node);
      if (scopes == null) {
        AttrValue keyscope = node instanceof AuthorElement ? ((AuthorElement) node).getAttribute("keyscope") : null;
        scopes = keyscope == null ? Collections.emptySet()
            : new LinkedHashSet<>(Arrays.asList(keyscope.getValue().trim().split("\\s+")));
        if (cache != null) {
          cache.put(node, scopes);
        }
      }
      if (!scopes.isEmpty()) {
        stack.add(0, scopes);
      }
    }
    return stack;
  }

  /**
   * @param url A reference URL.
   * @param keyScopes The key scopes that apply, the outermost first.
   * @param mapUrl The URL of the map (not needed here).
   * @return The URL with the query parameter <code>keyscope</code>: the first name of each scope,
   *         joined by dots.
   */
  public static URL attachKeyScopeInformation(URL url, Stack<Set<String>> keyScopes, String mapUrl) {
    String scopes = keyScopes.stream().map(level -> level.iterator().next()).collect(Collectors.joining("."));
    String external = url.toExternalForm();
    int hash = external.indexOf('#');
    String fragment = hash == -1 ? "" : external.substring(hash);
    String base = hash == -1 ? external : external.substring(0, hash);
    try {
      return new URL(base + (url.getQuery() == null ? "?" : "&") + "keyscope=" + scopes + fragment);
    } catch (MalformedURLException e) {
      // Only a query parameter was added.
      throw new IllegalStateException(e);
    }
  }
}
