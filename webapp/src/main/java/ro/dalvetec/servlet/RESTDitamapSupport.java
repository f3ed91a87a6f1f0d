package ro.dalvetec.servlet;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.annotations.cache.NoCache;

import com.google.common.base.Throwables;

import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.webapp.dita.WebappDITAAccess;
import ro.dalvetec.exml.workspace.api.editor.page.ditamap.model.DITAMapModel;
import ro.dalvetec.servlet.ditamap.DITAMapCache;
import ro.dalvetec.servlet.ditamap.DITAMapEntryTitleInfo;
import ro.dalvetec.servlet.ditamap.DITAMapNodeFinder;
import ro.dalvetec.servlet.ditamap.SimpleDITAMapTree;
import ro.dalvetec.servlet.util.RESTUtil;
import ro.dalvetec.servlet.util.URLParams;

/**
 * DITA maps, read with their DITAVAL filter and kept in a cache: the tree of a map, the element
 * that an href names and the titles of map entries. An entry is named by its href and a path hint,
 * the indexes of the entry and its ancestors among the tree children, from the map document (whose
 * only child is the root map, index 0).
 */
@Path("/rest/v27.1.0/ditamap")
public class RESTDitamapSupport {

  /**
   * The maps read, by map and DITAVAL URL.
   */
  private static final DITAMapCache MAP_CACHE = new DITAMapCache();

  /**
   * A map entry named by the client.
   */
  public static class MapEntry {
    /**
     * The client's id of the entry.
     */
    public long nodeID;
    /**
     * The absolute href of the entry, as the tree gives it.
     */
    public String href;
    /**
     * The path hint of the entry.
     */
    public List<Integer> pathHint = new ArrayList<>();
  }

  /**
   * The tree of a map, with the entries that the DITAVAL filter excludes flagged.
   *
   * @param map The map URL, percent-encoded.
   * @param ditaval The DITAVAL URL, percent-encoded; none when absent.
   * @param headers The request headers, the user context of the URLs.
   * @param request The request.
   * @return The tree.
   */
  @GET
  @Path("tree")
  @Produces(MediaType.APPLICATION_JSON)
  @NoCache
  public SimpleDITAMapTree getTree(@QueryParam(URLParams.MAP) String map, @QueryParam(URLParams.DITAVAL) String ditaval,
      @Context HttpHeaders headers, @Context HttpServletRequest request) {
    DITAMapModel model = getMap(map, ditaval, headers, request);
    SimpleDITAMapTree tree = new SimpleDITAMapTree(model);
    tree.setDitamapUrl(model.getUrl().toExternalForm());
    return tree;
  }

  /**
   * The tree below the map element that an href names.
   *
   * @param map The map URL, percent-encoded.
   * @param ditaval The DITAVAL URL, percent-encoded; none when absent.
   * @param href The absolute href of the element, percent-encoded.
   * @param path The path hint of the element, comma-separated indexes.
   * @param headers The request headers, the user context of the URLs.
   * @param request The request.
   * @return The tree below the element; 404 when no element has the href.
   */
  @GET
  @Path("node")
  @Produces(MediaType.APPLICATION_JSON)
  @NoCache
  public SimpleDITAMapTree findNode(@QueryParam(URLParams.MAP) String map, @QueryParam(URLParams.DITAVAL) String ditaval,
      @QueryParam("href") String href, @QueryParam(URLParams.PATH) String path,
      @Context HttpHeaders headers, @Context HttpServletRequest request) {
    DITAMapModel model = getMap(map, ditaval, headers, request);
    List<Integer> pathHint = path == null || path.isEmpty() ? new ArrayList<>()
        : Arrays.stream(path.split(",")).map(index -> Integer.valueOf(index.trim())).collect(Collectors.toList());
    AuthorElement element = new DITAMapNodeFinder(model, false).findAuthorElement(ServletUtil.decodeURIComponent(href), pathHint);
    if (element == null) {
      throw new NotFoundException("No map element has the href " + href);
    }
    SimpleDITAMapTree tree = new SimpleDITAMapTree(model, element);
    tree.setDitamapUrl(model.getUrl().toExternalForm());
    return tree;
  }

  /**
   * The titles of map entries.
   *
   * @param map The map URL, percent-encoded.
   * @param ditaval The DITAVAL URL, percent-encoded; none when absent.
   * @param entries The entries.
   * @param headers The request headers, the user context of the URLs.
   * @param request The request.
   * @return The title of each entry, with the client's id; an entry not found is missing.
   */
  @POST
  @Path("titles")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @NoCache
  public List<DITAMapEntryTitleInfo> getTitles(@QueryParam(URLParams.MAP) String map, @QueryParam(URLParams.DITAVAL) String ditaval,
      List<MapEntry> entries, @Context HttpHeaders headers, @Context HttpServletRequest request) {
    DITAMapModel model = getMap(map, ditaval, headers, request);
    DITAMapNodeFinder finder = new DITAMapNodeFinder(model, false);
    List<DITAMapEntryTitleInfo> titles = new ArrayList<>(entries.size());
    for (MapEntry entry : entries) {
      AuthorElement element = finder.findAuthorElement(entry.href, entry.pathHint);
      if (element == null) {
        titles.add(new DITAMapEntryTitleInfo(entry.nodeID, null, entry.href, null, true, true));
      } else {
        ro.dalvetec.ecss.webapp.dita.DITAMapEntryTitleInfo title = WebappDITAAccess.getDitamapEntryTitleFast(model, element);
        titles.add(new DITAMapEntryTitleInfo(entry.nodeID, title.getTitle(), entry.href, null, false, title.isFinal()));
      }
    }
    return titles;
  }

  /**
   * @param map The map URL, percent-encoded.
   * @param ditaval The DITAVAL URL, percent-encoded, or <code>null</code>.
   * @param headers The request headers.
   * @param request The request.
   * @return The map read with the filter, from the cache.
   */
  private static DITAMapModel getMap(String map, String ditaval, HttpHeaders headers, HttpServletRequest request) {
    String sessionId = request.getSession().getId();
    try {
      URL mapUrl = ServletUtil.getURLWithUserContext(map, headers, sessionId);
      URL ditavalUrl = ditaval == null ? null : ServletUtil.getURLWithUserContext(ditaval, headers, sessionId);
      return MAP_CACHE.getCachedMap(new DITAMapCache.MapCacheKey(mapUrl, ditavalUrl));
    } catch (IOException e) {
      throw RESTUtil.getResponseForIoException(e);
    } catch (ExecutionException e) {
      Throwable cause = Throwables.getRootCause(e);
      throw RESTUtil.getResponseForIoException(cause instanceof IOException ? (IOException) cause : new IOException(cause));
    }
  }
}
