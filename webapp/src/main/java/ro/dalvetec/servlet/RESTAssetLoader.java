package ro.dalvetec.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ro.dalvetec.servlet.AssetUrlResolver.UrlDescriptor;
import ro.dalvetec.servlet.util.RESTUtil;
import ro.dalvetec.servlet.util.URLParams;

/**
 * Serves the assets that the client loads: files of the frameworks, images on the class path and
 * files of a CMS, opened with the user's context.
 */
@Path("/rest/v27.1.0/load")
public class RESTAssetLoader {

  /**
   * @param url The asset, percent-encoded: <code>@</code> and its path in the frameworks folder, a
   *          URL, or the path of an image on the class path.
   * @param headers The request headers, the user context of a CMS URL.
   * @param request The request.
   * @return The asset with its content type; only assets of the frameworks and the class path may be
   *         cached.
   */
  @GET
  @Path("asset")
  public Response loadAsset(@QueryParam(URLParams.URL) String url, @Context HttpHeaders headers,
      @Context HttpServletRequest request) {
    try {
      UrlDescriptor asset = new AssetUrlResolver().allowAutheticatedCmsUrls(headers, request).allowFrameworkUrls()
          .allowClassPathResources().getDescriptorOfUrlToLoad(ServletUtil.decodeURIComponent(url));
      com.google.common.net.MediaType type = new ContentTypeDetector().detect(asset.getUrl());
      return Response.ok(asset.getUrl().openStream(), type == null ? MediaType.APPLICATION_OCTET_STREAM : type.toString())
          .cacheControl(ServletUtil.getCachingPolicyForResource(asset.getTargetType()))
          .build();
    } catch (IOException e) {
      throw RESTUtil.getResponseForIoException(e);
    }
  }
}
