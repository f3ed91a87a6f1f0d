package ro.dalvetec.basic.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A line reader that, unlike {@link BufferedReader#readLine()}, also gives the empty last line that
 * follows a final line terminator, so that a text ending in a new line keeps it when the lines are
 * joined again. A line ends at '\n' (a '\r' before it stays at the line's end, for the caller to drop),
 * or at a '\r' that no '\n' follows.
 */
public class EmptyLineBufferedReader extends BufferedReader {

  /**
   * <code>true</code> once a char has been read.
   */
  private boolean started;

  /**
   * <code>true</code> once the end has been reached.
   */
  private boolean ended;

  /**
   * Constructor.
   *
   * @param in The reader to read from.
   */
  public EmptyLineBufferedReader(Reader in) {
    super(in);
  }

  /**
   * @return The next line, without its '\n' terminator, or <code>null</code> at the end.
   */
  @Override
  public String readLine() throws IOException {
    if (ended) {
      return null;
    }
    StringBuilder line = new StringBuilder();
    int c;
    while ((c = read()) != -1) {
      started = true;
      if (c == '\n') {
        return line.toString();
      }
      if (c == '\r') {
        mark(1);
        int next = read();
        if (next == '\n') {
          return line.append('\r').toString();
        }
        if (next != -1) {
          reset();
        }
        return line.toString();
      }
      line.append((char) c);
    }
    ended = true;
    // The last line, empty after a final terminator; an empty text has none.
    return started ? line.toString() : null;
  }
}
