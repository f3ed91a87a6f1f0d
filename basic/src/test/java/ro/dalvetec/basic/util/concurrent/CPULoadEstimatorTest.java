/*
 * Checks the CPU load weighting factor. With one extra thread spinning through a sampling time of
 * 500, the factor lies above 1 and at most 2. With a sampling time of 0 it is exactly 1.
 */
package ro.dalvetec.basic.util.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The CPU load weighting factor.
 */
class CPULoadEstimatorTest {

  @Test
  void factorFollowsTheLoadOfABusyThread() throws Exception {
    Thread busy = new Thread(() -> {
      while (!Thread.currentThread().isInterrupted()) {
        // Spin.
      }
    });
    busy.start();
    try {
      double factor = new CPULoadEstimator().getWeightingFactor(500);
      assertTrue(factor > 1.0 && factor <= 2.0, "factor " + factor);
    } finally {
      // The interrupt ends the spin loop, and join waits for the thread to stop, so the busy
      // thread does not outlast the test.
      busy.interrupt();
      busy.join();
    }
  }

  @Test
  void noSamplingTimeGivesOne() throws Exception {
    assertEquals(1.0, new CPULoadEstimator().getWeightingFactor(0));
  }
}
