package ro.dalvetec.servlet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.Data;
import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.servlet.errors.RestResponseException;
import ro.dalvetec.servlet.util.SecurityUtil;
import ro.dalvetec.util.editorvars.EditorVariables;
import ro.dalvetec.util.editorvars.FrameworkAssetUrlObfuscator;

/**
 * Eagerly validates asset URLs from REST requests
 */
public class AssetUrlResolver {
	private static final Logger log = LoggerFactory.getLogger (AssetUrlResolver.class); 

	public enum UrlTargetType {
		FRAMEWORK,
		CLASSPATH,
		CMS,
		LOCAL_FILE,
		OTHER,
	}
	@Data
	public static class UrlDescriptor {
		private final URL url;
		private final UrlTargetType targetType;
	}

	private boolean deobfuscateFrameworkUrls;

	private boolean allowClassPathResources;

	private HttpHeaders headers;

	private String sessionId;
	
	/**
	 * Both the headers and the session id must be set for getCmsUrl to attach the user context;
	 * calling this is the only way to set them. getSession() creates a session if the request has
	 * none.
	 */
	public AssetUrlResolver allowAutheticatedCmsUrls(HttpHeaders headers, HttpServletRequest request) {
		this.headers = headers;
		// Make sure the session is initialized
		this.sessionId = request.getSession().getId();
		return this;
	}

	public AssetUrlResolver allowFrameworkUrls() {
		this.deobfuscateFrameworkUrls = true;
		return this;
	}
	
	public AssetUrlResolver allowClassPathResources() {
		this.allowClassPathResources  = true;
		return this;
	}

	/**
	 * Resolves the given URL or path to the URL that should be loaded.
	 * 
	 * @param urlOrPath an obfuscated framework URL, a URL or a classpath location
	 * @return the descriptor of the URL to load
	 * @throws FileNotFoundException if the resource is not found or not allowed
	 * @throws MalformedURLException if the value is not a URL and classpath resources are not allowed
	 */
	public UrlDescriptor getDescriptorOfUrlToLoad(String urlOrPath) throws FileNotFoundException, MalformedURLException {
		if (deobfuscateFrameworkUrls && isFrameworkResourceUrl(urlOrPath)) {
			return getDeobfuscatedFrameworkUrl(urlOrPath);
		}
		
		// 1. It could be a normal URL
		try {
			// Any string that parses as a URL is treated as a CMS URL, whatever its protocol.
			// getCmsUrl then decides whether the protocol is allowed.
			URL urlToLoad = new URL(urlOrPath);
			return getCmsUrl(urlToLoad);	
		} catch (MalformedURLException e) {
			if (allowClassPathResources) {
				// 2. It could be a classpath location
				return loadClasspathUrl(urlOrPath);
			}
			throw e;
		}
	}

	public URL getUrlToLoad(String urlOrPath) throws FileNotFoundException, MalformedURLException { 
		return getDescriptorOfUrlToLoad(urlOrPath).getUrl();
	}
	
	private boolean isFrameworkResourceUrl(String urlOrPath) {
		return urlOrPath.startsWith("@");
	}
	private UrlDescriptor getCmsUrl(URL urlToLoad) {
		// Reject URLs whose protocol is disabled
		boolean protocolAllowed = SecurityUtil.isProtocolAllowed(urlToLoad);
		if (!protocolAllowed) {
			throw new RestResponseException(urlToLoad.getProtocol() + " protocol is disabled",
					Response.Status.BAD_REQUEST, "io_error");
		}
		// When allowAutheticatedCmsUrls was not called, the URL is returned without user context.
		if (headers != null && sessionId != null) {
			ServletUtil.setUserContext(headers, sessionId, urlToLoad);
		}

		return new UrlDescriptor(urlToLoad, UrlTargetType.CMS);
	}
	
	private UrlDescriptor loadClasspathUrl(String path) throws FileNotFoundException {
		// A path without a leading "/" resolves against this class's package. A path with one
		// resolves from the classpath root.
		URL urlToLoad = getClass().getResource(path);
		if (urlToLoad == null) {
			throw new FileNotFoundException("Classpath resource not found: " + path);
		} else {
			// Try to validate the URL
			try {
				urlToLoad = new URL(urlToLoad.toExternalForm());
				// Only svg, jpg, jpeg, png and gif classpath resources may be loaded. The match is
				// case-sensitive, so "logo.PNG" is forbidden.
				if (!ImageTypeDetector.isImageExtension(URLUtil.getExtension(urlToLoad.getFile()))) {
					log.warn("Block illegal load of {}", path);
					// Unchecked, so the MalformedURLException handler below does not catch it.
					throw new ForbiddenException();
				}
			} catch (MalformedURLException e1) {
				log.warn(e1.toString(), e1);

				throw new FileNotFoundException("Classpath resource not found: " + path);
			}
			return new UrlDescriptor(urlToLoad, UrlTargetType.CLASSPATH);
		}
	}

	private UrlDescriptor getDeobfuscatedFrameworkUrl(String obfuscatedFrameworkUrl)
			throws FileNotFoundException {
		String deobfuscatedUrl = FrameworkAssetUrlObfuscator.deobfuscateSafe(obfuscatedFrameworkUrl);
		try {
			URL url = new URL(deobfuscatedUrl);
			File file = URLUtil.getAbsoluteFileFromFileUrl(url);
			if (file == null) {
				throw new IllegalArgumentException(obfuscatedFrameworkUrl + " is not a framework resource");
			}

			// Files under a frameworks folder are always allowed. Files elsewhere are returned
			// only when the file protocol is enabled.
			if (isResourceFromFramworks(file)) {
				return new UrlDescriptor(url, UrlTargetType.FRAMEWORK);
			} else {
				if (!SecurityUtil.isFileProtocolEnabled()) {
					// Resource outside framework, illegal request, abort
					log.error("Cannot load resource outside the frameworks folders: {}", file.getAbsolutePath());
					throw new FileNotFoundException(file.getPath());
				} else {
					log.warn("A local resource outside the frameworks folders was requested: {}.", file);
					return new UrlDescriptor(url, UrlTargetType.LOCAL_FILE);
				}
			}
		} catch (MalformedURLException e1) {
			throw new InternalServerErrorException("Could not parse resource URL: " + deobfuscatedUrl,
					e1);
		}
	}

	/**
	 * Check if a file is a resource from a framework.
	 *
	 * @param base file
	 * @return true if the file is inside the frameworks folder or an additional frameworks folder
	 */
	private boolean isResourceFromFramworks(File base) {
		try {
			// Canonical paths resolve ".." and symbolic links before the prefix checks. Without
			// this, "frameworks/../x" would pass as a framework file.
			File canonicalBase = base.getCanonicalFile();
			if (log.isDebugEnabled()) {
				log.debug("Checking whether file is inside a framework: {}", canonicalBase.getAbsolutePath());
			}
		    // Check is inside the frameworks folder
		    File canonicalFrameworksDir = EditorVariables.getFrameworksDir().getCanonicalFile();
            if (canonicalBase.toPath().startsWith(canonicalFrameworksDir.toPath())) {
                return true;
            }

		    // Not inside frameworks folder. Try additional folders (if any)
		    if (log.isDebugEnabled()) {
                log.debug("Path not inside framework: {}", canonicalFrameworksDir.getAbsolutePath());
            }
            // May be null, which means there are no additional folders to check.
            File[] additionalFrameworksDirs = EditorVariables.getAllFrameworksDirs();
		    if (additionalFrameworksDirs != null) {
		        for (File additionalDir : additionalFrameworksDirs) {
		            File canonicalAdditionalDir = additionalDir.getCanonicalFile();
                    if (canonicalBase.toPath().startsWith(canonicalAdditionalDir.toPath())) {
                        return true;
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Path not inside additional framework: {}", canonicalAdditionalDir.getAbsolutePath());
                    }
                }
		    }

		    // Not found in any
		    return false;

		} catch (IOException e) {
			// If canonicalization fails, the file counts as outside every frameworks folder.
			log.debug(e.toString(), e);
			return false;
		}
	}
}
