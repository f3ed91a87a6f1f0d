package ro.dalvetec.basic.util.java;

import java.util.Arrays;
import java.util.Comparator;

public enum JavaVersion {
	V_1_8("1.8"),
	V_9("9"),
	V_10("10"),
	V_11("11"),
	V_12("12"),
	V_13("13"),
	V_14("14"),
	V_15("15"),
	V_16("16"),
	V_17("17"),
  V_24("24")
	;

	private final int versionNumber[];

	static final Comparator<int []> JAVA_VERSION_COMPARATOR = new Comparator<int []>() {

		/**
		 * Check if the given Java version is valid
		 * 
		 * @param javaVersion Java version to check
		 * 
		 * @return <code>true</code> if the given Java version is valid, <code>false</code> otherwise
		 */
		private boolean isValidJavaVersion(int[] javaVersion) {
			boolean valid = javaVersion != null &&
					javaVersion.length > 0;

			if (valid) {
				for (int i = 0; i < javaVersion.length && valid; i++) {
					// The first component must be positive and later ones may be zero. For
					// example, {1,8} and {11,0} are valid, while {0,8} and {} are not.
					valid =  javaVersion[i] > 0 ||
							(i > 0 && javaVersion[i] == 0);
				}
			}

			return valid;
		}


		@Override
		public int compare(int[] jv1, int[] jv2) {
			if(!isValidJavaVersion(jv1)) {
				throw new IllegalArgumentException("Invalid Java version: " + 
						Arrays.toString(jv1));
			}
			if(!isValidJavaVersion(jv2)) {
				throw new IllegalArgumentException("Invalid Java version: " + 
						Arrays.toString(jv2));
			}

			// Identity check only after validation, so invalid arrays still throw even when passed
			// twice.
			if (jv1 == jv2) {
				return 0;
			}

			int i = 0;
			for(i=0; (i < jv1.length) && (i < jv2.length); i++) {
				if(jv1[i] != jv2[i]) {
					// Components are non-negative, so this subtraction cannot overflow.
					return jv1[i] - jv2[i];
				}
			}

			// Trailing zeros do not count. {11} equals {11,0,0}, but {11,0,1} is greater than
			// {11}.
			if(i < jv1.length) {
				/* Validate the 1st JVM extra version
				 * (0 else it is bigger than the other)
				 */
				for(; i < jv1.length; i++) {
					if(jv1[i] > 0) {
						return 1;
					}
				}
			}

			if(i < jv2.length) {
				/* Validate the 2nd JVM extra version
				 * (0 else it is bigger than the other)
				 */
				for(; i < jv2.length; i++) {
					if(jv2[i] > 0) {
						return -1;
					}
				}
			}

			// Versions are equal
			return 0;
		}


	};

	/**
	 * Constructor.
	 * 
	 * @param version the string version
	 */
  JavaVersion(String version) throws ExceptionInInitializerError {
    try {
      // A parse failure here aborts initialization of the whole enum.
      versionNumber = JavaVersionParser.parse(version);
    } catch (ro.dalvetec.basic.util.NumberFormatException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Check if the given Java version is the same as the current version or newer
   * 
   * @param javaVersion The Java version
   * @param evenNewer <code>true</code> to check if the current version is the same as the 
   * 			given one or newer, <code>false</code> to check for the same version only.
   * 
   * @return <code>true</code> if the current version matches the given Java version
   * 			according to <code>evenNewer</code>.
   */
  private static boolean isCurrentVersion(JavaVersion javaVersion, boolean evenNewer) {
    boolean isCurrentOrNewer = false;
    try {
      // The running version is the first argument, so a positive result means it is newer than
      // javaVersion.
      int result = JavaVersion.JAVA_VERSION_COMPARATOR.compare(JavaVersionDetector.getVersion(), javaVersion.versionNumber);
      isCurrentOrNewer = result == 0 || (evenNewer && result > 0);
    } catch (ro.dalvetec.basic.util.NumberFormatException e) {
      e.printStackTrace();
      // If the running version cannot be parsed, the "or newer" check assumes it is newer, and the
      // exact check reports false.
      isCurrentOrNewer = evenNewer;
    }
    return isCurrentOrNewer;
  }
  
  /**
   * Check if current version is the same as this one or newer.
   * 
   * @return <code>true</code> if current version is the same as this one or newer, <code>false</code> 
   * otherwise
   */
  public boolean isCurrentVersionOrNewer() {
    return isCurrentVersion(this, true);
  }
}
