package ro.dalvetec.basic.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Creates daemon threads, so that pools built with it do not keep the JVM alive.
 */
public class DaemonThreadFactory {

  private DaemonThreadFactory() {
  }

  /**
   * @return A factory of daemon threads, named as the JDK's default factory names them.
   */
  public static ThreadFactory defaultThreadFactory() {
    ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    return runnable -> {
      Thread thread = defaultFactory.newThread(runnable);
      thread.setDaemon(true);
      return thread;
    };
  }
}
