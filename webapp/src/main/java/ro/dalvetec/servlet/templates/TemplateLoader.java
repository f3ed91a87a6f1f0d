package ro.dalvetec.servlet.templates;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.exml.editor.xmleditor.transform.CancelledException;
import ro.dalvetec.servlet.AssetUrlResolver;
import ro.dalvetec.servlet.ServletUtil;
import ro.dalvetec.template.FileTemplate;
import ro.dalvetec.template.TemplateContentInfo;

/**
 * API provided for getting the content of a template.
 */
public class TemplateLoader {
  
  /**
   * Class logger.
   */
  private static final Logger log = LoggerFactory.getLogger(TemplateLoader.class);

  /**
   * Get the content of a template.
   * 
   * @param encodedLocalUrl     The encoded URL of the template as a local path (webapp).
   * @param type                The document type.
   * @param destinationUrl      The URL of the destination document.
   * 
   * @return The content of the template.
   * 
   * @throws IOException
   */
  public static String getTemplateContent(String encodedLocalUrl, String type, String destinationUrl) throws IOException {
    String content = null;
    // The location comes URI-encoded and is decoded before it is resolved.
    String localUrl = ServletUtil.decodeURIComponent(encodedLocalUrl);
    
    URL urlToLoad = new AssetUrlResolver().allowFrameworkUrls().getUrlToLoad(localUrl);
    // The resolved URL must denote a local file, since it is turned into a File here.
    File base = URLUtil.getAbsoluteFileFromFileUrl(urlToLoad);
    FileTemplate template = new FileTemplate(base, null, true);
    template.setMainProperties(null, null, type, null, null, null);
    
    try {
      TemplateContentInfo contentInfo = template.getContentInfo(destinationUrl, false);
      content = contentInfo.getContent();
    } catch (CancelledException e) {
      log.error(e.getMessage(), e);
    }
    
    return content;
  }
}
