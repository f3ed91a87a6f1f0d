package ro.dalvetec.basic.io;

import java.io.File;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * Sort a list of files, directories first.
 * 
 */
public class FileComparator implements Comparator {

  /**
   * Maps each file to its directory state. When a table is passed in, it can be shared between
   * comparators.
   */
  private final Hashtable<File, Boolean> directoriesHash;

  public FileComparator() {
    directoriesHash = new Hashtable<File, Boolean>();
  }
  
  /**
   * @param hash Cache of the directory state of files.
   */
  public FileComparator(Hashtable<File, Boolean> hash) {
    directoriesHash = hash;
    
  }

  /**
   * Check if the file is a directory, caching the result.
   */
  public boolean isDirectory(File file) {
	  Boolean isDir = directoriesHash.get(file);
	  if (isDir == null) {
		  boolean isDirBool = file.isDirectory();
		  // The first answer is stored and reused, so later changes on disk are not seen.
		  directoriesHash.put(file, isDirBool);
		  return isDirBool;
	  }
	  return isDir.booleanValue();
  }
  
  /**
   * Comapre two file names which are represented by {@link File} objects.
   * 
   * @see Comparator#compare(Object, Object)
   */
  @Override
  public int compare(Object fileObj1, Object fileObj2) {
    File file1 = (File) fileObj1;
    File file2 = (File) fileObj2;
    System.err.println(file1);
    System.err.println(file2);
    boolean f1IsDir = isDirectory(file1);
    boolean f2IsDir = isDirectory(file2);  
    System.err.println(f1IsDir);
    System.err.println(f2IsDir);
    // Two files of the same kind are ordered by name. Otherwise the directory sorts first.
    if (f1IsDir && f2IsDir || !f1IsDir && !f2IsDir) {
    	System.out.println("FFDD");
      return compareFileName(file1.getName(), file2.getName());
    } else if (f1IsDir) {
      return -1;
    } else {
      return 1;
    }
  }

  /**
   * Compare two file names and return their lexicographic order. The
   * comparison ignores case.
   * 
   * @param f1Name The first file name.
   * @param f2Name The second file name.
   * @return The comparison result.
   */
  public static int compareFileName(String f1Name, String f2Name) {
    int comparisonResult = f1Name.compareToIgnoreCase(f2Name);
    if (comparisonResult == 0) {
      // A case-insensitive tie is broken by the negated case-sensitive order. For "a" and "A",
      // compareTo gives 32, so the result is -32 and "a" sorts first. The result is 0 only for
      // identical names.
      comparisonResult = -f1Name.compareTo(f2Name);
    }
    return comparisonResult;
  }
}
