package ro.dalvetec.servlet;

import com.google.common.collect.ImmutableMap;
import com.google.common.net.MediaType;

import java.net.URL;
import java.util.Map;

import ro.dalvetec.basic.util.URLUtil;

/**
 * Handle figuring out the content type from a URL for images.  
 * 
 */
public class ImageTypeDetector {

	/**
	 * Maps lower-case image file extensions to their media types.
	 */
	private static final Map<String, MediaType> IMAGE_EXT_TO_MIME_TYPE = ImmutableMap.of(
			"svg", MediaType.SVG_UTF_8
			, "jpg", MediaType.JPEG
			, "jpeg", MediaType.JPEG
 			, "png", MediaType.PNG
 			, "gif", MediaType.GIF
			);

    /**
     * Attempt to get the content type for an image file.
     * 
     * @param url resource
     * @return the content-type if successful, null otherwise
     */
	public MediaType detect(URL url) {
		String extension = URLUtil.getExtension(url.toExternalForm());
		
		return getImageMediaType(extension);
	}
	
	/**
	 * Case-insensitive: "photo.JPG" gives image/jpeg. A null extension gives null.
	 */
	public static MediaType getImageMediaType(String extension) {
 		return extension == null? null : IMAGE_EXT_TO_MIME_TYPE.get(extension.toLowerCase());
	}
	
	
	/**
	 * Test if a given extension is image like
	 * @param extension file extension
	 * @return true iff is an image like a png or jpg
	 */
	public static boolean isImageExtension(String extension) {
		
 		// Unlike getImageMediaType, this does not lower-case, so "PNG" gives false. A null
 		// extension also gives false.
 		return 	IMAGE_EXT_TO_MIME_TYPE.containsKey(extension);
	}	
}
