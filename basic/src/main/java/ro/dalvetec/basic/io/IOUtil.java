package ro.dalvetec.basic.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ro.dalvetec.annotations.ModifiedFromTests;
import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;
import ro.dalvetec.basic.util.URLUtil;

/**
 * IO utility methods.
 *
 * @see ro.dalvetec.basic.util.URLUtil - utility class for URL-files
 */
@SkipObfuscate(
    classes = SkipLevel.NOT_SPECIFIED,
    fields = SkipLevel.NOT_SPECIFIED,
    methods = SkipLevel.PUBLIC
)
public class IOUtil {
  /**
   * Private constructor prevents instantiance.
   */
  private IOUtil() {}

  /**
   * The logger.
   */
  private static Logger logger = Logger.getLogger(IOUtil.class.getName());

  /**
   * By default this constant is <code>false</code>.
   * <p>
   * To be set to <code>true</code> inside <code>TestNG</code> tests when
   * instead of throwing an <code>OutOfMemoryIOException</code> we want the
   * test to manage the <code>OutOfMemoryError</code> itself.
   */
  public final static @ModifiedFromTests Boolean logOutOfMemoryForTc = false;

  /**
   * Removes all characters representing a '\r' character. Avoids creating a new string if it does
   * not contain \r.
   * @param text - any string.
   * @return a new string without any '\r' characters if necessary or the
   * exact <code>text</code> instance.
   */
  public static final String removeCRCharactes(String text) {
    // The contains check lets text without '\r' come back as the same instance, with no copy made.
    if (text.contains("\r")) {
      int length = text.length();
      StringBuilder toReturn = new StringBuilder(length);

      for (int i = 0; i < length; i++) {
        char ch = text.charAt(i);
        if (ch != '\r') {
          toReturn.append(ch);
        }
      }
      return toReturn.toString();
    } else {
      return text;
    }

  }

  /**
   * Returns the fileSize as string
   *
   * @param fileSize
   *      the fileSize to be transformed in string
   * @return the fileSize as string
   */
  public final static String getFileSizeAsString(long fileSize) {
    String fileSizeString;
    // Values under 1024 print as whole bytes. From there on, one KB is 1024 bytes and one MB is
    // 1024 * 1024, e.g. 1536 gives "1.5 KB" and 3145728 gives "3 MB".
    if (fileSize < 1024) {
      fileSizeString = fileSize + " bytes";
    }
    else {
      double fs = fileSize;
      // A default-locale DecimalFormat decides the decimal and grouping separators, so the text
      // differs between locales. Sizes of 1024 MB and above are still shown in MB.
      NumberFormat df = new DecimalFormat();
      df.setMaximumFractionDigits(2);
      if (fs / 1024.0 < 1024) {
        fileSizeString = df.format(fs / 1024.0) + " KB";
      }
      else {
        fileSizeString = df.format(fs / (1024.0 * 1024.0)) + " MB";
      }
    }
    return fileSizeString;
  }

  /**
   * Change the file extension.
   *
   * @param file
   * the file which extension must be changed
   * @param extension
   * the new extension
   * @return the file with the extension changed
   */
  public final static File changeFileExtension(File file, String extension) {
    // A null or empty extension returns the given instance unchanged.
    if (null == extension || "".equals(extension)) {
      return file;
    }
    String fileName = file.toString();
    fileName = changeExtension(fileName, extension);
    return new File(fileName);
  }


  /**
   * Change the URL file extension.
   *
   * @param url
   *          the url which extension must be changed
   * @param extension
   *          the new extension
   * @return the url with the extension changed
   */
  public final static URL changeURLFileExtension(URL url, String extension) {
    // A null or empty extension returns the given URL unchanged.
    if (null == extension || "".equals(extension)) {
      return url;
    }
    String fileName = url.toExternalForm();
    fileName = changeExtension(fileName, extension);
    try {
      url = new URL(fileName);
    } catch (MalformedURLException e) {
      // If the renamed form is not a valid URL, the original url is returned and the failure is
      // logged only at debug level.
      if (logger.isDebugEnabled()) {
        logger.debug(e, e);
      }
    }
    
    return url;
  }

  /**
   * Change the extension of a file name.
   *
   * @param fileName
   * @param extension
   * @return
   */
  public static final String changeExtension(String fileName, String extension) {
    // Only the part after the last separator ('/', as in URLs, or the platform one) is searched for
    // a dot, so dots in directory and host names are ignored. When there is no separator, the whole
    // string is the name.
    int lastSlash = Math.max(fileName.lastIndexOf(File.separatorChar), fileName.lastIndexOf('/'));
    if(lastSlash == -1){ lastSlash = 0;}
    String name = fileName.substring(lastSlash);
    int lastDot = name.lastIndexOf('.');
    if (lastDot == -1) {
      fileName += "." + extension;
    }
    else {
      // Name starts at lastSlash, so lastSlash + lastDot is the dot's index in fileName. With '/'
      // as separator, "dir/a.txt" and "xml" give lastSlash 3, name "/a.txt", lastDot 2 and the
      // result "dir/a.xml". Only the last dot counts: "a.tar.gz" becomes "a.tar.xml".
      fileName = fileName.substring(0, lastSlash + lastDot) + "." + extension;
    }
    return fileName;
  }

  /**
   * Gets the extension from the input file.
   *
   * @param file the file from which the extension must be extracted.
   * @param extension the extension to be added if the initial has none (an
   * emtpy string-examples: svg,xlf,etc)
   *
   * @return extension
   */
  public final static File correctFileExtension(File file, String extension) {
    String fileName = file.toString();
    int lastSlash = fileName.lastIndexOf(File.separatorChar);
    if(lastSlash == -1){ lastSlash = 0;}
    
    String name = fileName.substring(lastSlash);
    int lastDot = name.lastIndexOf('.');
    
    // An existing extension is kept as it is. The extension is appended only when the name part
    // has no dot and the extension is not empty.
    if (lastDot == -1 && ! "".equals(extension)) {
      fileName += "." + extension;
    }
    
    return new File(fileName);
  }
  
  /**
   * Correct a filename with the default extension.
   * 
   * @param fileName The filename.
   * @param extension The extension.
   * @return The new file name.
   */
  public static final String correctFileExtension(String fileName, String extension) {
    // Unlike the File overload, a dot anywhere in the string, including in a directory part,
    // counts as an existing extension.
    int lastDot = fileName.lastIndexOf('.');
    if (lastDot == -1 && !"".equals(extension)) {
      fileName += "." + extension;
    }
    return fileName;
  }

  /**
   * Calculate the length of the longest line.
   *
   * @param reader
   * @return maximum line length
   * @throws IOException
   */
  public static final int detectLongestLine(Reader reader) throws IOException {
    int longestLine = 0;
    // The reader is wrapped but never closed; closing stays with the caller.
    reader = new BufferedReader(reader);
    char cbuf[] = new char[1024];
    int cnt = -1;
    int currentLineCnt = 0;
    while ((cnt = reader.read(cbuf)) != -1) {
      for (int i = 0; i < cnt; i++) {
        char ch = cbuf[i];
        // Both '\n' and '\r' end a line, so "\r\n" ends a line and then an empty one. The empty
        // line never raises the maximum.
        if (ch != '\n' && ch != '\r') {
          currentLineCnt++;
        }
        else {
          if (currentLineCnt > longestLine) {
            longestLine = currentLineCnt;
          }
          currentLineCnt = 0;
        }
      }
    }
    // When the text does not end with a terminator, the last line is only measured here, after the
    // loop.
    if (currentLineCnt > longestLine) {
      longestLine = currentLineCnt;
    }

    return longestLine;
  }

  /**
   * Add files to the list and extract a list of files from the folders
   * following the filter criteria
   * @param dir
   * @param fileFilter
   */
  public static final List<File> collectFiles(File dir, FileFilter fileFilter) {
    ArrayList<File> files = new ArrayList<File>();
    // listFiles returns null when dir is not a directory or cannot be listed; the result is then
    // an empty list.
    File[] coll = dir.listFiles();
    if (coll != null) {
      for (int i = 0; i < coll.length; i++) {
        // The filter is applied to directories too, so a rejected directory is not descended into.
        // Accepted directories are never added themselves, only the files under them.
        if (fileFilter.accept(coll[i])) {
          if (coll[i].isDirectory()) {
            files.addAll(collectFiles(coll[i], fileFilter));
          }
          else {
            files.add(coll[i]);
          }
        }
      }
    }
    return files;
  }

  /**
   * A simple tag to mark that we have run out of memory.
   */
  public static class OutOfMemoryIOException extends IOException {
    /**
     * The constructor.
     *
     * @param message The exception message.
     */
    public OutOfMemoryIOException(String message) {
      super(message);
    }

  }

  /**
   * Loads data from reader with no transformation applied.
   * This is not a 100% alternative for {@link #read(Reader)} as the original stream is only logically
   * AS IS (i.e. last line ending is not inserted).
   * 
   * @return the data as string content buffer
   * @throws IOException
   */
  public static final StringBuilder readUnaltered(Reader reader) throws IOException {
    // Characters are copied as read, so line endings stay as in the source, unlike read(Reader).
    StringBuilder sb = new StringBuilder();
    char[] chars = new char[1024];
    int len = -1;
    try {
      while ((len = reader.read(chars)) != -1) {
        sb.append(chars, 0, len);
      }
    } finally {
      // The reader is closed even when reading fails. A close failure is only logged, so it never
      // hides a read exception or the result.
      try {
        reader.close();
      } catch (IOException e) {
        logger.warn(e,e);
      }
    }
    return sb;
  }

  
  /**
   * Loads data from an input stream.
   * 
   * @return the data as bytes
   * @throws IOException
   */
  public static final byte[] readBytes(InputStream is) throws IOException {
    try (ByteArrayOutputStream os = new ByteArrayOutputStream();) {
      byte[] bytes = new byte[1024];
      int len = -1;
      try {
        while ((len = is.read(bytes)) != -1) {
          os.write(bytes, 0, len);
        }
      } finally {
        try {
          // The input stream is always closed here, so the caller cannot keep reading from it; a
          // close failure is only logged.
          is.close();
        } catch (IOException e) {
          logger.warn(e,e);
        }
      }
      return os.toByteArray();
    }
  }

  /**
   * Load text content of file.
   * <b><u>Not to be used for large files</u></b>.
   * 
   * @param file
   * @return
   * @throws IOException
   */
  public static final String readFile(File file, String encoding,
      boolean concatenateLines, boolean trimResult) throws IOException {
    // The stream is closed by readFromStream when it closes its reader.
    InputStream is = new FileInputStream(file);
    String result = readFromStream(concatenateLines, is, encoding);
    // Trimming also drops the '\n' added after the last line.
    return trimResult ? result.trim() : result;
  }

  /**
   * Read text from stream.
   * 
   * @param concatenateLines
   * @param is
   * @param encoding
   * @return
   * @throws IOException
   */
  public static final String readFromStream(boolean concatenateLines,
      InputStream is, String encoding) throws IOException {
    BufferedReader in;
    // A null encoding falls back to the platform default charset.
    if (encoding == null) {
      in = new BufferedReader(new InputStreamReader(is));
    } else {
      try {
        in = new BufferedReader(new InputStreamReader(is, encoding));
      } catch (UnsupportedEncodingException e) {
        // No reader will close the stream, so it is closed here.
        is.close();
        throw e;
      }
    }
    StringBuilder result = new StringBuilder(4000);
    try {
      // readLine strips '\n', '\r' and "\r\n", so each line ending becomes one '\n', the last line
      // included, or nothing when concatenateLines is true.
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        result.append(line);
        if (!concatenateLines) {
          result.append('\n');
        }
      }
    } finally {
      try {
        in.close();
      } catch (IOException e) {
        logger.warn(e,e);
      }
    }
    return result.toString();
  }
  
  /**
   * Read URL with the specified encoding.
   * 
   * @param url the URL to read.
   * @param encoding the write encoding to read with. 
   * @return The content of the url.
   * @throws IOException If it is impossible to read the URL content.
   */
  public static final String readURL(URL url, String encoding) throws IOException {
    // First open the connection.
    InputStream is = url.openConnection().getInputStream();
    // Lines stay separated by '\n' and nothing is trimmed; the stream is closed after reading.
    return readFromStream(false, is, encoding);
  }

  /**
   * Load text content of file.
   * @param file
   * @return
   * @throws IOException
   */
  public static final String readFile(File file) throws IOException{
    return readFile(file, null);
  }

  /**
   * Load text content of file with specified encoding.
   * @param file
   * @param encoding
   * @return
   * @throws IOException
   */
  public static final String readFile(File file, String encoding) throws IOException{
    return readFile(file, encoding, false);
  }

  /**
   * Load text content of file with the specified encoding.
   *
   * @param file file to load
   * @param encoding encoding
   * @param concatenateLines when true lines will be concatenated to solve broken words else a new line
   * character will be inserted.
   *
   * @return file 's content
   *
   * @throws IOException IO exception on load
   */
  public static final String readFile(File file, String encoding, boolean concatenateLines) throws IOException{
    // The shorter readFile overloads all end here and trim the result, so a trailing newline and
    // surrounding whitespace are removed.
    return readFile(file, encoding, concatenateLines, true);
  }
  
  /**
   * Saves content in URL with UTF-8 encoding.
   *  
   * @param saveURL
   * @param content
   * @throws IOException
   */
  public static void saveInURLWithUTF8(URL saveURL, String content) throws IOException {
  	OutputStream os = null;
		// A file URL is written straight to its canonical file; any other URL goes through the
		// output stream from URLUtil.
		File file = URLUtil.getCanonicalFileFromFileUrl(saveURL);
  	if (file != null) {
  		os = new FileOutputStream(file);
  	} else {
  		os = URLUtil.openOutputStream(saveURL);
  	}
  	
    // Closing the writer flushes it and closes the underlying stream as well.
    try (Writer toSaveIn = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));) {
    	toSaveIn.write(content);
    }
  }

  /**
   * Load content of reader.
   * 
   * @param reader The reader to be loaded.
   * 
   * @see #readUnaltered(Reader)
   * @see #read(Reader)
   * @see #read(Reader, String)
   * @see #readWithLongLineDetection(Reader)
   * @see #readWithLongLineDetection(Reader, String)
   * @see #readWithLongLineDetection(Reader, String, boolean)
   * @see #removeCRCharactes(String)
   * 
   * @return content of the reader
   * @throws IOException
   */
  public static String readSimple(Reader reader) throws IOException{
  
    BufferedReader br = new BufferedReader(reader);
    String line = null;
    StringBuilder stringBuilder = new StringBuilder();
    try {
    while ((line = br.readLine()) != null) {
      stringBuilder.append(line);
      // Every line, including the last, is followed by "\n", whatever its original ending was.
      stringBuilder.append("\n");
    }
    } finally {
      try {
        // The given reader is closed, which also ends the wrapper; close failures are only logged.
        reader.close();
      } catch (IOException e) {
        logger.warn(e,e);
      }
    }
    
    return stringBuilder.toString();
  }
  
  /**
   * Encapsulates the content and the maximum line length of a text.
   */
  public static class ReadInfo {
    /**
     * The readBuffer.
     */
    public final StringBuilder readBuffer;
    /**
     * The maximum length: number of chars, of a line found in the reading buffer.
     */
    public final int longestLineCharsNo;
    /**
     * Constructor.
     * 
     * @param readBuffer
     * @param longestLineCharsNo
     */
    public ReadInfo(StringBuilder readBuffer, int longestLineCharsNo) {
      this.readBuffer = readBuffer;
      this.longestLineCharsNo = longestLineCharsNo;
    }
  }
  
  /**
   * Loads data from reader. Any forms of line endings ('\n', '\r' and '\r\n') are converted to '\n'.
   * 
   * @see #readUnaltered(Reader)
   * @see #read(Reader, String)
   * @see #readWithLongLineDetection(Reader)
   * @see #readWithLongLineDetection(Reader, String)
   * @see #readWithLongLineDetection(Reader, String, boolean)
   * @see #removeCRCharactes(String)
   * 
   * @return the data as string content buffer
   * @throws IOException
   */
  public static StringBuilder read(Reader reader) throws IOException {
    return read(reader, "\n");
  }
 
  /**
   * Loads data from reader. Line endings are inserted in a uniform manner.
   * 
   * @param lineSeparator The line separator.
   * 
   * @see #readUnaltered(Reader)
   * @see #read(Reader)
   * @see #readWithLongLineDetection(Reader)
   * @see #readWithLongLineDetection(Reader, String)
   * @see #readWithLongLineDetection(Reader, String, boolean)
   * @see #removeCRCharactes(String)
   * 
   * @return the data as string content buffer
   * @throws IOException
   */
  public static StringBuilder read(Reader reader, String lineSeparator) throws IOException {
    return readWithLongLineDetection(reader, lineSeparator).readBuffer;
  }
 
  /**
   * Reads line by line detecting the maximum length line.
   * 
   * @param reader
   * @return
   * @throws IOException
   */
  public static ReadInfo readWithLongLineDetection(Reader reader) throws IOException {
    return readWithLongLineDetection(reader, "\n");
  }
 
  /**
   * Reads line by line detecting the maximum length line.
   * 
   * @param reader
   * @param lineSeparator The line separator.
   * @return
   * @throws IOException
   */
  private static ReadInfo readWithLongLineDetection(Reader reader, String lineSeparator) throws IOException {
    return readWithLongLineDetection(reader, lineSeparator, true);
  }

  /**
   * Reads line by line detecting the maximum length line.
   * 
   * @param reader The file reader.
   * @param lineSeparator The line separator.
   * @param closeReader Indicates if the reader is to be closed at
   * the end of the reading process or not.
   * @return The data read from the reader and some info about the file.
   * @throws IOException
   */
  public static ReadInfo readWithLongLineDetection(Reader reader, String lineSeparator, boolean closeReader) throws IOException {
    EmptyLineBufferedReader rd = new EmptyLineBufferedReader(reader);
    boolean error = false;
    try {
      StringBuilder buf = new StringBuilder();
      int longestLineChars = 0; 
      String line = rd.readLine();
      boolean first = true; 
      while (line != null) {
        if (!first) {
          // The separator goes only between lines, so none follows the last line and an empty
          // reader gives an empty buffer.
          buf.append(lineSeparator);
        } else {
          first = false;
        }
        // Manage '\r\n' line endings. 
        if (line.endsWith("\r")) {
          // Dropping the '\r' keeps a "\r\n" ending from leaving a stray '\r' in the buffer and
          // from counting toward the line length.
          line = line.substring(0, line.length() - 1);
        }
        buf.append(line);
        longestLineChars = Math.max(longestLineChars, line.length());
        line = rd.readLine();
      }
  
      return new ReadInfo(buf, longestLineChars);
    } catch (OutOfMemoryError e) {
      // This marks that an OutOfMemoryError was caught, so a later close failure is swallowed and
      // does not replace it.
      error = true;
      // With logOutOfMemoryForTc set, the error is only logged and null is returned. Otherwise it
      // becomes an OutOfMemoryIOException that callers can handle as an I/O failure.
      if (logOutOfMemoryForTc) {
        logger.fatal(e, e);
      } else {
        throw new OutOfMemoryIOException("Document too large.");
      }
    } finally {
      // If it is not an OutOfMemory error and a related error on close.
      if (closeReader) {
        try {
          // With closeReader false, the caller keeps ownership of the reader and must close it.
          rd.close();
        } catch (IOException e) {
          if (!error) {
            throw e;
          }
        }
      }
    }
    
    // Only when a OutOfMemoryError occurs and is not thrown.
    return null;
  }
  
  
}
