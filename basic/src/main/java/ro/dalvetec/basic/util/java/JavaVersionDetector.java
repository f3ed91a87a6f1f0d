package ro.dalvetec.basic.util.java;

import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Detects the version of the running Java platform.
 */
final class JavaVersionDetector {

  /** Hidden. */
  private JavaVersionDetector() {
    // This also stops instantiation through reflection.
    throw new IllegalStateException("Utility class instantiation is prohibited.");
  }


  /** Internal flag used or (temporarily) suppress caching. Used for testing purposes. */
  @VisibleForTesting
  static boolean versionCachingEnabled = true;

  /** 
   * The cached Java platform version number. The first array element holds the
   * {@link java.lang.Runtime.Version#feature()} value, the second holds the
   * {@link java.lang.Runtime.Version#interim()} value, the third holds the
   * {@link java.lang.Runtime.Version#update()} value and the fourth holds the
   * {@link java.lang.Runtime.Version#patch()} value.
   */
  private static int[] versionCache;

  
  /** Internal "flag" used to explicitly request detection through {@link System#getProperty(String) getProperty()}. Set to {@code false} by default. */
  @VisibleForTesting
  static boolean skipVersionAPI = false;


  /**
   * Return the detected Java version. Tries the {@code Runtime.version()} API first and 
   * falls back to parsing the String returned by {@code System.getProperty("java.version")}.
   *
   * @see JavaVersionParser#parse(String)
   *
   * @return The detected Java version.
   * @throws ro.dalvetec.basic.util.NumberFormatException Unable to detect/parse Java version because of number
   *                               format inconsistency.
   */
  static synchronized int[] getVersion() throws ro.dalvetec.basic.util.NumberFormatException {
    // Synchronized, sharing its lock with reset, so detection and the cache write are not
    // interleaved across threads.
    int[] version = null;
    
    // With caching disabled, every call detects again and nothing is stored.
    if (!versionCachingEnabled || versionCache == null) {
    
      if (skipVersionAPI) {
        // API use disabled, parse the system property.
        version = JavaVersionParser.parse(System.getProperty("java.version"));
      } 
      else {
        try {
          version = getVersionThroughAPI();
        } 
        catch (Throwable t) {      // NOSONAR (java:S1181) - Catching 'Throwable' is intentional
          try {
            version = JavaVersionParser.parse(System.getProperty("java.version"));
          } finally {
            signalVersionAPIError(t, version);
          }
        }
      }
    
      // Only a non-empty result is cached, so a later call can retry detection.
      if (versionCachingEnabled && version != null && version.length > 0) { 
        versionCache = version;
      }
    }
    else {
      // Return a copy so that callers cannot alter the cached array.
      version = Arrays.copyOf(versionCache, versionCache.length);
    }
    
    return version;
  }

  /** An internal flag used to control when JRE version API errors are presented/visible to the user. */
  private static boolean signalVersionAPIErrors = true;

  /** Presents/shows the JRE version API error. */
  private static void signalVersionAPIError(Throwable error, @Nullable int[] detectedVersion) {
    if (signalVersionAPIErrors) {

      // A null version means the property parse failed too, so the warning is shown. {1,8}
      // suppresses it, while {11,0,0,0} shows it.
      if (detectedVersion == null || detectedVersion.length == 0 || detectedVersion[0] > 1) {
        // The warning is not displayed for legacy "1.x" versions, where the API is not expected.
        System.err.println("Unable to use API to detect JRE version:");
        error.printStackTrace(System.err);
      }

      // The error is signaled only once.
      signalVersionAPIErrors = false;
    }
  }
  
  /**
   * Uses {@code RuntimePermission("accessDeclaredMembers")} to 
   * access the {@link java.lang.Runtime#version() Runtime.version()} API call.
   *
   * @return The first (at most four) integer values returned by 
   *         {@link java.lang.Runtime.Version#version() Runtime.Version.version()}.
   * @throws Throwable Any exception/error indicating failure when calling/using APIs: 
   *                   {@link java.security.AccessControlException AccessControlException}, 
   *                   {@link java.lang.UnsupportedOperationException UnsupportedOperationException}, 
   *                   {@link java.lang.NoSuchMethodError}, etc.
   */
  private static int[] getVersionThroughAPI() throws Throwable {
    // This guards direct calls, since getVersion already checks the flag itself.
    if (skipVersionAPI) {
      throw new IllegalAccessException("Access to JRE version API not allowed ('skipVersionAPI' flag enabled).");
    }

    PrivilegedExceptionAction<int[]> runtimeAccessAction = new PrivilegedExceptionAction<int[]>() {

      private Object getAPIVersion() throws ReflectiveOperationException {
        // The method is looked up by reflection, so this class also loads where Runtime.version()
        // does not exist.
        Method runtimeClassVersionMethod = Runtime.class.getDeclaredMethod("version");
        Object versionObj = runtimeClassVersionMethod.invoke(null);

        // Resolve the Version class and 'version()' method according to Javadocs.
        Class<?> runtimeVersionClass = Class.forName("java.lang.Runtime$Version");
        Method versionObjVersionMethod = runtimeVersionClass.getDeclaredMethod("version");

        // Runtime.Version.version() returns the numeric components as a List of Integer, for
        // example [11, 0, 2].
        return versionObjVersionMethod.invoke(versionObj);
      }

      @Override
      public int[] run() throws Exception {
        Object jreVersion = getAPIVersion();

        if (jreVersion instanceof List) {
          List<?> jreVersionList = (List<?>) jreVersion;
          // The array has a fixed length of 4. Missing components stay 0, so [17] gives
          // {17,0,0,0}, and components past the fourth are ignored.
          int[] version = new int[4];
          Iterator<?> versionFieldsIterator = jreVersionList.iterator();

          for (int i = 0; versionFieldsIterator.hasNext() && i < 4; i++) {
            Object versionField = versionFieldsIterator.next();

            if (versionField instanceof Integer) {
              version[i] = (int) versionField;
            } 
            else {
              // Stop at the first non-integer component.
              break;
            }
          }

          // A zero first component is treated as failure, so an unusable result never reaches
          // callers.
          if (version[0] > 0) {
            return version;
          }
        }

        throw new Exception("Cannot obtain version from JRE: " + jreVersion);
      }
    };


    try {
      // The null context together with the listed permission limits the action's privileges to
      // accessDeclaredMembers.
      return AccessController.doPrivileged(
          runtimeAccessAction, 
          null,

          new RuntimePermission("accessDeclaredMembers")
      );
    }
    catch (PrivilegedActionException e) {
      Throwable cause = e.getCause();
      // The cause is unwrapped so the fallback reports the original reflective error.
      throw (cause != null ? cause : e);
    }
  }

  /** Resets all "static restrictions" and ultimately clears the resolved versions. */
  @VisibleForTesting
  static synchronized void reset() {
    // This restores the defaults, so the next getVersion call detects the version again.
    versionCachingEnabled = true;
    versionCache = null;
    skipVersionAPI = false;
  }

}
