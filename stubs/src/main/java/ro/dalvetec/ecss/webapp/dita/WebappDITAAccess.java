package ro.dalvetec.ecss.webapp.dita;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ro.dalvetec.ecss.dita.ContextKeyManager;
import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.access.EditingSessionContext;
import ro.dalvetec.ecss.extensions.api.node.AttrValue;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.ecss.extensions.api.node.AuthorParentNode;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.exml.workspace.api.editor.page.ditamap.model.DITAMapModel;

/**
 * Stand-in for the editor engine's DITA support of the web editor (the engine is not part of this
 * code). A map is read with the content of the maps it references (<code>format="ditamap"</code>),
 * with the <code>class</code> attributes that the DITA map DTD gives by default (DTDs are not
 * loaded), with its keys and, given a DITAVAL, with the elements that it excludes (and their
 * content) marked by the pseudo-class <code>filtered-out</code>. The DITA context of a document
 * is kept in its editing context: <code>dita.map.url</code> and <code>dita.val.url</code>.
 */
public class WebappDITAAccess {

  private static final String MAP_URL_ATTRIBUTE = "dita.map.url";
  private static final String DITAVAL_URL_ATTRIBUTE = "dita.val.url";

  /**
   * The <code>class</code> attribute of map elements, by element name, as the DTD gives it.
   */
  private static final Map<String, String> DEFAULT_CLASSES = Map.of(
      "map", "- map/map ",
      "topicref", "- map/topicref ",
      "mapref", "+ map/topicref mapgroup-d/mapref ",
      "keydef", "+ map/topicref mapgroup-d/keydef ",
      "topichead", "+ map/topicref mapgroup-d/topichead ",
      "navref", "- map/navref ",
      "reltable", "- map/reltable ",
      "topicmeta", "- map/topicmeta ",
      "navtitle", "- topic/navtitle ",
      "title", "- topic/title ");

  private WebappDITAAccess() {
  }

  /**
   * Sets a map, without a filter, as the DITA context of a document.
   *
   * @param model The document.
   * @param mapUrl The map URL.
   * @return <code>false</code> when the map cannot be read.
   */
  public static boolean setDitamap(AuthorDocumentModel model, String mapUrl) {
    try {
      createDitaMapModel(new URL(mapUrl), null);
    } catch (MalformedURLException | DITAMapLoadingException e) {
      return false;
    }
    setContext(model, mapUrl, null);
    return true;
  }

  /**
   * Sets a loaded map, with its filter, as the DITA context of a document.
   *
   * @param model The document.
   * @param mapModel The map.
   */
  public static void setDitamap(AuthorDocumentModel model, DITAMapModel mapModel) {
    setContext(model, mapModel.getUrl().toExternalForm(),
        mapModel.getDitavalUrl() == null ? null : mapModel.getDitavalUrl().toExternalForm());
  }

  /**
   * Removes the DITA context of a document.
   *
   * @param model The document.
   */
  public static void removeContext(AuthorDocumentModel model) {
    setContext(model, null, null);
  }

  /**
   * Sets the DITA context of a document in its editing context.
   *
   * @param model The document.
   * @param mapUrl The map URL, <code>null</code> for none.
   * @param ditavalUrl The DITAVAL URL, <code>null</code> for none.
   */
  private static void setContext(AuthorDocumentModel model, String mapUrl, String ditavalUrl) {
    EditingSessionContext context = model.getAuthorAccess().getEditorAccess().getEditingContext();
    context.setAttribute(MAP_URL_ATTRIBUTE, mapUrl);
    context.setAttribute(DITAVAL_URL_ATTRIBUTE, ditavalUrl);
  }

  /**
   * Loads a map.
   *
   * @param mapUrl The map URL.
   * @param ditavalUrl The DITAVAL filter, <code>null</code> for none.
   * @return The map.
   * @throws DITAMapLoadingException When the map, a map it references or the DITAVAL cannot be read.
   */
  public static DITAMapModel createDitaMapModel(URL mapUrl, URL ditavalUrl) throws DITAMapLoadingException {
    AuthorDocument map = load(mapUrl, new HashSet<>());
    if (ditavalUrl != null) {
      filter(map.getRootElement(), readDitaval(ditavalUrl), false);
    }
    AuthorEditorAccess editor = new AuthorEditorAccess(mapUrl, map, new EditingSessionContext());
    return new DITAMapModel(mapUrl, ditavalUrl, new AuthorDocumentController(map, editor),
        new ContextKeyManager(map.getRootElement()));
  }

  /**
   * The title found in the map: the <code>navtitle</code> element or attribute, or the map's
   * <code>title</code> element or attribute. Without one, the reference stands for the title of
   * its target, which is read later: that title is not final.
   *
   * @param mapModel The map.
   * @param element An element of the map.
   * @return Its title.
   */
  public static DITAMapEntryTitleInfo getDitamapEntryTitleFast(DITAMapModel mapModel, AuthorElement element) {
    AuthorElement titleElement = child(child(element, " map/topicmeta "), " topic/navtitle ");
    if (titleElement == null) {
      titleElement = child(element, " topic/title ");
    }
    AttrValue titleAttribute = element.getAttribute("navtitle") != null ? element.getAttribute("navtitle")
        : element.getAttribute("title");
    if (titleElement != null) {
      return new DITAMapEntryTitleInfo(titleElement.getTextContent().trim(), true);
    } else if (titleAttribute != null) {
      return new DITAMapEntryTitleInfo(titleAttribute.getValue(), true);
    }
    AttrValue reference = element.getAttribute("keyref") != null ? element.getAttribute("keyref")
        : element.getAttribute("href");
    return new DITAMapEntryTitleInfo(reference == null ? "" : reference.getValue(), false);
  }

  private static AuthorElement child(AuthorElement parent, String classToken) {
    if (parent != null) {
      for (AuthorNode node : parent.getContentNodes()) {
        AttrValue clazz = node instanceof AuthorElement ? ((AuthorElement) node).getAttribute("class") : null;
        if (clazz != null && clazz.getValue().contains(classToken)) {
          return (AuthorElement) node;
        }
      }
    }
    return null;
  }

  private static AuthorDocument read(URL url) throws DITAMapLoadingException {
    try (InputStream in = url.openStream()) {
      return new AuthorDocument(in, url.toExternalForm());
    } catch (IOException e) {
      throw new DITAMapLoadingException("Cannot read " + url + ": " + e.getMessage(), e);
    }
  }

  /**
   * @param url A map URL.
   * @param loading The maps being read (a map that references one of them is not expanded again).
   * @return The map with the content of the maps it references.
   */
  private static AuthorDocument load(URL url, Set<String> loading) throws DITAMapLoadingException {
    AuthorDocument map = read(url);
    loading.add(url.toExternalForm());
    expand(map, map.getRootElement(), loading);
    loading.remove(url.toExternalForm());
    return map;
  }

  private static void expand(AuthorDocument map, AuthorElement element, Set<String> loading)
      throws DITAMapLoadingException {
    String defaultClass = DEFAULT_CLASSES.get(element.getName());
    if (element.getAttribute("class") == null && defaultClass != null) {
      element.setAttribute("class", new AttrValue(defaultClass));
      if ("mapref".equals(element.getName()) && element.getAttribute("format") == null) {
        element.setAttribute("format", new AttrValue("ditamap"));
      }
    }
    for (AuthorNode child : element.getContentNodes()) {
      expand(map, (AuthorElement) child, loading);
    }
    AttrValue format = element.getAttribute("format");
    AttrValue href = element.getAttribute("href");
    if (format != null && "ditamap".equals(format.getValue()) && href != null) {
      URL target;
      try {
        target = new URL(element.getXMLBaseURL(), href.getValue());
      } catch (MalformedURLException e) {
        throw new DITAMapLoadingException("Not a map reference: " + href.getValue(), e);
      }
      if (!loading.contains(target.toExternalForm())) {
        map.addReference(element, href.getValue(), load(target, loading));
      }
    }
  }

  /**
   * @param url A DITAVAL URL.
   * @return The action of each <code>prop</code>, by <code>att</code> or <code>att=val</code>.
   */
  private static Map<String, String> readDitaval(URL url) throws DITAMapLoadingException {
    Map<String, String> actions = new HashMap<>();
    for (AuthorNode node : read(url).getRootElement().getContentNodes()) {
      AuthorElement prop = (AuthorElement) node;
      AttrValue att = prop.getAttribute("att");
      AttrValue val = prop.getAttribute("val");
      AttrValue action = prop.getAttribute("action");
      if ("prop".equals(prop.getName()) && att != null && action != null) {
        actions.put(att.getValue() + (val == null ? "" : "=" + val.getValue()), action.getValue());
      }
    }
    return actions;
  }

  /**
   * Marks the excluded elements and their content.
   */
  private static void filter(AuthorParentNode node, Map<String, String> actions, boolean excluded) {
    if (node instanceof AuthorElement) {
      excluded = excluded || isExcluded((AuthorElement) node, actions);
      if (excluded) {
        ((AuthorElement) node).setPseudoClass("filtered-out");
      }
    }
    for (AuthorNode child : node.getContentNodes()) {
      filter((AuthorParentNode) child, actions, excluded);
    }
  }

  /**
   * @return <code>true</code> when, for an attribute that the DITAVAL names, each value of the
   *         element is excluded.
   */
  private static boolean isExcluded(AuthorElement element, Map<String, String> actions) {
    for (String key : actions.keySet()) {
      String att = key.split("=")[0];
      AttrValue value = element.getAttribute(att);
      if (value != null && !value.getValue().isBlank() && Arrays.stream(value.getValue().trim().split("\\s+"))
          .allMatch(val -> "exclude".equals(actions.getOrDefault(att + "=" + val, actions.get(att))))) {
        return true;
      }
    }
    return false;
  }
}
