package ro.dalvetec.basic.util;

import java.util.Comparator;

import ro.dalvetec.basic.util.concurrent.LazyImmutable;

/**
 * Detects the vendor and version of the runtime environment.
 */
public class JreDetector {
  /**
   * Parses a string like 1.6.0_02-ea and gives an array
   * containing the major, minor, micro, update numbers
   * @param javaVersionString
   * @return int tuple
   * @throws NumberFormatException
   */
  static int[] parseJavaVersion(String javaVersionString) throws NumberFormatException{
    // major, minor, micro, update
    int[] version = new int[4];
    javaVersionString = javaVersionString.trim();
    // The limit of 3 keeps everything after the second dot in one token, e.g. "1.6.0_02-ea" splits
    // into "1", "6" and "0_02-ea".
    String[] versionTokens = javaVersionString.split("\\.", 3);
    // Loop and remove -ea for early access versions
    for (int i = 0; i < versionTokens.length; i++) {
      int isEarlyAccess = versionTokens[i].indexOf("-ea");
      // The index must be above 0, so a token that starts with "-ea" is left untouched.
      if(isEarlyAccess > 0) {
        // This cuts "-ea" and what follows it, so "0_02-ea" becomes "0_02".
        versionTokens[i] = versionTokens[i].substring(0, isEarlyAccess);
      }
    }

    // major
    version[0] = NumberParserUtil.parseInt(versionTokens[0]);
    // minor is optional
    if (versionTokens.length > 1){
      // Missing parts stay 0: "1.7" gives {1, 7, 0, 0} and "9.0" gives {9, 0, 0, 0}.
      version[1] = NumberParserUtil.parseInt(versionTokens[1]);
    }
    // micro is optional
    String microString = null;
    // update is optional
    String updateString = null;
    
    if (versionTokens.length > 2){
      // Also possible for micro to contains or not the update value
      // in the same token. A double possibility. ("5_22" or "5")
      microString = versionTokens[2];
      int updateSeparatorIndex = versionTokens[2].indexOf('_');
      // For java 9 the update and pre-release information should be separated by "-"
      int identifiersSeparatorIndex = versionTokens[2].indexOf('-');
      
      if(updateSeparatorIndex > -1 || identifiersSeparatorIndex > -1) {
        // the update value at the end
        if(updateSeparatorIndex > -1) {
          microString = versionTokens[2].substring(0, updateSeparatorIndex);
          // "0_02" gives micro "0" and update "02", which parses to 2. A '-' part after the
          // update, as in "0_151-b12", is cut off below.
          updateString = versionTokens[2].substring(updateSeparatorIndex + 1);
          identifiersSeparatorIndex = updateString.indexOf('-');
          // for java 9 we should strip the identifier information from the update
          if(identifiersSeparatorIndex > -1) {
            updateString = updateString.substring(0, identifiersSeparatorIndex);
          }
        } else if(identifiersSeparatorIndex > -1) {
          // Java more then 9: it was a micro with identifier (5-SNAPSHOT).Get the number before the identifiers
          microString = versionTokens[2].substring(0, identifiersSeparatorIndex);
        }
      }
    }

    // Empty parts are skipped, so "1.8.0_" leaves the update at 0.
    if(microString != null && microString.length() > 0) {
      version[2] = NumberParserUtil.parseInt(microString);
    }
    if(updateString != null && updateString.length() > 0) {
      version[3] = NumberParserUtil.parseInt(updateString);
    }

    return version;
  }

  /**
   * Java version comparator.
   * Knows how to compare versions like:
   * 1.6.0_03 or 1.7 or 1.7.3, 1.8.2-ea, 1.9-ea, 1.9.1
   */
  static final Comparator<int[]> JAVA_VERSION_COMPARATOR = new Comparator<int[]> () {
    public int compare(int[] jv1, int[] jv2) {
        if (jv1 == jv2) {
          return 0;
        }

        // A null version sorts before any parsed one.
        if (jv1 == null) {
          return -1;
        }

        if (jv2 == null) {
          return 1;
        }

        // The loop runs over the length of jv1 and indexes jv2 the same way, so jv2 must be at
        // least as long. parseJavaVersion always returns four entries.
        for (int i = 0; i < jv1.length; i++) {
          if (jv1[i] != jv2[i]) {
            // Version numbers are small, so the difference cannot overflow. {1, 8, 0, 0} against
            // {9, 0, 0, 0} gives -8, so "1.8" ranks below "9.0".
            return jv1[i] - jv2[i];
          }
        }
        return 0;
      }
  };

  /**
   * Determine if the current Java runtime environment
   * belongs to Sun, Oracle, IBM or Apple.
   *
   * @return true if any of the above.
   * */
  public static boolean isSunOrIBMOrAppleJRE() {
    String jdkVendor = System.getProperty("java.vm.vendor");
    boolean result = false;
    if (jdkVendor != null) {
      jdkVendor = jdkVendor.toLowerCase();
      // This is a substring match on the lower-cased vendor, so any vendor text containing one of
      // these words counts.
      result = (jdkVendor.indexOf("oracle") != -1) ||
          (jdkVendor.indexOf("sun") != -1) ||
          (jdkVendor.indexOf("apple") != -1) ||
          (jdkVendor.indexOf("ibm") != -1);
    }

    return result;
  }
  
  /**
   * Determine if the current Java runtime environment
   * belongs to Apple.
   *
   * @return true If the JRE is from Apple.
   * */
  public static boolean isAppleJRE() {
    String jdkVendor = System.getProperty("java.vm.vendor");
    boolean result = false;
    if (jdkVendor != null) {
      jdkVendor = jdkVendor.toLowerCase();
      result = (jdkVendor.indexOf("apple") != -1);
    }
    return result;
  }

  /**
   * Determine if the current Java runtime environment
   * is Sun version 1.6_05 or greater.
   *
   * @return true if so or false otherwise
   * */
  public static boolean isSunJRE1_6_05OrGreater() {
    String jreVendor = System.getProperty("java.vm.vendor");
    boolean result = (jreVendor != null) &&
    (jreVendor.toLowerCase().indexOf("sun") >= 0
        || jreVendor.toLowerCase().indexOf("oracle") >= 0);

    // Versions are parsed only for Sun or Oracle VMs; any other vendor gives false at once.
    if (!result) {
      return false;
    }

    String jreVersion = System.getProperty("java.version");
    try {
      result = (jreVersion != null) &&
      (JAVA_VERSION_COMPARATOR.compare(parseJavaVersion(jreVersion),
          parseJavaVersion("1.6.0_05")) >= 0);
    } catch (NumberFormatException e) {
      e.printStackTrace();
      // An unparseable version string counts as older than 1.6.0_05.
      result = false;
    }

    return result;
  }

  /**
   * Determine if Java runtime environment is Sun JRE.
   *
   * @return true if so.
   * */
  public static boolean isSunJRE() {
    String jreVendor = System.getProperty("java.vm.vendor");
    return (jreVendor != null) &&
    (jreVendor.toLowerCase().indexOf("sun") >= 0
        || jreVendor.toLowerCase().indexOf("oracle") >= 0);
  }

  /**
   * Determine if Java runtime environment is IBM JRE.
   *
   * @return true if so.
   * */
  public static boolean isIBMJRE() {
    String jreVendor = System.getProperty("java.vm.vendor");
    return (jreVendor != null) &&
    (jreVendor.toLowerCase().indexOf("ibm") >= 0);
  }

  /**
   * Determine if the current Java runtime environment is
   * with version 1.6 or greater.
   *
   * @return true if so or false otherwise
   * */
  public static boolean isJRE16OrGreater() {
    String jreVersion = System.getProperty("java.version");
    try {
      return (jreVersion != null) &&
    (JAVA_VERSION_COMPARATOR.compare(parseJavaVersion(jreVersion),
        parseJavaVersion("1.6")) >= 0);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Determine if the current Java runtime environment is
   * with version 1.6.
   *
   * @return true if so or false otherwise
   * */
  public static boolean isJRE16() {
    String jreVersion = System.getProperty("java.version");
    // Unlike the other checks, this does not parse the version; any value beginning with "1.6"
    // matches.
    return jreVersion.startsWith("1.6");
  }

  /**
   * Determine if the current Java runtime environment is
   * Sun OpenJDK.
   *
   * @return true if it is OpenJDK.
   * */
  public static boolean isSunOpenJDK() {
    String jreName = System.getProperty("java.vm.name");
    return (jreName != null) &&
    (jreName.toLowerCase().indexOf("openjdk") != -1);
  }

  /**
   * Determine if Java runtime environment is with version 1.7 or greater.
   *
   * @return true if so or false otherwise.
   * */
  public static boolean isJRE17OrGreater(){
    String jreVersion = System.getProperty("java.version");
    try {
      return (jreVersion != null) &&
    (JAVA_VERSION_COMPARATOR.compare(parseJavaVersion(jreVersion),
        parseJavaVersion("1.7")) >= 0);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Determine if Java runtime environment is with version 1.8 or greater.
   *
   * @return true if so or false otherwise.
   * */
  public static boolean isJRE18OrGreater(){
    String jreVersion = System.getProperty("java.version");
    try {
      return (jreVersion != null) &&
    (JAVA_VERSION_COMPARATOR.compare(parseJavaVersion(jreVersion),
        parseJavaVersion("1.8")) >= 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Determine if Java runtime environment is with version 9.0 or greater.
   *
   * @return true if so or false otherwise.
   * */
  public static boolean isJRE9OrGreater(){
    String jreVersion = System.getProperty("java.version");
    try {
      return (jreVersion != null) &&
    (JAVA_VERSION_COMPARATOR.compare(parseJavaVersion(jreVersion),
        parseJavaVersion("9.0")) >= 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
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
