package ro.dalvetec.basic.util.concurrent;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.log4j.Logger;

/**
 * CPU load estimator. It provides an estimation for the CPU load of the entire machine in a given time interval.
 *
 */
public class CPULoadEstimator {
  
  // Sampling period.
  private static final int SAMPLING_PERIOD = 100;
  // Total time to measure the cpu load.
  private static final int DEFAULT_TOTAL_SAMPLING_PERIOD = 2000;
  
  private static final Logger logger = Logger.getLogger(CPULoadEstimator.class.getName());
  
  /**
   * Get the CPU load. 
   * @return The load in the bracket <0, 1], [0 means 0% CPU load and 1 means 100% CPU load]
   */
  private static double getSystemCpuLoad() {
    // Stays 0 when the method is missing or the call fails; the sampling loop skips readings that
    // are not above 0.
    double load = 0;
    boolean methodFound = false;
    OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
    Method[] declaredMethods = operatingSystemMXBean.getClass().getMethods();
    // getSystemCpuLoad() is not part of the official API so we are forced to find it by looping through the methods
    // to find the one that is public and its name starts with 'getSystemCpuLoad'. The inherited methods count too:
    // from Java 14 on it is a default method of com.sun.management.OperatingSystemMXBean.
    for (Method method : declaredMethods) {
      // Only the first public method whose name has this prefix is used.
      if (method.getName().startsWith("getSystemCpuLoad")
          && Modifier.isPublic(method.getModifiers())) {
        methodFound = true;
        method.setAccessible(true);
        try {
          // The result arrives boxed. A value that is not a Double raises an exception that is
          // caught below, which leaves 0.
          load = (double) method.invoke(operatingSystemMXBean);
        } catch (Exception e) {
          logger.error("The load estimation will be of 10%, because " + e, e);
        }
        break;
      }
    }
    if (!methodFound) {
      logger.error("The load estimation will be of 10%, because the getSystemCpuLoad was not found.");
    }
    return load;
  }
  
  /**
   * Get the CPU load in the time interval.
   * @param t The time interval.
   * @return The load in the bracket <0, 1], [0 means 0% CPU load and 1 means 100% CPU load].
   * @throws InterruptedException If interrupted while sampling.
   */
  private static double getSystemCpuLoadOverTime(int t) throws InterruptedException {
    double load = 0;
    int no = 0;
    // Takes one sample every 100 ms, so the default 2000 ms gives 20 samples. A t of 0 or less
    // takes no samples and returns 0.
    for (int ct = 0; ct < t; ct+= SAMPLING_PERIOD) {
      double systemCpuLoad = getSystemCpuLoad();
      // Zero and negative readings are left out of both the sum and the count.
      if (systemCpuLoad > 0) {
        load += systemCpuLoad;
        no++;
      }
      Thread.sleep(SAMPLING_PERIOD);
    }
    // The average of the positive readings; with none, the load is 0.
    return no == 0 ? 0 : load / no;
  }

  /**
   * Gets the weighting factor used during desirable dynamic parallelism computations.
   *
   * @return weighting factor; cannot be less than 1
   */
  public double getWeightingFactor(int t) throws InterruptedException {
    // The averaged load is never negative, so the result is at least 1.
    return  getSystemCpuLoadOverTime(t) + 1;
  }

  /**
   * Gets the weighting factor used during desirable dynamic parallelism computations.
   *
   * @return weighting factor; cannot be less than 1
   */
  public double getWeightingFactor() throws InterruptedException {
    return getWeightingFactor(DEFAULT_TOTAL_SAMPLING_PERIOD);
  }
}
