/*
 * Checks the detectors that map a URL's file extension to a media type. The tests cover the
 * general detector, its non-XML variant, which returns a content type string or null, and the
 * image detector.
 */
package ro.dalvetec.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URL;

import org.junit.jupiter.api.Test;

import com.google.common.net.MediaType;

/**
 * Content types by the extension of a URL.
 */
class ContentTypeDetectorTest {

  @Test
  void contentTypesOfImagesTextAndXmlFiles() throws Exception {
    ContentTypeDetector detector = new ContentTypeDetector();
    // Extension matching ignores letter case and the query string.
    assertEquals(MediaType.PNG, detector.detect(new URL("http://cms.example/Logo.PNG?v=1")));
    assertEquals("text/markdown", detector.detect(new URL("file:/a/README.MD")).toString());
    // The non-XML variant serves stylesheets as UTF-8 plain text and marks DITA files as
    // text/broken-xml. A PDF gets null.
    assertEquals("text/plain; charset=utf-8", detector.detectContentTypeOfNonXmlFileFromUrl(new URL("file:/a/t.xsl")));
    assertEquals("text/broken-xml", detector.detectContentTypeOfNonXmlFileFromUrl(new URL("file:/a/t.dita")));
    assertNull(detector.detectContentTypeOfNonXmlFileFromUrl(new URL("file:/a/t.pdf")));
  }

  @Test
  void imageTypes() throws Exception {
    ImageTypeDetector detector = new ImageTypeDetector();
    // The URL fragment is ignored, and a non-image extension gives null.
    assertEquals(MediaType.SVG_UTF_8, detector.detect(new URL("file:/a/b.svg#icon")));
    assertEquals(MediaType.JPEG, detector.detect(new URL("file:/a/B.JPG")));
    assertNull(detector.detect(new URL("file:/a/b.css")));
  }
}
