package ro.dalvetec.basic.io;

import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Reader;

import org.apache.log4j.Logger;

/**
 * Wraps streams so that closing them never throws: a failure to close is only logged.
 */
public class QuietClosable {

  private static final Logger logger = Logger.getLogger(QuietClosable.class.getName());

  private QuietClosable() {
  }

  /**
   * @param in The stream to wrap.
   * @return A stream that reads from the given one and whose close does not throw.
   */
  public static InputStream from(InputStream in) {
    return new FilterInputStream(in) {
      @Override
      public void close() {
        try {
          super.close();
        } catch (IOException e) {
          logger.debug(e, e);
        }
      }
    };
  }

  /**
   * @param reader The reader to wrap.
   * @return A reader that reads from the given one and whose close does not throw.
   */
  public static Reader from(Reader reader) {
    return new FilterReader(reader) {
      @Override
      public void close() {
        try {
          super.close();
        } catch (IOException e) {
          logger.debug(e, e);
        }
      }
    };
  }

  /**
   * @param in The stream to read objects from.
   * @return An object stream over the given one whose close does not throw.
   * @throws IOException When the stream header cannot be read.
   */
  public static ObjectInputStream newObjectInputStream(InputStream in) throws IOException {
    return new ObjectInputStream(in) {
      @Override
      public void close() {
        try {
          super.close();
        } catch (IOException e) {
          logger.debug(e, e);
        }
      }
    };
  }
}
