package ro.dalvetec.servlet.monitoring;

import java.util.HashMap;
import java.util.Map;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;

/**
 * The metrics of the asynchronous validation thread pool, each computed when read.
 */
public class AsyncValidationMonitor {

  /**
   * The observed pool.
   */
  private final InstrumentedThreadPool threadPool;

  /**
   * @param threadPool The validation thread pool.
   */
  public AsyncValidationMonitor(InstrumentedThreadPool threadPool) {
    this.threadPool = threadPool;
  }

  /**
   * @return The gauges of waiting, running and completed validation tasks.
   */
  public MetricSet getMetrics() {
    Map<String, Metric> metrics = new HashMap<>();
    metrics.put("validation.waiting", (Gauge<Integer>) threadPool::getWaitingTasksNumber);
    metrics.put("validation.active", (Gauge<Integer>) threadPool::getActiveCount);
    metrics.put("validation.completed", (Gauge<Long>) threadPool::getCompletedTaskCount);
    return () -> metrics;
  }
}
