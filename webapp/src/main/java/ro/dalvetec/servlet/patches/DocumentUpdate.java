package ro.dalvetec.servlet.patches;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;

import ro.dalvetec.ecss.extensions.api.webapp.WebappMessage;

/**
 * What the client applies after an action on the document: the change of the text (the removed
 * text, <code>'\0'</code> standing for node boundaries, gives way to the inserted text at the start
 * position), the new selection and the messages to show.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DocumentUpdate {

  private final CaretPosition start;
  private final String removed;
  private final String inserted;
  private final Selection selection;
  private final List<WebappMessage> messages = new ArrayList<>();

  /**
   * Constructor.
   *
   * @param start Where the change starts, <code>null</code> when the text did not change.
   * @param removed The removed text, <code>null</code> when the text did not change.
   * @param inserted The inserted text, <code>null</code> when the text did not change.
   * @param selection The new selection, <code>null</code> when it cannot be placed.
   */
  public DocumentUpdate(CaretPosition start, String removed, String inserted, Selection selection) {
    this.start = start;
    this.removed = removed;
    this.inserted = inserted;
    this.selection = selection;
  }

  /**
   * @param message A message to show.
   */
  public void addMessage(WebappMessage message) {
    messages.add(message);
  }

  /**
   * @return Where the change starts, <code>null</code> when the text did not change.
   */
  public CaretPosition getStart() {
    return start;
  }

  /**
   * @return The removed text, <code>null</code> when the text did not change.
   */
  public String getRemoved() {
    return removed;
  }

  /**
   * @return The inserted text, <code>null</code> when the text did not change.
   */
  public String getInserted() {
    return inserted;
  }

  /**
   * @return The new selection, <code>null</code> when it cannot be placed.
   */
  public Selection getSelection() {
    return selection;
  }

  /**
   * @return The messages to show.
   */
  public List<WebappMessage> getMessages() {
    return messages;
  }
}
