/*
 * Holds one document interval as it was given and as it was transformed, and serializes both
 * through Jackson as caret positions. The start and end setters turn incoming relative positions
 * into caret positions right away, through the id index. The transformed ends are kept as plain
 * offsets and become caret positions only when read for output, using the author access and the
 * same index. Null properties are left out of the output, so an offset of zero or below produces
 * no trStart or trEnd field.
 */
package ro.dalvetec.servlet.collaboration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ro.dalvetec.ecss.extensions.api.AuthorAccess;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorIdIndex;
import ro.dalvetec.servlet.patches.CaretPosition;
import ro.dalvetec.servlet.patches.IdNotGeneratedException;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
public class IntervalTransformation {
  @JsonIgnore
  AuthorAccess authorAccess;
  @JsonIgnore
  AuthorIdIndex<AuthorNode> indexer;
  /**
   * Interval from input.
   */
  CaretPosition originalStart;
  CaretPosition originalEndExclusive;

  /**
   * -1 marks an offset not yet set. createCaretPosition treats it, and also 0, as absent.
   */
  int transformedStart = -1;
  int transformedEndExclusive = -1;


  public IntervalTransformation(AuthorAccess authorAccess,
      AuthorIdIndex<AuthorNode> indexer) {
    this.authorAccess = authorAccess;
    this.indexer = indexer;
  }

  @JsonProperty("start")
  public CaretPosition getStart() {
    return originalStart;
  }

  public void setStart(RelativePosition start) throws IdNotGeneratedException {
    this.originalStart = start.toCaretPosition(indexer);
  }

  @JsonProperty("end")
  public CaretPosition getEnd() {
    return originalEndExclusive;
  }

  public void setEnd(RelativePosition end) throws IdNotGeneratedException {
    this.originalEndExclusive = end.toCaretPosition(indexer);
  }

  @JsonProperty("trStart")
  public CaretPosition getTrStart() {
    return createCaretPosition(transformedStart);
  }

  public void setTransformedStart(int transformedStart) {
    this.transformedStart = transformedStart;
  }

  @JsonProperty("trEnd")
  public CaretPosition getTrEnd() {
    return createCaretPosition(transformedEndExclusive);
  }

  public void setTransformedEnd(int transformedEnd) {
    this.transformedEndExclusive = transformedEnd;
  }

  private CaretPosition createCaretPosition(int offset) {
    // Example: an unset end of -1 returns null here, and with NON_NULL inclusion the trEnd field
    // is then omitted rather than written as null.
    if (offset <= 0) {
      return null;
    }

    // A positive offset that the caret lookup cannot place is an error, not an omitted field.
    return CaretPosition.createCaretPosition(offset, authorAccess, indexer, false)
        .orElseThrow(IllegalArgumentException::new);
  }
}
