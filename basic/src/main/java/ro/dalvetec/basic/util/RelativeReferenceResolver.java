package ro.dalvetec.basic.util;

import java.net.URL;

import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;

/**
 * Computes relative references to resources.
 *
 */
@SkipObfuscate(classes=SkipLevel.PUBLIC, fields=SkipLevel.PUBLIC, methods=SkipLevel.PUBLIC)
public interface RelativeReferenceResolver {
  
  /**
   * @param referredURL The URL of the referred resource.
   * @param currentXMLURL The URL of the current XML document.
   * 
   * @return The new relative referenced resource path to the current Xml document.
   */
  public String makeRelative(URL referredURL, URL currentXMLURL);
}
