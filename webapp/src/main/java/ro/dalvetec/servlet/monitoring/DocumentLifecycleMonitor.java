package ro.dalvetec.servlet.monitoring;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;

import ro.dalvetec.ecss.extensions.api.webapp.access.DITAMapEditingSessionLifecycleListener;
import ro.dalvetec.ecss.extensions.api.webapp.access.WebappEditingSessionLifecycleListener;

/**
 * Counts the editing sessions of documents and DITA maps, together, as they open and close.
 */
public class DocumentLifecycleMonitor implements WebappEditingSessionLifecycleListener, DITAMapEditingSessionLifecycleListener {

  /**
   * Sessions opened so far.
   */
  private final AtomicLong opened = new AtomicLong();

  /**
   * Sessions closed so far.
   */
  private final AtomicLong closed = new AtomicLong();

  @Override
  public void editingSessionStarted(String docId) {
    opened.incrementAndGet();
  }

  @Override
  public void editingSessionClosed(String docId) {
    closed.incrementAndGet();
  }

  @Override
  public void ditaMapEditingSessionStarted(String docId) {
    opened.incrementAndGet();
  }

  @Override
  public void ditaMapEditingSessionClosed(String docId) {
    closed.incrementAndGet();
  }

  /**
   * @return The gauges of opened, closed and open editing sessions.
   */
  public MetricSet getMetrics() {
    Map<String, Metric> metrics = new HashMap<>();
    metrics.put("documents.opened", (Gauge<Long>) opened::get);
    metrics.put("documents.closed", (Gauge<Long>) closed::get);
    metrics.put("documents.open", (Gauge<Long>) () -> opened.get() - closed.get());
    return () -> metrics;
  }
}
