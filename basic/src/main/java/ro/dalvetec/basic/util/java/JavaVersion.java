package ro.dalvetec.basic.util.java;

import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Enumeration with constants for known/supported Java versions. May also detect 
 * whether the current Java version matches one of them.
 * 
 */
public enum JavaVersion {
  
  /** Java 8 generally available. */
  V_1_8("1.8"),

  /** Java 9 generally available. */
  V_9("9"),

  /** Java 10 generally available. */
  V_10("10"), 

  /** Java 11 generally available. */
  V_11("11"),

  /** Java 12 generally available. */
  V_12("12"),

  /** Java 13 generally available. */
  V_13("13"),

  /** Java 14 generally available. */
  V_14("14"),

  /** Java 15 generally available. */
  V_15("15"),

  /** Java 16 generally available. */
  V_16("16"),

  /** Java 17 generally available. */
  V_17("17"),

  /** Java 24 generally available. */
  V_24("24");


  /**
   * Comparator of Java/JRE version numbers.
   * <p>The comparator is tolerant of valid but unconventional Java version representations.</p>
   */
  @VisibleForTesting
  static final Comparator<int[]> JAVA_VERSION_COMPARATOR =
      new Comparator<int[]>() {
        
        /**
         * Returns <code>false</code> if the version parameter is {@code null} 
         * or empty or if the corresponding Java version has invalid numeric components.
         */
        private boolean isValidJavaVersion(int[] javaVersion) {
          // The first component must be at least 1 and the others at least 0. {11,0,2} is valid,
          // while {0,9} and {11,-1} are not.
          boolean valid = javaVersion != null && javaVersion.length > 0;
          if (valid) {
            for (int i = 0; i < javaVersion.length && valid; i++) {
              valid &= javaVersion[i] > 0 
                  || i > 0 && javaVersion[i] == 0;      // tolerate '0' elements other than first
            }
          }
          return valid;
        }
        
        @Override
        public int compare(int[] jv1, int[] jv2) {
          if (!isValidJavaVersion(jv1)) {
            throw new IllegalArgumentException("Invalid Java version: " + Arrays.toString(jv1));
          }
          if (!isValidJavaVersion(jv2)) {
            throw new IllegalArgumentException("Invalid Java version: " + Arrays.toString(jv2));
          }
          
          // This identity shortcut comes after validation, so an invalid array still throws.
          if (jv1 == jv2) {
            return 0;
          }
          else {
            int i;
            for (i = 0; i < jv1.length && i < jv2.length; i++) {
              if (jv1[i] != jv2[i]) {
                // Validation makes all components non-negative, so this subtraction cannot
                // overflow. Only its sign matters.
                return jv1[i] - jv2[i];
              }
            }

            if (i < jv1.length) {
              // jv1 is longer: it is newer only if one of its remaining 
              // components is non-zero (e.g. 11.0.0.0 equals 11).
              while (i < jv1.length) {
                if (jv1[i++] > 0) {
                  return 1;
                }
              }
            }

            if (i < jv2.length) {
              // jv2 is longer: it is newer only if one of its remaining
              // components is non-zero.
              while (i < jv2.length) {
                if (jv2[i++] > 0) {
                  return -1;
                }
              }
            }
            
            // The versions are equal up to trailing zeros: {11} compared with {11,0,0,0} gives 0.
            return 0;
          }
        }
      };

  /** 
   * Create a {@code JavaVersion}. 
   *
   * @param version The related Java version.
   * @exception ExceptionInInitializerError Invalid Java version string.
   */
  JavaVersion(String version) throws ExceptionInInitializerError {
    
    try {
      // A constant whose string fails to parse makes enum initialization fail, so no constant
      // exists without a versionNumber.
      versionNumber = JavaVersionParser.parse(version);
    } catch (ro.dalvetec.basic.util.NumberFormatException e) {
      throw new ExceptionInInitializerError(e);
    }
  }


  /**
   * Say whether the current version is equal to the {@code javaVersion} value.
   * 
   * @param javaVersion The reference Java version.
   * @param evenNewer   Whether newer versions should also be considered "current".
   *
   * @return boolean <code>true</code> if the current Java version is the same as, 
   *         or (when requested) newer than the given one.
   */
  private static boolean isCurrentVersion(JavaVersion javaVersion, boolean evenNewer) {
    boolean isCurrentOrNewer = false;
    
    try {
      // An IllegalArgumentException from the comparator is not caught here and reaches the caller.
      int result = JAVA_VERSION_COMPARATOR.compare(
          JavaVersionDetector.getVersion(),
          javaVersion.versionNumber
      );
      // A running version newer than the reference counts only when evenNewer is set.
      isCurrentOrNewer = result == 0 || evenNewer && result > 0;
    } catch (ro.dalvetec.basic.util.NumberFormatException e) {
      // Degraded result instead of throwing the exception.
      e.printStackTrace();
      // If detection fails, an "or newer" check answers true and an exact check answers false.
      isCurrentOrNewer = evenNewer;
    }
    
    return isCurrentOrNewer;
  }
  
  /**
   * Say whether the current Java version detected is the same as, or newer than, 
   * this version.
   * 
   * @return boolean <code>true</code> if the current Java version is the same as, 
   *         or newer than this one.
   */
  public boolean isCurrentVersionOrNewer() {
    return isCurrentVersion(this, true);
  }


  /** 
   * The related Java platform version number components. The first array element holds the
   * {@link java.lang.Runtime.Version#feature()} value, the second holds the 
   * {@link java.lang.Runtime.Version#interim()} value, the third holds 
   * {@link java.lang.Runtime.Version#update()} value, and the fourth holds the 
   * {@link java.lang.Runtime.Version#patch()} value.
   */
  private final int[] versionNumber;  
}
