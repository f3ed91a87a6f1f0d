package ro.dalvetec.servlet.monitoring;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * A fixed-size thread pool of daemon threads that reports how many tasks wait for a thread.
 */
public class InstrumentedThreadPool extends ThreadPoolExecutor {

  /**
   * @param name The prefix of the thread names.
   * @param threads The number of threads.
   */
  public InstrumentedThreadPool(String name, int threads) {
    super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat(name + "-%d").build());
  }

  /**
   * @return The number of tasks queued and not started yet.
   */
  public int getWaitingTasksNumber() {
    return getQueue().size();
  }
}
