package ro.dalvetec.basic.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.log4j.Logger;

/**
 * Wraps closeable resources so that a failure to close them is logged, not thrown.
 */
public class QuietClosable {

  private static final Logger logger = Logger.getLogger(QuietClosable.class.getName());

  private QuietClosable() {
  }

  /**
   * @param reader The reader to wrap.
   * @return A reader that reads from the given one and whose close only logs a failure.
   */
  public static Reader from(Reader reader) {
    return new FilterReader(reader) {
      @Override
      public void close() {
        try {
          super.close();
        } catch (IOException e) {
          logger.warn(e, e);
        }
      }
    };
  }
}
