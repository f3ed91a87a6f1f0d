package ro.dalvetec.servlet;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.servlet.admin.PluginDescriptorSerialization;
import ro.dalvetec.servlet.admin.UncommittedPluginsConfiguration;
import ro.dalvetec.servlet.admin.frameworks.DocumentTypeSerialization;
import ro.dalvetec.servlet.admin.frameworks.UncommittedDocTypeConfiguration;
import ro.dalvetec.servlet.monitoring.InstrumentedThreadPool;
import ro.dalvetec.servlet.validation.AuthorDocumentAsyncValidator;

/**
 * RESTful service to report some health status
 */
@Path("/rest-public/status")
public class RESTStatus {

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(RESTStatus.class);
  
  /**
   * Checks the status and tells if the server is running as expected.
   * 
   * @param context Servlet context.
   * @return Simple text with the status report
   */
  @Path("overview")
  @GET
  @ServletUtil.OxyCacheHeadersSet
  @Produces("text/plain")
  public Response getStatusOverview(@Context ServletContext context) {
    // Every failing check adds its own line, so the response lists all failures, not just the
    // first.
    boolean ok = true;
    String message = "";
    
    if (!isMemoryOK()) {
      ok = false;
      message += "Memory limit exceeded\n";
    }
    
    if (!isValidationOK()) {
      ok = false;
      message += "Validation thread pool stopped working\n";
    }
    
    if (!isDiskOK(context)) {
      ok = false;
      message += "Disk is full\n";
    }
    
    if (!ok) {
      log.error("Status check failed:" + message);
    }
    
    // Any failure gives 503 with the collected lines; success gives 200 with "OK". Caching is
    // disabled either way.
    return Response
        .status(ok ? Response.Status.OK : Response.Status.SERVICE_UNAVAILABLE)
        .cacheControl(ServletUtil.noCache())
        .entity(ok ? "OK" : message)
        .build();
  }
  
  /**
   * Returns a JSON object that includes important system information. Also lists uncommitted plugins and frameworks.
   */
  @GET
  @Produces("application/json")
  public Map<String, Object> getReportInfo() {
    
    Map<String, String> systemProperties = new HashMap<String, String>();
    String[] properties = {
        "com.oxygenxml.enable.pac.detection",
        "java.class.version",
        "java.runtime.name",
        "java.runtime.version",
        "java.specification.name",
        "java.specification.vendor",
        "java.specification.version",
        "java.vendor",
        "java.version",
        "java.vm.info",
        "java.vm.name",
        "java.vm.specification.name",
        "java.vm.specification.vendor",
        "java.vm.specification.version",
        "java.vm.vendor",
        "java.vm.version",
        "os.arch",
        "os.name",
        "os.version",
    };

    for (int i = 0; i < properties.length; i++) {
      String propertyValue = System.getProperty(properties[i]);
      // A property that is not set is reported as an empty string rather than omitted.
      systemProperties.put(properties[i], propertyValue != null ? propertyValue : "");  
    }
    
    List<String> plugins = new ArrayList<String>();
    // Only the names of the uncommitted plugins and frameworks are reported.
    List<PluginDescriptorSerialization> pluginDescriptors = new UncommittedPluginsConfiguration().getPluginDescriptors();
    for (PluginDescriptorSerialization plugin : pluginDescriptors) {
      plugins.add(plugin.getName());
    }
    
    List<String> frameworks = new ArrayList<String>();
    List<DocumentTypeSerialization> frameworkDescriptors = new UncommittedDocTypeConfiguration().getFrameworkDescriptors();
    for (DocumentTypeSerialization frameworkDes : frameworkDescriptors) {
      frameworks.add(frameworkDes.getName());
    }
    
    Map<String, Object> reportInfo = new HashMap<String, Object>();
    reportInfo.put("systemProperties", systemProperties);
    reportInfo.put("plugins", plugins);
    reportInfo.put("frameworks", frameworks);
    
    return reportInfo;
  }
  
  /**
   * Check if the disk where the program running is OK.
   * 
   * @param context Servlet context.
   * @return <code>true</code> if it seems the disk usage is OK, <code>false</code> otherwise.
   */
  private boolean isDiskOK(ServletContext context) {
    boolean ok = true;
    
    // If this attribute is null, File.createTempFile falls back to the default temporary
    // directory.
    File workDir = (File) context.getAttribute("javax.servlet.context.tempdir");
    // The && short-circuits, so once a directory fails the next one is not tested.
    ok = ok && isDirOK(workDir);
    
    File tmpDir = new File(System.getProperty("java.io.tmpdir"));
    ok = ok && isDirOK(tmpDir);
    
    return ok;
  }

  /**
   * Check if available memory is still enough.
   * 
   * @return <code>true</code> if it seems memory is OK, <code>false</code> if seems the memory limit is reached.
   */
  @VisibleForTesting
  boolean isMemoryOK() {
    logMemory();
    // The free space counts up to maxMemory, not only in the heap allocated so far, which can
    // still grow. The threshold is 10,000,000 bytes.
    Runtime runtime = Runtime.getRuntime();
    return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()) >= 10000000;
  }
  
  /**
   * Check if validation tasks seems to execute OK.
   * 
   * @return <code>true</code> if it seems that the validation thread pool works fine. <code>false</code> if
   * it seems that the validation tasks remains ignored by the validation threads. 
   */
  @VisibleForTesting
  boolean isValidationOK() {
    boolean ok = true;
    InstrumentedThreadPool threadPool = AuthorDocumentAsyncValidator.getThreadPool();
    // Only a stopped pool counts as a failure. The waiting-task count is logged but never fails
    // the check.
    if (threadPool.isShutdown() || threadPool.isTerminated()) {
      ok = false;
    }
    
    log.info("Validation tasks waiting: " + threadPool.getWaitingTasksNumber());
    
    return ok;
  }
  
  /**
   * Check if there is enough disk space in the given directory.
   * 
   * @param dir Directory to verify.
   * @return <code>true</code> if it seems there is enough space in the directory, <code>false</code> otherwise.
   */
  @VisibleForTesting
  boolean isDirOK(File dir) {
    boolean ok = true;
    // All file system roots are logged on every call, not just the root holding dir.
    logDiskSpace();
    
    File file = null;
    try {
      // Writability is proven by actually writing 1024 buffers of 1024 bytes, which is 1 MiB. Any
      // exception, including a full disk, marks the directory as failed.
      file = File.createTempFile("status", ".txt", dir);
      
      byte[] buf = new byte[1024];
      Arrays.fill(buf, (byte)202);
      
      FileOutputStream stream = new FileOutputStream(file);
      try {
        for (int i = 0; i < 1024; i++) {
          stream.write(buf);
        }
      } finally {
        stream.close();
      }
    } catch (Exception e) {
      ok = false;
      log.error(e.getMessage(), e);
    } finally {
      // The test file is removed on every path. A failed delete is only logged and does not change
      // the result.
      if (file != null) {
        boolean deleted = file.delete();
        if (!deleted) {
          log.warn("Could not delete temporary file");
        }
      }
    }
    
    return ok;
  }

  /**
   * Logs available disk space information.
   */
  private void logDiskSpace() {
    File[] roots = File.listRoots();
    for (File root : roots) {
      log.info("File system root: " + root.getAbsolutePath());
      log.info("Total space (bytes): " + root.getTotalSpace());
      log.info("Free space (bytes): " + root.getFreeSpace());
      log.info("Usable space (bytes): " + root.getUsableSpace());
    }
  }

  /**
   * Logs memory usage information.
   */
  private void logMemory() {
    log.info("Free memory (bytes): " + Runtime.getRuntime().freeMemory());
    long maxMemory = Runtime.getRuntime().maxMemory();
    // Long.MAX_VALUE means the JVM has no maximum heap limit.
    log.info("Maximum memory (bytes): " + (maxMemory == Long.MAX_VALUE ? "no limit" : maxMemory));
    log.info("Total memory (bytes): " + Runtime.getRuntime().totalMemory());
  }
}
