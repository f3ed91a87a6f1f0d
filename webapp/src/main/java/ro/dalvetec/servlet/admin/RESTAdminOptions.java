package ro.dalvetec.servlet.admin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;

import ro.dalvetec.ecss.extensions.api.webapp.plugin.PluginConfigExtension;
import ro.dalvetec.servlet.errors.RestResponseException;

/**
 * The admin settings pages (Security, DITA, Connections), by their paths, under
 * <code>/admin/options/</code>, which only a signed-in admin reaches: each page's form, its options
 * as JSON and the saving of submitted values.
 */
@Path("/admin/options/{page}")
public class RESTAdminOptions {

  /**
   * The context attribute that holds the pages.
   */
  private static final String PAGES_ATTRIBUTE = RESTAdminOptions.class.getName();

  /**
   * The servlet context.
   */
  @Context
  private ServletContext context;

  /**
   * A page, with what saves its values.
   */
  private static final class Page {
    private final PluginConfigExtension extension;
    private final BiConsumer<String, String> setOption;

    private Page(PluginConfigExtension extension, BiConsumer<String, String> setOption) {
      this.extension = extension;
      this.setOption = setOption;
    }
  }

  /**
   * Creates the pages and calls their <code>init</code>, which registers their defaults; called at
   * the start of the webapp.
   *
   * @param context The servlet context.
   * @throws ServletException When a page cannot be prepared.
   */
  public static void createPages(ServletContext context) throws ServletException {
    SecuritySettingsPage security = new SecuritySettingsPage();
    DitaSettingsPage dita = new DitaSettingsPage();
    ConnectionsSettingsPage connections = new ConnectionsSettingsPage();
    Map<String, Page> pages = new HashMap<>();
    for (Page page : List.of(new Page(security, security::setOption), new Page(dita, dita::setOption),
        new Page(connections, connections::setOption))) {
      page.extension.init();
      pages.put(page.extension.getPath(), page);
    }
    context.setAttribute(PAGES_ATTRIBUTE, pages);
  }

  /**
   * @param path A page's path.
   * @return The page.
   */
  private Page getPage(String path) {
    @SuppressWarnings("unchecked")
    Page page = ((Map<String, Page>) context.getAttribute(PAGES_ATTRIBUTE)).get(path);
    if (page == null) {
      throw new NotFoundException("No settings page " + path);
    }
    return page;
  }

  /**
   * @param path The page's path.
   * @return The page's HTML form.
   */
  @GET
  @Path("form")
  @Produces(MediaType.TEXT_HTML + "; charset=utf-8")
  @NoCache
  public String getOptionsForm(@PathParam("page") String path) {
    return getPage(path).extension.getOptionsForm();
  }

  /**
   * @param path The page's path.
   * @return The page's options as JSON.
   */
  @GET
  @Path("json")
  @Produces(MediaType.APPLICATION_JSON)
  @NoCache
  public String getOptionsJson(@PathParam("page") String path) {
    return getPage(path).extension.getOptionsJson();
  }

  /**
   * Saves each submitted key and value through the page. A value that the page
   * refuses ends the saving with 400 and the page's message.
   *
   * @param path The page's path.
   * @param values The submitted keys and values.
   * @return No content.
   */
  @POST
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  public Response setOptions(@PathParam("page") String path, MultivaluedMap<String, String> values) {
    Page page = getPage(path);
    values.forEach((key, keyValues) -> keyValues.forEach(value -> {
      try {
        page.setOption.accept(key, value);
      } catch (RuntimeException e) {
        throw new RestResponseException(key + ": " + e.getMessage(), Response.Status.BAD_REQUEST,
            "invalid_option", e);
      }
    }));
    return Response.noContent().build();
  }
}
