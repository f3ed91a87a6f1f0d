/*
 * Checks which content types ContentTypeChecker treats as XML. DITA maps and XSD count as XML,
 * while ZIP and null do not. When true is passed as the second argument, SVG still counts but XSL
 * does not.
 */
package ro.dalvetec.basic.contenttypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The XML content-type check.
 */
class ContentTypeCheckerTest {

  @Test
  void plainAndSchemaTypesAreXml() {
    assertTrue(ContentTypeChecker.isXMLContentType(ContentTypes.DITAMAP_CONTENT_TYPE));
    assertTrue(ContentTypeChecker.isXMLContentType(ContentTypes.XSD_CONTENT_TYPE));
    assertFalse(ContentTypeChecker.isXMLContentType(ContentTypes.ZIP_CONTENT_TYPE));
    // The list of XML content types must hold exactly 13 entries, so adding or removing a type
    // means changing this count.
    assertEquals(13, ContentTypeChecker.getXMLContentTypes().length);
  }

  @Test
  void onlyPlainLeavesSchemaTypesOutAndNullIsNotXml() {
    assertTrue(ContentTypeChecker.isXMLContentType(ContentTypes.SVG_CONTENT_TYPE, true));
    assertFalse(ContentTypeChecker.isXMLContentType(ContentTypes.XSL_CONTENT_TYPE, true));
    assertFalse(ContentTypeChecker.isXMLContentType(null));
  }
}
