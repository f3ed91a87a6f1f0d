package ro.dalvetec.servlet;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.text.BadLocationException;
import javax.swing.text.Segment;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.SpellCheckingProblemInfo;
import ro.dalvetec.ecss.extensions.api.SpellSuggestionsInfo;
import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorIdIndex;
import ro.dalvetec.ecss.extensions.api.webapp.WebappMessage;
import ro.dalvetec.ecss.extensions.api.webapp.WebappSpellchecker;
import ro.dalvetec.exml.workspace.api.util.TextChunkDescriptor;
import ro.dalvetec.servlet.patches.CaretPosition;
import ro.dalvetec.servlet.patches.DocumentUpdate;
import ro.dalvetec.servlet.spellcheck.SpellCheckerService;
import ro.dalvetec.servlet.spellcheck.SpellSuggestionsRelativeInfo;
import ro.dalvetec.servlet.spellcheck.SpellingReplacement;

/**
 * Suggestions RESTful service.
 */
@Path("/rest/v27.1.0/spellchecker")
public class RESTSpellChecker {

  private static final Logger log = LoggerFactory.getLogger(RESTSpellChecker.class);

  /**
   * Model cache
   */
  private ServletDocumentModelCache modelCache = ServletDocumentModelCache.getInstance();

  /**
   * Spelling problem information that contains the word and position in the
   * document.
   *
   */
  public final class SpellCheckingProblemInfoWithPosition {
    
    /**
     * Information on the position of the word in the document.
     */
    private final CaretPosition startPosition;
    
    /**
     * Information on the position of the end of the word in the document.
     */
    private final CaretPosition endPosition;
    
    /**
     * Language ISO name.
     */
    private final String languageIsoName;

    /**
     * Word to check.
     */
    private final String word;

    /**
     * Error code that identify the kind of error.
     * @see SpellCheckingProblemInfo#NO_SPELL_CHECKING_PROBLEM
     * @see SpellCheckingProblemInfo#SPELL_CHECKING_RESOURCES_ERROR
     * @see SpellCheckingProblemInfo#LANGUAGES_NOT_AVAILABLE_ERROR
     * @see SpellCheckingProblemInfo#PROBABLE_ERROR
     * @see SpellCheckingProblemInfo#SURE_ERROR
     */
    private final int errorCode;

    /**
     * List of suggestions for the current word.
     */
    private final List<String> suggestions;
    
    /** 
     * Start offset of the current word.
     */
    private final int startOffset;
    
    /** 
     * End offset of the current word.
     */
    private final int endOffset;

    /**
     * Create an instance.
     *
     * @param problem Spell problem info.
     * @param startPosition Position in the document for beginning of the word
     *          the spelling error refers to.
     * @param endPosition Position in the document for end of the word the
     *          spelling error refers to.
     *  
     */
    public SpellCheckingProblemInfoWithPosition(SpellCheckingProblemInfo problem, 
        CaretPosition startPosition,
        CaretPosition endPosition
        ) {
      
      // The offsets are kept only when suggestions are non-null; otherwise both are -1. The word,
      // language and error code are always copied.
      suggestions = problem.getSuggestions();
      startOffset = suggestions != null ? problem.getStartOffset() : -1;
      endOffset = suggestions != null ? problem.getEndOffset() : -1;

      this.startPosition = startPosition;
      this.endPosition = endPosition;
      this.languageIsoName = problem.getLanguageIsoName();
      this.word = problem.getWord();
      this.errorCode = problem.getErrorCode();
    }

    /**
     * @return The list of spelling suggestions for the current word. Can be
     *         null if there are no suggestions. Some implementations return
     *         SPELLING_NO_SUGGESTIONS in this case and some return null, you
     *         should handle both of these cases.
     */
    public List<String> getSuggestions() {
      return suggestions;
    }

    /**
     * Get the position for beginning of the word the spelling error refers to.
     *
     * @return The document position for the beginning of the word or
     *          {@code null} if an error is encountered.
     */
    public CaretPosition getStartPosition() {
      return startPosition;
    }

    /**
     * Get the position for end of the word the spelling error refers to.
     *
     * @return The document position for the end of the word or
     *          {@code null} if an error is encountered.
     */
    public CaretPosition getEndPosition() {
      return endPosition;
    }

    /**
     * Get the language ISO name ("en_US", "fr_FR", ...).
     *
     * @return The language ISO name.
     */
    public String getLanguageIsoName() {
      return languageIsoName;
    }

    /**
     * Get the error code. Can be one of the following values:
     * {@link SpellCheckingProblemInfo#NO_SPELL_CHECKING_PROBLEM}, {@link SpellCheckingProblemInfo#SPELL_CHECKING_RESOURCES_ERROR},
     * {@link SpellCheckingProblemInfo#LANGUAGES_NOT_AVAILABLE_ERROR},
     * {@link SpellCheckingProblemInfo#PROBABLE_ERROR},
     * {@value SpellCheckingProblemInfo#SURE_ERROR}.
     *
     * @return The error code.
     */
    public int getErrorCode() {
      return errorCode;
    }

    /**
     * Get the checked word.
     */
    public String getWord() {
      return word;
    }

    /**
     * Get the start offset in the checked text chunk of the word the spellcheck
     * error refers to.
     *
     * @return The starting offset.
     */
    public int getStartOffset() {
      return startOffset;
    }

    /**
     * Get the end offset in the checked text chunk of the word the spellcheck
     * error refers to.
     *
     * @return The end offset.
     */
    public int getEndOffset() {
      return endOffset;
    }
  }

  /**
   * Spell checks a document.
   *
   * @param docId Document ID or document URL.
   * @return an object with the node content and its start and end offset in the
   *         text chunk.
   */
  @GET
  @Path("/{docId}")
  @Produces("application/json")
  @NoCache
  @GZIP
  public Map<String, List<RESTSpellChecker.SpellCheckingProblemInfoWithPosition>> fullSpellCheck(
      @PathParam("docId") String docId) {
      
    // Load document
    ServletDocumentModel docModel = modelCache.getDocumentModelById(docId);

    // The document is held only while the node id and text descriptors are read. Spell checking
    // runs after it is released, and generateWordPositions acquires it again to map offsets to
    // positions.
    SpellCheckerService spellCheckerService = null;
    String docNodeId;
    List<TextChunkDescriptor> descriptors;
    try {
      AuthorDocumentModel authorDocModel = docModel.getAuthorDocumentModel();
      spellCheckerService = new SpellCheckerService(authorDocModel);

      docNodeId = spellCheckerService.getDocumentNodeId();

      descriptors = spellCheckerService.getTextDescriptorsForDocument();
    } finally {
      // Each getDocumentModelById is paired with releaseDocument in finally, so the document is
      // released even when reading fails.
      modelCache.releaseDocument(docId);
    }

    List<SpellCheckingProblemInfo> spellcheckingErrors = spellCheckerService
        .performSpellCheckSafe(descriptors);
    // The result has a single key: the document node id.
    return ImmutableMap.of(docNodeId,
        generateWordPositions(docId, spellcheckingErrors));
  }

  /**
   * Create a spelling problem info with position information from spell
   * check info.
   * 
   * @param authorDocModel Model of the document.
   * @param problem Spell problem information.
   * @return An object with the node and start/end position.
   */
  private SpellCheckingProblemInfoWithPosition createWordInfoFromSpellCheckingProblem(AuthorDocumentModel authorDocModel, 
       SpellCheckingProblemInfo problem) {
    // Only problems in visible parts of the document are considered.
    AuthorEditorAccess editorAccess = authorDocModel.getAuthorAccess().getEditorAccess();
    // Problems touching hidden content yield null, and generateWordPositions filters these out.
    if(!isProblemInVisibleRange(problem, editorAccess)){
      return null;
    }

    // Both ends are mapped with the same indexer and flags, so start and end use one coordinate
    // scheme.
    Optional<CaretPosition> endPosition = CaretPosition.createCaretPosition(
        problem.getEndOffset(), authorDocModel.getAuthorAccess(),
        authorDocModel.getNodeIndexer(), true, false);
    Optional<CaretPosition> startPosition = CaretPosition.createCaretPosition(
        problem.getStartOffset(), authorDocModel.getAuthorAccess(),
        authorDocModel.getNodeIndexer(), true, false);

    // A null result is returned, and the problem dropped, if either end fails to resolve or both
    // ends resolve to the same position.
    if (startPosition.isPresent() && endPosition.isPresent()
        && !endPosition.equals(startPosition)) {
      return new SpellCheckingProblemInfoWithPosition(problem, startPosition.get(),
          endPosition.get());
    }
    return null;
  }

  /**
   * 
   * @param problem Spelling problem info.
   * @param editorAccess Editor access.
   * @return true if both start and end offset of the problem are in a visible
   *         part of the document.
   */
  private boolean isProblemInVisibleRange(SpellCheckingProblemInfo problem, AuthorEditorAccess editorAccess) {
    boolean problemInVisibleRange = true;
    try {
      // If either end lies in invisible bounds, the whole problem is hidden.
      if (editorAccess.isOffsetInInvisibleBounds(problem.getStartOffset()) ||
          editorAccess.isOffsetInInvisibleBounds(problem.getEndOffset())) {
        problemInVisibleRange = false;
      }
    } catch (BadLocationException e) {
      // Assume the problem is corrupted.
      problemInVisibleRange = false;
    }
    return problemInVisibleRange;
  }

  /**
   * Spell checks a list of nodes.
   *
   * @param docId Document ID or document URL.
   * @param nodeIds Ids of the nodes that must be spell checked.
   * @return an object with the node content and its start and end offset in the
   *         text chunk.
   */
  @POST
  @Path("/{docId}")
  @Produces("application/json")
  @Consumes("application/json")
  @NoCache
  @GZIP
  public Map<String, List<RESTSpellChecker.SpellCheckingProblemInfoWithPosition>> partialSpellCheck(
      @PathParam("docId") String docId, List<Long> nodeIds) {
    // Collectors.toMap throws IllegalStateException on duplicate keys, so a repeated node id fails
    // the whole request. Each node loads and releases the document on its own.
    return nodeIds.stream()
        .collect(Collectors.toMap(String::valueOf, nodeId -> {
          return generateInfoForSpellingErrorsInNode(docId, nodeId);
        }));
  }

  /**
   * Checks and generate spell check errors information for a node.
   * 
   * @param docId Document ID or document URL.
   * @param nodeId Node id.
   * @return A list with spelling problems detected in the node.
   */
  private List<RESTSpellChecker.SpellCheckingProblemInfoWithPosition> generateInfoForSpellingErrorsInNode(String docId,
      long nodeId) {
    
    // Load the document.
    ServletDocumentModel docModel = modelCache.getDocumentModelById(docId);

    SpellCheckerService spellCheckerService;
    List<TextChunkDescriptor> descriptors;
    try {
      AuthorDocumentModel authorDocModel = docModel.getAuthorDocumentModel();
      spellCheckerService = new SpellCheckerService(authorDocModel);
      // Only the text chunks of the given node are checked.
      descriptors = spellCheckerService.getTextDescriptorsForNode(nodeId);
    } finally {
      modelCache.releaseDocument(docId);
    }

    List<SpellCheckingProblemInfo> spellcheckingErrors = spellCheckerService
        .performSpellCheckSafe(descriptors);

    return generateWordPositions(docId, spellcheckingErrors);
  }

  /**
   * Generate spell check errors information from the obtained spell check
   * problems by adding position information.
   * 
   * @param docId Document ID.
   * @param spellcheckingErrors List of spelling problems.
   * @return A list of spelling problems with position information.
   */
  private List<RESTSpellChecker.SpellCheckingProblemInfoWithPosition> generateWordPositions(String docId,
                                                                                            List<SpellCheckingProblemInfo> spellcheckingErrors) {
    // The document is acquired again because the callers released it before spell checking.
    // Positions reflect the document as it is at this point.
    ServletDocumentModel docModel = modelCache.getDocumentModelById(docId);
    try {
      AuthorDocumentModel authorDocModel = docModel.getAuthorDocumentModel();
      // The problems keep their order; those that yield null are removed.
      return spellcheckingErrors
          .stream()
          .map( item -> createWordInfoFromSpellCheckingProblem(authorDocModel, item))
          .filter(Objects::nonNull)
          .collect(Collectors.toList());
    } finally {
      modelCache.releaseDocument(docId);
    }
  }

  /**
   * Return the spell-check suggestions for a selected word.
   * 
   * @param docId Document id.
   * @param nodeId A node id inside the selected word or at the start or end of it.
   * @param distance Distance from the node, starting at offset 0 or n (after the last position in the node),
   *                 based on the sentinel type. 
   * @param sentinelType The sentinel type: 0 - begin, n - start_and_end and n + 1 - end.
   *                     
   * @see AuthorPositionsBracketsConstants#CARET_TYPE_BEGIN
   * @see AuthorPositionsBracketsConstants#CARET_TYPE_START_AND_END
   * @see AuthorPositionsBracketsConstants#CARET_TYPE_END
   *                     
   * @see AuthorNodeUtil#UNKNOWN_CARET_SENTINEL
   * @return The suggestions.
   */
  @POST
  @Path("/suggestions")
  @Produces("application/json")
  @NoCache
  @GZIP
  public SpellSuggestionsRelativeInfo getSuggestions( 
      @FormParam("docId") String docId,
      @FormParam("nodeId") long nodeId,
      @FormParam("distance") int distance,
      @FormParam("sentinelType") int sentinelType) {
    // Load document
    ServletDocumentModel docModel = modelCache.getDocumentModelById(docId);
    try {
      AuthorDocumentModel authorDocModel = docModel.getAuthorDocumentModel();
      
      AuthorIdIndex<AuthorNode> index = authorDocModel.getNodeIndexer();
      // The constructor takes the sentinel type before the distance, unlike the order of the form
      // parameters.
      CaretPosition caretPosition = new CaretPosition(nodeId, sentinelType, distance);
      
      int caretPositionOffset = caretPosition.getOffset(index);
      
      WebappSpellchecker spellchecker = authorDocModel.getSpellchecker();
      // The absolute offset is used for the lookup. create then turns the result back into
      // positions relative to nodes.
      SpellSuggestionsInfo suggestionsInfo = spellchecker.getSuggestionsForWordAtPosition(caretPositionOffset);
      
      // An empty result from create is returned as null.
      return SpellSuggestionsRelativeInfo.create(
          authorDocModel.getAuthorAccess(), 
          authorDocModel.getNodeIndexer(),
          suggestionsInfo).orElse(null);
      
    } catch (BadLocationException | IOException e) {
      // Errors are only logged, and the client receives null.
      log.error("Error while getting suggestions", e);
    } finally {
      modelCache.releaseDocument(docId);
    }
    
    return null;
  }
  
  /**
   * Replaces the given oldWord with a suggestion.
   * 
   * @param replacement Details of substitution.
   * 
   * @return Content changes caused by replacement.
   */
  @POST
  @Path("/suggestions/replace")
  @Consumes("application/json")
  @Produces("application/json")
  @NoCache
  @GZIP
  public DocumentUpdate suggestionReplace(SpellingReplacement replacement) {
    // Load document
    ServletDocumentModel docModel = modelCache.getDocumentModelById(
        replacement.getDocId());
    
    try {
      AuthorDocumentModel authorDocModel = docModel.getAuthorDocumentModel();
      // The model is prepared with the client's caret before any offset is computed.
      docModel.prepare(replacement.getCaretPosition());
      
      // This is -1 when the word cannot be found around the caret.
      int startOffset = getOldWordStartPosition(
        replacement.getOldWord(), 
        replacement.getStartPosition(),
        authorDocModel);
      
      // The end offset is inclusive. Example: a 3-character word starting at 10 gives 10 to 12.
      int endOffset = startOffset + replacement.getOldWord().length() - 1;
      
      // The old word may not match the word to be replaced, so check it again
      Segment chars = new Segment();
      
      // Get the characters from the document for the required interval
      authorDocModel.getAuthorDocumentController().getChars(startOffset, replacement.getOldWord().length(), chars);
      
      WebappSpellchecker spellchecker = authorDocModel.getSpellchecker();
      
      // If the old word matches the one from the document, perform the replacement.
      if (replacement.getOldWord().equals(chars.toString())) {
        spellchecker.replaceWithSuggestion(startOffset, endOffset, replacement.getNewWord());
        // Move the caret to the end position of the word that replaced the initial word.
        authorDocModel.getSelectionModel().moveTo(startOffset + replacement.getNewWord().length());
        
        return docModel.getUpdate();
      } else {
        // Nothing is replaced. The update still carries the pending changes, plus a warning.
        DocumentUpdate update = docModel.getUpdate();
        // Warning severity.
        update.addMessage(new WebappMessage(
          1, 
          null, 
          "Document changed since replace operation started.", 
          true));
        
        return update;
      }
    } catch (BadLocationException | IOException e) {
      log.error("Error while replacing with suggestions", e);
      // Failures are reported inside the update rather than as an HTTP error.
      DocumentUpdate update = docModel.getUpdate();
      // Error severity.
      update.addMessage(new WebappMessage(
          2, 
          null, 
          e.getMessage(), 
          true));
      
      return update;
    } finally {
      // The document is released with the same id used to load it, on every path.
      modelCache.releaseDocument(replacement.getDocId());
    }
  }

  /**
   * Returns the start offset of the oldWord.
   * 
   * @param oldWord Old word that should be replaced. 
   * 
   * @return start offset of the oldWord.
   */
  private int getOldWordStartPosition(
      String oldWord, 
      CaretPosition startPosition, 
      AuthorDocumentModel authorDocModel) 
          throws BadLocationException {
    
    AuthorIdIndex<AuthorNode> nodeIndexer = authorDocModel.getNodeIndexer();
    
    int startOffset;
    // A resolvable start position wins. A null position, or one whose lookup throws
    // IllegalArgumentException, falls back to searching back from the caret.
    if (startPosition != null) {
      try {
        startOffset = startPosition.getOffset(nodeIndexer);
      } catch(IllegalArgumentException e) {
        startOffset = getWordStartOffset(oldWord, authorDocModel);
      }
    } else {
      // Try to get word start position starting form caret position.
      startOffset = getWordStartOffset(oldWord, authorDocModel);
    }

    return startOffset;
  }

  /**
   * 
   * @param word Word to be found.
   * @param authorDocModel Author document model.
   * @return Word start offset.
   * @throws BadLocationException
   */
  private int getWordStartOffset(String word, AuthorDocumentModel authorDocModel) throws BadLocationException {
    // This stays -1 when no window matches the word.
    int startOffset = -1;
    int caretOffset = authorDocModel.getAuthorAccess().getEditorAccess().getCaretOffset();
    
    // Windows of wordLength characters are tried, starting at the caret (or at the last window
    // that fits in the document) and stepping back one character at a time, down to the word that
    // ends at the caret. Example: caret 20 and a 4-character word try starts 20, 19, 18, 17, 16.
    int wordLength = word.length();
    AuthorDocumentController controller = authorDocModel.getAuthorDocumentController();
    // Move backwards from current caret position in order to find the beginning of the word.
    int lastStart = controller.getAuthorDocumentNode().getLength() - wordLength;
    for (int i = Math.min(caretOffset, lastStart); i >= caretOffset - wordLength; i--) {
      Segment chars = new Segment();
      controller.getChars(i, wordLength, chars);
      
      if (word.equals(chars.toString())) {
        startOffset = i;
        break;
      }
    }
    return startOffset;
  }
}
