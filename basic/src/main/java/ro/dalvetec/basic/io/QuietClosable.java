package ro.dalvetec.basic.io;

import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Reader;

import org.apache.log4j.Logger;

/**
 * Wraps resources so that closing them never fails: a failure to close is only logged.
 */
public class QuietClosable {
  /**
   * Logger.
   */
  private static final Logger logger = Logger.getLogger(QuietClosable.class.getName());

  private QuietClosable() {
  }

  /**
   * @param in A stream.
   * @return The same stream, whose closing logs its failure instead of throwing it.
   */
  public static InputStream from(InputStream in) {
    return new FilterInputStream(in) {
      @Override
      public void close() {
        try {
          super.close();
        } catch (IOException e) {
          logger.debug(e.getMessage(), e);
        }
      }
    };
  }

  /**
   * @param reader A reader.
   * @return The same reader, whose closing logs its failure instead of throwing it.
   */
  public static Reader from(Reader reader) {
    return new FilterReader(reader) {
      @Override
      public void close() {
        try {
          super.close();
        } catch (IOException e) {
          logger.debug(e.getMessage(), e);
        }
      }
    };
  }

  /**
   * @param in The stream to read objects from.
   * @return An object stream over the given one, whose closing logs its failure instead of throwing it.
   * @throws IOException When the stream header cannot be read.
   */
  public static ObjectInputStream newObjectInputStream(InputStream in) throws IOException {
    return new ObjectInputStream(in) {
      @Override
      public void close() {
        try {
          super.close();
        } catch (IOException e) {
          logger.debug(e.getMessage(), e);
        }
      }
    };
  }
}
