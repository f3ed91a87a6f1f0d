package ro.dalvetec.basic.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

import ro.dalvetec.basic.net.http.HttpException;
import ro.dalvetec.basic.util.URLUtil;

/**
 * Utility class related to resources read or to be written.
 *
 */
public class ResourceUtil {

  /**
   * Logger.
   */
  private static final Logger logger = Logger.getLogger(ResourceUtil.class.getName());

  /**
   * Checks that the given URL points to an existing resource, throwing IOException if it does not exist.
   * 
   * @param url                     URL of the resource.
   * @param useAuthenticationProvider <code>true</code> to use authentication provider.
   * @throws IOException            if the given resource does not exist or it is not reachable.
   */
  public static void checkResourceExists(final URL url, boolean useAuthenticationProvider) throws IOException {
	  // -1 means no connect timeout is set, so the connection keeps its own default.
	  checkResourceExists(url, useAuthenticationProvider, -1);
  }

  /**
   * Checks that the given URL points to an existing resource, throwing IOException if it does not exist.
   * 
   * @param url                     URL of the resource.
   * @param useAuthenticationProvider <code>true</code> to use authentication provider.
   * @param timeout                   Connexion timeout.
   * @throws IOException            if the given resource does not exist or it is not reachable.
   */
  public static void checkResourceExists(
      final URL url,
      boolean useAuthenticationProvider,
      int timeout) throws IOException {
    // File URLs are checked on disk without opening a connection, and a folder counts as a missing
    // resource.
    if ("file".equals(url.getProtocol())) {
      File file = URLUtil.getCanonicalFileFromFileUrl(url);
      if (!file.isFile()) {
        if (file.isDirectory()) {
          throw new FileNotFoundException("Resource is a folder: " + file.getAbsolutePath());
        } else {
          throw new FileNotFoundException("File does not exist: " + file.getAbsolutePath());
        }
      }
    } else {
      InputStream is = null;
      URLConnection openConnection = null;
      try {
        openConnection = url.openConnection();
        // Only -1 keeps the default. 0 is passed on and, for URLConnection, means no time limit.
        if(timeout != -1) {
        	openConnection.setConnectTimeout(timeout);
        }
        boolean useStream = true;
        if (openConnection instanceof HttpURLConnection) {
          HttpURLConnection httpCon = (HttpURLConnection) openConnection;
          // HEAD avoids downloading the body. Only status 200 counts as existing, so any other
          // returned status, such as a redirect, throws.
          useStream = false;
          try {
            httpCon.setRequestMethod("HEAD");
            try {
              int status = httpCon.getResponseCode();
              boolean exists = (status == HttpURLConnection.HTTP_OK);
              if (!exists) {
                throw new IOException(status + " : " + httpCon.getResponseMessage());
              }
            } finally {
              // Disconnecting in finally releases the HEAD connection even when a non-200 status
              // throws.
              httpCon.disconnect();
            }
          } catch (HttpException e) {
            if (e.getReasonCode() == HttpURLConnection.HTTP_FORBIDDEN
                || e.getReasonCode() == HttpURLConnection.HTTP_NO_CONTENT
                || e.getReasonCode() == HttpURLConnection.HTTP_UNAVAILABLE
                || e.getReasonCode() == HttpURLConnection.HTTP_BAD_METHOD) {
              // For these status codes, fall back to reading the stream.
              useStream = true;
            } else {
              throw e;
            }
          }
        }
        // Opening the stream and reading at most one byte is the existence test. An empty
        // resource, where the read returns -1, still counts as existing.
        if (useStream) {
          is = openConnection.getInputStream();
          byte[] buffer = new byte[1];
          is.read(buffer);
        }
      } finally {
        // Close failures are ignored so they cannot replace the outcome of the check.
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            // Just do nothing
          }
        }
        if (openConnection != null) {
          URLUtil.disconnect(openConnection);
        }
      }
    }
  }
  
  /**
   * Returns the URL for the duplicate of the given URL
   * 
   * @param sourceURL  The source URL for which the destination needs to be computed.
   * @return           The destination URL.
   *  
   * @throws MalformedURLException If the destination URL cannot be built.
   */
  public static URL getDuplicateDestinationURL(URL sourceURL) throws MalformedURLException {
    URL toReturn = null;
    
    // The path is joined to the new name with no separator added, so it is expected to end with
    // one.
    String[] pathAndFilename = URLUtil.extractPathAndFileName(sourceURL);
    String path = pathAndFilename[0];
    String name = pathAndFilename[1];
    // Only the last dot starts the extension: "a.tar.gz" gives name "a.tar" and extension ".gz". A
    // name with no dot gets an empty extension.
    int index = name.lastIndexOf('.');
    String extension = "";
    if (index != -1) {
      extension = name.substring(index);
      name = name.substring(0, index);
    }

    String newName = "";
    String newURL = "";
    int count = 0;
    boolean exists = true;
    while (exists) {
      
      count++;
      String countStr = "";
      // Candidates for "report.xml" are "report - Copy.xml", then "report - Copy (2).xml", "report
      // - Copy (3).xml" and so on. No "(1)" is ever produced.
      if (count > 1) {
        countStr = " (" + count + ")";
      }
      newName = name + " - Copy" + countStr + extension;
      newURL = path + newName;

      // Test that the resource does not exist.
      toReturn = new URL(URLUtil.correct(URLUtil.uncorrect(newURL), false));
      try {
        // Any IOException, whether the resource is missing or unreachable, ends the loop with this
        // candidate. Only a successful check moves on to the next count.
        exists = false;
        ResourceUtil.checkResourceExists(toReturn, false);
        exists = true;
      } catch (IOException e) {
        if (logger.isDebugEnabled()) {
          logger.debug(e.getMessage(), e);
        }
      }
    }
    
    // This is the first candidate whose existence check failed.
    return toReturn;
  }  
}
