package ro.dalvetec.servlet.monitoring;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import ro.dalvetec.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;
import ro.dalvetec.servlet.validation.AuthorDocumentAsyncValidator;

/**
 * Initializes and runs the Metrics/Instrumentation. 
 *
 */
public class MonitoringManager implements ServletContextListener {
  
  /** The attribute name in the servlet context used to hold the registry instance */
  public static final String METRICS_REGISTRY_ATTR = "ro.dalvetec.monitoring.registry";
  
  /**
   * One registry per listener instance; it is published in the servlet context and emptied, not
   * replaced, when the context is destroyed.
   */
  private final MetricRegistry registry = new MetricRegistry();

  @Override
  public void contextInitialized(ServletContextEvent event) {
    // The registry is published before any metric is added, so anyone reading the attribute gets
    // the same instance that registerMetrics fills.
    event.getServletContext().setAttribute(METRICS_REGISTRY_ATTR, registry);

    registerMetrics(event.getServletContext());
  }

  /**
   * Removes the registry from the servlet context and releases all registered metrics.
   */
  @Override
  public void contextDestroyed(ServletContextEvent event) {
    event.getServletContext().removeAttribute(METRICS_REGISTRY_ATTR);
    // Emptying the kept instance lets a later contextInitialized on this listener register the
    // same names again; MetricRegistry rejects a name that is already registered.
    registry.removeMatching(MetricFilter.ALL);
  }
  
  /**
   * Register metrics
   * @param servletContext servlet context
   */
  public void registerMetrics(ServletContext servletContext) {
    
    // add the disk usage gauge
    registry.register("disk", new DiskUsageGauge());

    // add the no. of licensed user gauge
    registry.register("users", new LicensedUsersGauge());
    
    final InstrumentedThreadPool threadPool = AuthorDocumentAsyncValidator.getThreadPool();
    final AsyncValidationMonitor validationMonitor = new AsyncValidationMonitor(threadPool);
    registry.registerAll(validationMonitor.getMetrics());

    
    DocumentLifecycleMonitor documentMonitor = new DocumentLifecycleMonitor();
    WebappPluginWorkspace pluginWorkspace = (WebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
    // One monitor listens to both topic and map editing sessions, so its metrics count both kinds.
    pluginWorkspace.addEditingSessionLifecycleListener(documentMonitor);
    pluginWorkspace.addDITAMapEditingSessionLifecycleListener(documentMonitor);
    registry.registerAll(documentMonitor.getMetrics());

    registry.register("websockets", getActiveWebSocketsGauge(servletContext));
  }

  private ActiveWebSocketsGauge getActiveWebSocketsGauge(ServletContext servletContext) {
       // Nothing is created here; the gauge is whatever the servlet context holds under the
       // gauge's fully-qualified class name.
    return (ActiveWebSocketsGauge) servletContext.getAttribute(ActiveWebSocketsGauge.class.getName());
  }


}
