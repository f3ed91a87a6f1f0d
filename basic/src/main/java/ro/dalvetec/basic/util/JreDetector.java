package ro.dalvetec.basic.util;

import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import ro.dalvetec.basic.util.concurrent.LazyImmutable;

/**
 * JRE vendor and version detector.
 */
public final class JreDetector {

  /**
   * Used to get the JRE version.
   */
  private static final String JRE_VERSION_PROPERTY = "java.version";

  /**
   * Number of fields of the formatted JRE version.
   */
  private static final int JAVA_VERSION_FORMAT_FIELDS_COUNT = 4;

  /**
   * Hidden constructor, prevents instantiation.
   */
  private JreDetector() {
    // This throws even when the constructor is invoked by reflection.
    throw new IllegalStateException("Utility class instantiation is prohibited.");
  }

  /**
   * When <code>true</code> the Java 9 runtime version API is not used.
   */
  @VisibleForTesting
  static boolean skipJREVersionAPI = false;

  /**
   * Get the JRE version, from the runtime version API or, if that fails, from the
   * java.version system property.
   *
   * @return The JRE version. The array contains four integers.
   *         <p><b>Java 1.* versions:</b> major (1), minor, micro, update.</p>
   *         <p><b>Java 9+ versions:</b> the first numeric components of the version
   *         (feature, interim, update, patch).</p>
   *
   * @throws IllegalArgumentException When parsing the version fails.
   * @throws NumberFormatException When parsing fails because of a too large version number.
   */
  @VisibleForTesting
  static int[] getJREVersion() throws NumberFormatException {
    int[] version = null;
    // In test mode only the property is parsed. A parse failure propagates and no warning is
    // printed.
    if (skipJREVersionAPI) {
      version = parseJavaVersion(System.getProperty(JRE_VERSION_PROPERTY));
    } else {
      try {
        version = getNativeJREVersion();
      } catch (Throwable t) {
        // The version API is not available, fall back to the system property
        try {
          version = parseJavaVersion(System.getProperty(JRE_VERSION_PROPERTY));
        } finally {
          // This runs even when the fallback parse throws, so the API error is still reported
          // once; version is then null, which forces the warning.
          signalJREVersionAPIError(t, version);
        }
      }
    }
    return version;
  }

  /**
   * <code>true</code> while the JRE version API error was not yet reported.
   */
  private static boolean signalJREVersionAPIErrors = true;
  /**
   * The java version as read from JRE version API. <code>null</code> if it was not read yet.
   */
  private static int[] jreVersionAPICached = null;

  /**
   * Print warning says JRE API cannot be used for detecting version. Displayed once.
   *
   * @param error The error received when using the API.
   * @param detectedVersion The detected version. Used to set warning severity. Can be <code>null</code>.
   */
  private static void signalJREVersionAPIError(Throwable error, @Nullable int[] detectedVersion) {
    if (signalJREVersionAPIErrors) {
      // Warn only if the version detection failed or the major version is not 1
      if (detectedVersion == null || detectedVersion.length == 0 || detectedVersion[0] > 1) {
        System.err.println("Unable to use API to detect JRE version:");
        error.printStackTrace(System.err);
      }
      signalJREVersionAPIErrors = false;
    }
  }

  /**
   * Get the JRE version using Java 9 {@link Runtime#version()} API.
   *
   * @return The JRE version. Maximum four components.
   * @throws IllegalAccessException
   *           if the 'skipJREVersionAPI' flag is enabled.
   * @throws Throwable when obtaining the JRE version fails.
   */
  private static int[] getNativeJREVersion() throws Throwable {
    // This is checked before the cache, so setting the flag also hides a version that was already
    // cached.
    if (skipJREVersionAPI) {
      throw new IllegalAccessException("Access to JRE version API not allowed ('skipJREVersionAPI' flag enabled).");
    } else if (jreVersionAPICached != null) {
      // Version already read, use the cached value
      return jreVersionAPICached;
    }

    final PrivilegedExceptionAction<int[]> runtimeAccessAction = new PrivilegedExceptionAction<int[]>() {
      @Override
      public int[] run() throws Exception {
        // Runtime.version() is looked up by reflection so this class loads and runs on runtimes
        // before 9. There it fails with NoSuchMethodException and the caller falls back to the
        // property.
        Method runtimeClassVersionMethod = Runtime.class.getDeclaredMethod("version");
        // version() is static, so the receiver is null.
        Object versionObj = runtimeClassVersionMethod.invoke(null);

        Class<?> runtimeVersionClass = Class.forName("java.lang.Runtime$Version");
        Method versionObjVersionMethod = runtimeVersionClass.getDeclaredMethod("version");
        Object jreVersion = versionObjVersionMethod.invoke(versionObj);

        if (jreVersion instanceof List) {
          List<?> jreVersionList = (List<?>) jreVersion;
          int[] version = new int[JAVA_VERSION_FORMAT_FIELDS_COUNT];

          Iterator<?> versionFieldsIterator = jreVersionList.iterator();
          int i = 0;
          // Only the first four numeric fields are kept; missing ones stay 0. For example, 11.0.2
          // gives [11, 0, 2, 0]. A non-Integer field stops the copy early.
          while (versionFieldsIterator.hasNext() && i < JAVA_VERSION_FORMAT_FIELDS_COUNT) {
            Object versionField = versionFieldsIterator.next();
            if (!(versionField instanceof Integer)) {
              break;
            }
            version[i] = (Integer) versionField;

            i++;
          }
          // An empty list leaves version[0] at 0 and falls through to the exception below.
          if (version[0] > 0) {
            return version;
          }
        }
        throw new Exception("Cannot obtain version from JRE: " + jreVersion);
      }
    };

    try {
      // Reflective access to the version API, limited to the declared members permission.
      jreVersionAPICached = AccessController.doPrivileged(
          runtimeAccessAction,
          null,
          new RuntimePermission("accessDeclaredMembers"));
    } catch (Throwable t) {
      // Unwrap the exception thrown by the action
      Throwable cause = t.getCause();
      // A checked exception from run() reaches here wrapped, so its cause is rethrown. A Throwable
      // without a cause is rethrown as is.
      throw cause != null ? cause : t;
    }
    return jreVersionAPICached;
  }

  /**
   * Parse the JRE version string and extract the JRE version as int array.
   *
   * @param javaVersionString The Java (JRE) version string. The version can be read using:
   *          {@code System.getProperty("java.version");}.
   *
   * @return The JRE version, see {@link #getJREVersion()} for details.
   * @throws NumberFormatException When parsing fails because of a too large version number.
   * @throws IllegalArgumentException When parsing the given {@literal javaVersionString} fails.
   */
  static int[] parseJavaVersion(String javaVersionString) throws NumberFormatException {
    int[] version = new int[JAVA_VERSION_FORMAT_FIELDS_COUNT];
    javaVersionString = javaVersionString.trim();
    // With a limit of four, any extra dots stay in the last token. For example, 1.8.0.1.2 gives
    // tokens "1", "8", "0", "1.2".
    String[] versionTokens = javaVersionString.split("\\.", JAVA_VERSION_FORMAT_FIELDS_COUNT);
    Pattern numberPattern = Pattern.compile("\\d+");
    String token;
    for (int i = 0; i < versionTokens.length; i++) {
      token = versionTokens[i];
      Matcher numberMatcher = numberPattern.matcher(token);
      // Every token must start with digits. Only the last token may carry a suffix, such as 0_202
      // or 2-ea.
      if (!numberMatcher.find() || numberMatcher.start() != 0
          || (numberMatcher.end() != token.length()
              && /* Only the last token can have a suffix */ i != versionTokens.length - 1)) {
        throw new IllegalArgumentException("Unknown version format: " + javaVersionString);
      } else {
        // For instance: 1.8.0_202, 9.1.2, 11.0.2-ea
        version[i] = NumberParserUtil.parseInt(token.substring(0, numberMatcher.end()));
        if (i == versionTokens.length - 1) {
          // Last token, keep only the part after the leading number. Example values:
          // "_202" for 1.8.0_202, "" for 9.1.2, "-ea" for 11.0.2-ea
          versionTokens[i] = token.substring(numberMatcher.end());
        }
      }
    }
    // For 1.x through 8, the input needs three tokens with an optional update suffix, or two
    // tokens with no suffix (1.6). A bare "8" or four tokens are rejected. For example, 1.8.0_202
    // gives [1, 8, 0, 202].
    if (version[0] >= 1 && version[0] < 9) {
      // Legacy Java versions, possible update info:
      // 1.8.0_202, 1.7.0_60, 1.6.0_05-ea
      if (versionTokens.length == 3) {
        // The last token now holds only the text after its leading number, which was already
        // stored in version[2].
        parse1xMicroUpdate(versionTokens[versionTokens.length - 1], version);
      } else if (versionTokens.length != 2 || !versionTokens[versionTokens.length - 1].isEmpty()) {
        throw new IllegalArgumentException("Unknown version format: " + javaVersionString);
      }
    } else if (version[0] == 9 && versionTokens.length <= 3 || version[0] >= 10) {
      // New Java versions, nothing more to parse
    } else {
      throw new IllegalArgumentException("Unknown version format: " + javaVersionString);
    }

    return version;
  }

  /**
   * Old major versions (1.*) micro and update versions parsing.
   *
   * @param token The remaining part of the last version token, for instance: _202 or -ea.
   * @param version The version holder.
   *
   * @throws NumberFormatException When parsing the {@literal token} to int fails.
   */
  private static void parse1xMicroUpdate(String token, int[] version) throws NumberFormatException {
    // The token is the text after the micro digits. For example, "_202" gives an empty micro
    // string and update 202, and "_02-b02" gives update 2. Empty parts are skipped, so the values
    // parsed earlier remain.
    String microString = null;
    String updateString = null;

    // Without separators, the whole token is the micro version.
    microString = token;

    // When having both, the underscore is first and the dash next.
    int updateSeparatorIndex = token.indexOf('_');
    int identifiersSeparatorIndex = token.indexOf('-');
    if (updateSeparatorIndex > -1 || identifiersSeparatorIndex > -1) {
      // The update number follows the underscore.
      if (updateSeparatorIndex > -1) {
        microString = token.substring(0, updateSeparatorIndex);
        updateString = token.substring(updateSeparatorIndex + 1);
        identifiersSeparatorIndex = updateString.indexOf('-');

        if (identifiersSeparatorIndex > -1) {
          // For instance _02-b02
          updateString = updateString.substring(0, identifiersSeparatorIndex);
        }
      } else if (identifiersSeparatorIndex > -1) {
        // No update, only identifiers after the dash.
        microString = token.substring(0, identifiersSeparatorIndex);
      }
    }

    // An empty micro string leaves version[2] as set by the caller.
    if (microString != null && !microString.isEmpty()) {
      version[2] = NumberParserUtil.parseInt(microString);
    }

    if (updateString != null && !updateString.isEmpty()) {
      version[3] = NumberParserUtil.parseInt(updateString);
    }
  }

  @VisibleForTesting
  static final Comparator<int[]> JAVA_VERSION_COMPARATOR = new Comparator<int[]>() {

    @Override
    public int compare(int[] jv1, int[] jv2) {
      if (jv1 == jv2) {
        return 0;
      }
      // Null sorts before any version.
      if (jv1 == null) {
        return -1;
      }
      if (jv2 == null) {
        return 1;
      }

      // The loop runs over jv1's length, so jv2 must be at least as long. Arrays from the methods
      // above always have four entries. Only the sign of the result is meaningful.
      for (int i = 0; i < jv1.length; i++) {
        if (jv1[i] != jv2[i]) {
          return jv1[i] - jv2[i];
        }
      }
      return 0;
    }
  };

  /**
   * JRE vendor is Sun or Oracle or IBM or Apple.
   *
   * @return <code>true</code> if the JRE is Sun/Oracle/IBM/Apple JRE
   */
  public static boolean isSunOrIBMOrAppleJRE() {
    String jdkVendor = System.getProperty("java.vm.vendor");
    boolean result = false;

    if (jdkVendor != null) {
      jdkVendor = jdkVendor.toLowerCase();
      // This is a case-insensitive substring match, so any vendor name containing one of these
      // words counts.
      result = jdkVendor.contains("oracle")
          || jdkVendor.contains("sun")
          || jdkVendor.contains("apple")
          || jdkVendor.contains("ibm");
    }

    return result;
  }

  /**
   * Is Apple JRE
   *
   * @return True if the JRE is Apple JRE
   */
  public static boolean isAppleJRE() {
    String jreVendor = System.getProperty("java.vm.vendor");
    return jreVendor != null && jreVendor.toLowerCase().contains("apple");
  }

  /**
   * JRE vendor is Sun or Oracle and version is greater or equal to 1.6.0_05.
   *
   * @return <code>true</code> if the JRE is Sun/Oracle JRE and version is greater or equal to 1.6.0_05.
   *         Otherwise, <code>false</code>.
   */
  public static boolean isSunJRE1_6_05OrGreater() {
    boolean result = false;

    if (isSunJRE()) {
      try {
        // Only NumberFormatException is caught here; any other IllegalArgumentException from
        // parsing propagates to the caller.
        result = JAVA_VERSION_COMPARATOR.compare(getJREVersion(), parseJavaVersion("1.6.0_05")) >= 0;
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }

    return result;
  }

  /**
   * Is Sun or Oracle JRE.
   *
   * @return True is Sun or Oracle JRE.
   */
  public static boolean isSunJRE() {
    boolean result = false;
    String jreVendor = System.getProperty("java.vm.vendor");

    if (jreVendor != null) {
      jreVendor = jreVendor.toLowerCase();
      result = jreVendor.contains("sun")
          || jreVendor.contains("oracle");
    }

    return result;
  }

  /**
   * Is IBM JRE
   *
   * @return True if the JRE is IBM
   */
  public static boolean isIBMJRE() {
    String jreVendor = System.getProperty("java.vm.vendor");
    return jreVendor != null && jreVendor.toLowerCase().contains("ibm");
  }

  /**
   * Detect whether the JRE is version 1.6 or greater.
   *
   * @return <code>true</code> in case of version 1.6 or greater, otherwise <code>false</code>.
   */
  public static boolean isJRE16OrGreater() {
    try {
      // Any failure, including an unknown version format, prints a stack trace and answers false.
      // For example, on 11 the comparison of [11, 0, ...] against [1, 6, 0, 0] is positive.
      return JAVA_VERSION_COMPARATOR.compare(getJREVersion(), parseJavaVersion("1.6")) >= 0;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Detect whether the JRE version is 1.6.* .
   *
   * @return <code>true</code> in case of version 1.6.*, otherwise <code>false</code>.
   */
  public static boolean isJRE16() {
    String jreVersion = System.getProperty("java.version");
    // This reads the property directly and skips the version API.
    return jreVersion.startsWith("1.6");
  }

  /**
   * Detect whether the JRE/JDK is OpenJDK.
   *
   * @return <code>true</code> if JRE/JDK is OpenJDK, otherwise <code>false</code>.
   */
  public static boolean isSunOpenJDK() {
    String jreName = System.getProperty("java.vm.name");
    return jreName != null && jreName.toLowerCase().contains("openjdk");
  }

  /**
   * Detect whether the JRE version is 1.7 or greater.
   *
   * @return <code>true</code> in case of version 1.7 or greater, otherwise <code>false</code>.
   */
  public static boolean isJRE17OrGreater() {
    try {
      return JAVA_VERSION_COMPARATOR.compare(getJREVersion(), parseJavaVersion("1.7")) >= 0;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Detect whether the JRE version is 1.8 or greater.
   *
   * @return <code>true</code> in case of version 1.8 or greater, otherwise <code>false</code>.
   */
  public static boolean isJRE18OrGreater() {
    try {
      return JAVA_VERSION_COMPARATOR.compare(getJREVersion(), parseJavaVersion("1.8")) >= 0;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Detect whether the JRE version is 9 or greater
   *
   * @return <code>true</code> in case of version 9 or greater, otherwise <code>false</code>.
   */
  public static boolean isJRE9OrGreater() {
    try {
      return JAVA_VERSION_COMPARATOR.compare(getJREVersion(), parseJavaVersion("9")) >= 0;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Detect whether the JRE version is 10 or greater
   *
   * @return <code>true</code> in case of version 10 or greater, otherwise <code>false</code>.
   */
  public static boolean isJRE10OrGreater() {
    try {
      return JAVA_VERSION_COMPARATOR.compare(getJREVersion(), parseJavaVersion("10")) >= 0;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Detect whether the JRE version is 11 or greater
   *
   * @return <code>true</code> in case of version 11 or greater, otherwise <code>false</code>.
   */
  public static boolean isJRE11OrGreater() {
    try {
      return JAVA_VERSION_COMPARATOR.compare(getJREVersion(), parseJavaVersion("11")) >= 0;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * JavaFX availability flag.
   */
  private static final LazyImmutable<Boolean> jfxAvailable =
      new LazyImmutable<Boolean>() {
        @Override
        protected Boolean init() {
          boolean available = false;
          try {            
            // This only checks that the class can be loaded; a ClassNotFoundException leaves the
            // flag false.
            Class.forName("javafx.application.Platform");
            available = true;
          } catch (Exception e) {
            // JavaFX classes are not available.
          }
          return available;
        }
      };

  /**
   * Check if JavaFX is available.
   *
   * @return <code>true</code> if JavaFX classes are available <code>false</code> otherwise.
   */
  public static boolean isJavaFXAvailable() {
    return jfxAvailable.get();
  }
}
