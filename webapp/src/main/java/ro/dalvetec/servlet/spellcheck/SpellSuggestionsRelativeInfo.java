package ro.dalvetec.servlet.spellcheck;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import ro.dalvetec.ecss.extensions.api.AuthorAccess;
import ro.dalvetec.ecss.extensions.api.SpellSuggestionsInfo;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorIdIndex;
import ro.dalvetec.servlet.patches.CaretPosition;

/**
 * Wrapper over {@link SpellSuggestionsInfo}.
 */
public class SpellSuggestionsRelativeInfo {
  
  /**
   * Caret position.
   */
  private CaretPosition startPosition;
  /**
   * Spell suggestions.
   */
  private String[] suggestions;
  /**
   * Mispelled word.
   */
  private String word;
  
  /**
   * Create spell suggestions relative info.
   * 
   * @param authorAccess Author access.
   * @param indexer Indexer. 
   * @param spellSuggestionsInfo Spell suggestions info.
   * 
   * @return {@link SpellSuggestionsRelativeInfo}
   */ 
  public static Optional<SpellSuggestionsRelativeInfo> create(
      AuthorAccess authorAccess, AuthorIdIndex<AuthorNode> indexer, SpellSuggestionsInfo spellSuggestionsInfo) {
    // When the offset cannot be turned into a caret position, callers get an empty Optional rather
    // than a partly filled object.
    Optional<CaretPosition> startPosition = 
        CaretPosition.createCaretPosition(spellSuggestionsInfo.getStartOffset(), authorAccess, indexer, false);
    if (startPosition.isPresent()) {
      SpellSuggestionsRelativeInfo relativeInfo = new SpellSuggestionsRelativeInfo();
      relativeInfo.startPosition = startPosition.get();
      relativeInfo.suggestions = spellSuggestionsInfo.getSuggestions();
      relativeInfo.word = spellSuggestionsInfo.getWord();
      return Optional.of(relativeInfo);
    }
    return Optional.empty();
  }
  
  /**
   * @return The caret position.
   */
  public CaretPosition getStartPosition() {
    return startPosition;
  }
  
  /**
   * @return The mispelled word.
   */
  public String getWord() {
    return word;
  }

  /**
   * @return List with spell suggestions.
   */
  public List<String> getSuggestions() {
    // Fixed-size view backed by the stored array: set writes through, while add and remove throw.
    // A null array makes this throw NullPointerException.
    return Arrays.asList(suggestions);
  }
}
