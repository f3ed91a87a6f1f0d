package ro.dalvetec.servlet.validation;

import ro.dalvetec.servlet.monitoring.InstrumentedThreadPool;

/**
 * REST resource registered in the REST application for the asynchronous validation of documents;
 * it has no endpoint yet. It owns the thread pool that runs the validation tasks.
 */
public class AuthorDocumentAsyncValidator {

  /**
   * The pool that runs the validation tasks, one thread per processor.
   */
  private static final InstrumentedThreadPool THREAD_POOL =
      new InstrumentedThreadPool("validation", Runtime.getRuntime().availableProcessors());

  /**
   * @return The pool that runs the validation tasks.
   */
  public static InstrumentedThreadPool getThreadPool() {
    return THREAD_POOL;
  }
}
