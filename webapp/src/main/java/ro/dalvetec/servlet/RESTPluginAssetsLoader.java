package ro.dalvetec.servlet;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.StreamingOutput;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ro.dalvetec.basic.io.QuietClosable;
import ro.dalvetec.ecss.extensions.api.webapp.WebappAuthorDocumentFactory;
import ro.dalvetec.servlet.config.DenyRequestsFromOxygen;

/**
 * Loads custom plugin assets (JS and CSS).
 * 
 */
@Path("/rest/load/plugins/")
@DenyRequestsFromOxygen
public class RESTPluginAssetsLoader {

  /**
   * Load the JS which contain custom actions, custom operations, properties page pages, option pages.
   * 
   * @param context Servlet context.
   * 
   * @return The JS code.
   */
  @GET
  @Path("/plugins.js")
  @Produces("text/javascript; charset=utf-8")
  @GZIP
  @NoCache
  public StreamingOutput loadPluginsJS(@Context final ServletContext context) {
    // The output is written after this method returns, so read failures surface as IOExceptions
    // from write, not from this method.
    return new StreamingOutput() {
      public void write(OutputStream output) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(output, Charsets.UTF_8);

        // The Java plugin scripts are written first and the webapp's /app/plugin.js is appended
        // after them in the same response.
        try (Reader plugins = QuietClosable.from(getPluginsJS())) {
          CharStreams.copy(plugins, writer);
        } catch (IOException e) {
          handleException("Could not read JS files from Java plugins", e);
        }

        String pluginsJsLocation = "/app/plugin.js";
        InputStream pluginJsStream = context.getResourceAsStream(pluginsJsLocation);
        // A missing /app/plugin.js is not an error; only the Java plugin scripts are served then.
        if (pluginJsStream != null) {
            // Read file
          try (Reader pluginReader = QuietClosable.from(new InputStreamReader(pluginJsStream, Charsets.UTF_8))) {
            CharStreams.copy(pluginReader, writer);
          } catch (IOException e) {
            handleException("Error reading js file: " + pluginsJsLocation, e);
          }
        }
        
        // The writer buffers characters, and without this flush the end of the script may never
        // reach the output. The writer is only flushed, not closed.
        try {
          writer.flush();
        } catch (IOException e) {
          handleException("Error flushing the JS files", e);
        }
      }
    };
  }
  
  /**
   * Load the CSS which contain custom CSS.
   *
   * @param context         Servlet context.
   *
   * @return The CSS code.
   */
  @GET
  @Path("/plugins.css")
  @Produces("text/css; charset=utf-8")
  @GZIP
  @NoCache
  public StreamingOutput loadPluginsCSS(@Context final ServletContext context) {
    return new StreamingOutput() {
      public void write(OutputStream output) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(output, Charsets.UTF_8);
        
        try (Reader plugins = QuietClosable.from(getPluginsCSS())) {
          CharStreams.copy(plugins, writer);
        } catch (IOException e) {
          handleException("Could not read CSS files from Java plugins", e);
        }
        
        try {
          // Same as the JS stream: buffered characters reach the output only after this flush.
          writer.flush();
        } catch (IOException e) {
          handleException("Error flushing the CSS files", e);
        }
      }
      
      // Same rule as the outer handleException, repeated here for the CSS stream.
      private void handleException(String message, IOException e) throws IOException {
        if (e.getClass().getName().equals("org.apache.catalina.connector.ClientAbortException")) {
          // Nothing to do, probably the client aborted the connection while loading plugin CSS.
        } else {
          throw new IOException(message, e);
        }
      }
    };
  }

  /**
   * @return a {@link Reader} for the code of the JS plugins.
   */
  Reader getPluginsJS() {
    return WebappAuthorDocumentFactory.getPluginsJS();
  }

  /**
   * @return a {@link Reader} for the code of the CSS plugins.
   */
  Reader getPluginsCSS() {
    return WebappAuthorDocumentFactory.getPluginsCSS();
  }

  /**
   * A client abort is ignored, so the remaining steps still run. Every other IOException is
   * rethrown with the message. The exception is matched by class name, so no container class is
   * referenced here.
   */
  private void handleException(String message, IOException e) throws IOException {
    if (e.getClass().getName().equals("org.apache.catalina.connector.ClientAbortException")) {
      // Nothing to do, probably the client aborted the connection while loading plugin JS.
    } else {
      throw new IOException(message, e);
    }
  }
}
