package ro.dalvetec.basic.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class EclipseVersionDetector
{
	private static final Logger logger = Logger.getLogger(EclipseVersionDetector.class.getName());
	/**
	 * A number in a version, padded when versions are sorted so that they compare by value.
	 */
	private static final Pattern VERSION_NUMBER = Pattern.compile("\\d+");
	/**
	 * Cached major version of Eclipse.
	 */
	private static int eclipseMajorVersion = -1;
	/**
	 * Cached minor version of Eclipse.
	 */
	private static int eclipseMinorVersion = -1;

	/**
	 * Get Eclipse version information.
	 *
	 * @return The Eclipse version information.
	 */
	public static String getEclipseVersion() {
		// Get the version form the system property.
		String version = System.getProperty("osgi.framework.version");

		// This becomes false once the reflective calls finish without an exception, even if they
		// yield no version. The plugins folder is searched only when they threw.
		boolean tryWithPluginsDir = true;
		try {
			// Access the Eclipse platform through reflection.
			Class platformClazz = Class.forName("org.eclipse.core.runtime.Platform");
			// Reflection means no compile-time tie to Eclipse classes. Outside Eclipse,
			// Class.forName fails and the exception is only logged.
			Object defBundle = platformClazz.getMethod("getBundle", String.class).invoke(null, "org.eclipse.platform");
			if(defBundle != null) {
				// Get the version of the bundle.
				Object platformVersionObj = defBundle.getClass().getMethod("getVersion").invoke(defBundle);
				if(platformVersionObj != null) {
					// Get main version - The minimum supported Eclipse version 4.
					String platformVersion = platformVersionObj.toString();
					// Only a version starting with a digit of 4 or more replaces the system
					// property value.
					if(platformVersion != null
							&& platformVersion.trim().length() > 0
							&& platformVersion.charAt(0) >= '4') {
						// All is ok. Use the platform version.
						version = platformVersion;
					}
				}
			}
			// The platform could be queried.
			tryWithPluginsDir = false;
		} catch (Exception t) {
			logger.warn(t, t);
		}

		if(tryWithPluginsDir) {
			// getBundle doesn't work, check the plugins directory.
			File f = new File(PlatformDetector.isMacOS() ?
					"./../../../plugins" :
						"./plugins");

			// The paths are relative to the current working directory; on macOS the plugins folder
			// is three levels up.
			File[] fs = f.listFiles(new FileFilter() {
				public boolean accept(File f) {
					return f.isDirectory() && f.getName().startsWith("org.eclipse.platform_");
				}
			});

			// Check the detected plugins.
			if(fs != null && fs.length >= 1 && fs[0] != null) {
				List<String> platformVersions = new ArrayList<String>();
				for (int i = 0; i < fs.length; i++) {
					// The version is the folder name after the "org.eclipse.platform_" prefix.
					String platformVersion = fs[i].getName().substring("org.eclipse.platform_".length());
					if(platformVersion != null
							&& platformVersion.trim().length() > 0
							&& platformVersion.charAt(0) >= '4'){
						// It is a Eclipse 4 version.
						platformVersions.add(platformVersion);
					}
				}

				if(!platformVersions.isEmpty()) {
					// Sort and use the latest.
					Collections.sort(platformVersions, Comparator.comparing((String v) ->
							VERSION_NUMBER.matcher(v).replaceAll(m -> String.format("%10s", m.group()))));
					// The numbers in the versions are compared by value (4.10 after 4.9), and the last
					// entry is taken.
					version = platformVersions.get(platformVersions.size() - 1);
				}
			}
		}

		// This may be null when the property is unset and neither source gave a version.
		return version;
	}

/**
 * Get the Eclipse major version.
 *
 * @return The Eclipse major version
 *
 * @throws NumberFormatException If the major version was not properly
 * extracted.
 */
public static int getEclipseMajorVersion() throws NumberFormatException{
	// Check cached value;
	if(eclipseMajorVersion == -1){
		String eclipseVersion = EclipseVersionDetector.getEclipseVersion();
		// An unknown (null) version has no parts, so it gives -1 like a short one.
		StringTokenizer stk  = new StringTokenizer(eclipseVersion == null ? "" : eclipseVersion, ".");
		// With fewer than two dot-separated parts, the cache stays -1 and the version is looked up
		// again on the next call.
		if(stk.countTokens() >= 2){
			try {
				eclipseMajorVersion = NumberParserUtil.parseInt(stk.nextToken());
			}catch(NumberFormatException nfe){
				if(logger.isDebugEnabled()){
					logger.debug(nfe, nfe);
				}
				// The parse error is rethrown and nothing is cached.
				throw nfe;
			}
		}
	}
	return eclipseMajorVersion;
}

/**
 * Get minor version of Eclipse.
 *
 * @return The minor version of Eclipse.
 *
 * @throws NumberFormatException If the minor version was not properly
 * extracted.
 */
public static int getEclipseMinorVersion() throws NumberFormatException{
	// Check cached value;
	if(eclipseMinorVersion == -1){
		String eclipseVersion = EclipseVersionDetector.getEclipseVersion();
		// An unknown (null) version has no parts, so it gives -1 like a short one.
		StringTokenizer stk  = new StringTokenizer(eclipseVersion == null ? "" : eclipseVersion, ".");
		if(stk.countTokens() >= 2){
			try {
				// This skips the major part.
				stk.nextToken();
				eclipseMinorVersion = NumberParserUtil.parseInt(stk.nextToken());
			}catch(NumberFormatException nfe){
				if(logger.isDebugEnabled()){
					logger.debug(nfe, nfe);
				}
				throw nfe;
			}
		}
	}
	return eclipseMinorVersion;
}

}
