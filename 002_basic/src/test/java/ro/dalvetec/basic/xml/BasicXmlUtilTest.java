package ro.dalvetec.basic.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BasicXmlUtilTest {

  @Test
  void escapesMarkupAndQuotesAndToleratesNull() {
    assertEquals("a &lt;b&gt; &amp; &quot;c&quot; 'd'", BasicXmlUtil.escape("a <b> & \"c\" 'd'"));
    assertEquals("&lt;&amp;&quot;&#39;", BasicXmlUtil.escapeAttributeValue("<&\"'"));
    assertEquals("", BasicXmlUtil.escape(null));
    assertEquals("", BasicXmlUtil.escapeAttributeValue(null));
  }
}
