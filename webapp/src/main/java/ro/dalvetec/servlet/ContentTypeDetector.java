package ro.dalvetec.servlet;

import com.google.common.collect.ImmutableMap;
import com.google.common.net.MediaType;

import java.net.URL;
import java.util.Map;

import ro.dalvetec.basic.util.URLUtil;

/**
 * Handle figuring out the content type from a URL.  
 * 
 */
public class ContentTypeDetector {
	
	/**
	 * Non-standard media type used for files with an XML extension whose type is not otherwise known.
	 */
	private static final MediaType BROKEN_XML_MEDIA_TYPE = MediaType.create("text", "broken-xml");
	
	/**
	 * Shared by the four markdown extension spellings below.
	 */
	private static final MediaType MARKDOWN_MEDIA_TYPE = MediaType.create("text", "markdown");

	/*
	 * Maps lower-case file extensions to their media types.
	 */
	private static final Map<String, MediaType> EXT_TO_MIME_TYPE = new ImmutableMap.Builder<String, MediaType>()
			.put("txt", MediaType.PLAIN_TEXT_UTF_8)
			.put("js", MediaType.TEXT_JAVASCRIPT_UTF_8)
			.put("css", MediaType.CSS_UTF_8)
			.put("json", MediaType.JSON_UTF_8)
			.put("md", MARKDOWN_MEDIA_TYPE)
			.put("mdown", MARKDOWN_MEDIA_TYPE)
			.put("markdown", MARKDOWN_MEDIA_TYPE)
			.put("markdn", MARKDOWN_MEDIA_TYPE)

			.put("dtd", MediaType.PLAIN_TEXT_UTF_8)
			.put("ent", MediaType.PLAIN_TEXT_UTF_8)
			.put("fo", MediaType.PLAIN_TEXT_UTF_8)
			.put("less", MediaType.PLAIN_TEXT_UTF_8)
			.put("mathml", MediaType.PLAIN_TEXT_UTF_8)
			.put("mc", MediaType.PLAIN_TEXT_UTF_8)
			.put("mg", MediaType.PLAIN_TEXT_UTF_8)
			.put("mod", MediaType.PLAIN_TEXT_UTF_8)
			.put("nvdl", MediaType.PLAIN_TEXT_UTF_8)
			.put("rng", MediaType.PLAIN_TEXT_UTF_8)
			.put("rnc", MediaType.PLAIN_TEXT_UTF_8)
			.put("sch", MediaType.PLAIN_TEXT_UTF_8)
			.put("svg", MediaType.PLAIN_TEXT_UTF_8)
			.put("wsdl", MediaType.PLAIN_TEXT_UTF_8)
			.put("xhtml", MediaType.PLAIN_TEXT_UTF_8)
			.put("xpl", MediaType.PLAIN_TEXT_UTF_8)
			.put("xpr", MediaType.PLAIN_TEXT_UTF_8)
			.put("xq", MediaType.PLAIN_TEXT_UTF_8)
			.put("xql", MediaType.PLAIN_TEXT_UTF_8)
			.put("xqm", MediaType.PLAIN_TEXT_UTF_8)
			.put("xquery", MediaType.PLAIN_TEXT_UTF_8)
			.put("xqy", MediaType.PLAIN_TEXT_UTF_8)
			.put("xsd", MediaType.PLAIN_TEXT_UTF_8)
			.put("xsl", MediaType.PLAIN_TEXT_UTF_8)
			.put("xslt", MediaType.PLAIN_TEXT_UTF_8)
			.put("xspec", MediaType.PLAIN_TEXT_UTF_8)
			.build();	


	/**
	 * 
	 * @param url absolute path to the resource
	 * @return the media type, or null if the type can't be determined
	 */
	public MediaType detect(URL url) {
		String extension = URLUtil.getExtension(url.toExternalForm());
		MediaType mediaType = ImageTypeDetector.getImageMediaType(extension);
		if (mediaType != null) {
			return mediaType;
		} else {
			// Lower-casing makes "README.MD" resolve to text/markdown.
			return extension == null? null : EXT_TO_MIME_TYPE.get(extension.toLowerCase());
		}
	}
	
	/**
	 * Checks whether the URL has one of the known XML document extensions.
	 * @param url with extension
	 * @return true if the extension is xml, dita, ditamap, ditaval or bookmap
	 */
	public boolean hasXmlExtension(URL url) {
		String extension = URLUtil.getExtension(url.toExternalForm());
		// Case-sensitive, so "Topic.DITA" is not treated as XML.
		return "xml".equals(extension) 
				|| "dita".equals(extension) 
				|| "ditamap".equals(extension)
				|| "ditaval".equals(extension)
				|| "bookmap".equals(extension);
	}
	
    /**
     * Attempt to get the content type for a non-xml file.
     * Files with an XML extension and no other known type get the broken-xml type.
     * 
     * @param docUrl the document URL
     * @return the content-type, or null if not a known type
     */
	public String detectContentTypeOfNonXmlFileFromUrl(URL docUrl) {
		String contentType = null;
		
		MediaType mediaType = detect(docUrl);
		// Applies only when no known type matched. For example, "a.dita" gives "text/broken-xml",
		// "a.xsl" gives "text/plain; charset=utf-8", and "a.pdf" gives null.
		if (mediaType == null && hasXmlExtension(docUrl)) {
			mediaType = BROKEN_XML_MEDIA_TYPE;
		}
		
		if (mediaType != null) {
			contentType = mediaType.toString();
		}
		
		return contentType;
	}
}
