package ro.dalvetec.ecss.extensions.api.webapp;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.Segment;

import morfologik.speller.Speller;
import morfologik.stemming.Dictionary;
import ro.dalvetec.ecss.extensions.api.AuthorAccess;
import ro.dalvetec.ecss.extensions.api.SpellCheckingProblemInfo;
import ro.dalvetec.ecss.extensions.api.SpellSuggestionsInfo;
import ro.dalvetec.exml.workspace.api.util.TextChunkDescriptor;

/**
 * Stand-in for the editor engine's spell checker of one open document (the engine is not part of
 * this code). Words (letters, with apostrophes inside) are checked against the US English
 * dictionary of the Morfologik speller; the suggestions are the dictionary's words one edit away,
 * the most frequent first.
 */
public class WebappSpellchecker implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The language of the dictionary.
   */
  private static final String LANGUAGE = "en_US";

  /**
   * The dictionary, beside its <code>.info</code> file.
   */
  private static final String DICTIONARY = "/org/languagetool/resource/en/hunspell/en_US.dict";

  /**
   * The most suggestions given for a word.
   */
  private static final int MAX_SUGGESTIONS = 10;

  private static final Pattern WORD = Pattern.compile("\\p{L}+(?:['\u2019]\\p{L}+)*");

  /**
   * The dictionary, loaded on first use.
   */
  private static Dictionary dictionary;

  private final AuthorAccess access;

  /**
   * Constructor.
   *
   * @param access The document.
   */
  WebappSpellchecker(AuthorAccess access) {
    this.access = access;
  }

  /**
   * Spell checks text. The document is not read.
   *
   * @param chunks The text.
   * @return The misspelled words, in the order of the text.
   * @throws IOException When the dictionary cannot be loaded.
   */
  public List<SpellCheckingProblemInfo> check(List<TextChunkDescriptor> chunks) throws IOException {
    Speller speller = new Speller(dictionary());
    List<SpellCheckingProblemInfo> problems = new ArrayList<>();
    for (TextChunkDescriptor chunk : chunks) {
      Matcher word = WORD.matcher(chunk.getText());
      while (word.find()) {
        if (speller.isMisspelled(word.group())) {
          problems.add(new SpellCheckingProblemInfo(chunk.getStartOffset() + word.start(),
              chunk.getStartOffset() + word.end(), word.group(), LANGUAGE, SpellCheckingProblemInfo.SURE_ERROR,
              suggestions(speller, word.group())));
        }
      }
    }
    return problems;
  }

  /**
   * @param offset A position in a word or right after it.
   * @return The word and the words that could replace it (none when it is spelled right); an empty
   * word at the position when there is no word there.
   * @throws BadLocationException When the position is outside the document.
   * @throws IOException When the dictionary cannot be loaded.
   */
  public SpellSuggestionsInfo getSuggestionsForWordAtPosition(int offset) throws BadLocationException, IOException {
    int length = access.getDocumentController().getAuthorDocumentNode().getLength();
    if (offset < 0 || offset >= length) {
      throw new BadLocationException("Offset outside the document", offset);
    }
    Segment chars = new Segment();
    access.getDocumentController().getChars(0, length, chars);
    Matcher word = WORD.matcher(chars);
    while (word.find() && word.start() <= offset) {
      if (offset <= word.end()) {
        Speller speller = new Speller(dictionary());
        List<String> suggestions = speller.isMisspelled(word.group()) ? suggestions(speller, word.group()) : List.of();
        return new SpellSuggestionsInfo(word.start(), word.group(), suggestions.toArray(new String[0]));
      }
    }
    return new SpellSuggestionsInfo(offset, "", new String[0]);
  }

  /**
   * Replaces a word and marks the editor modified.
   *
   * @param startOffset The position of the first character of the word.
   * @param endOffset The position of its last character.
   * @param newWord The word that replaces it.
   * @throws BadLocationException When the characters are not all in one text of an element.
   */
  public void replaceWithSuggestion(int startOffset, int endOffset, String newWord) throws BadLocationException {
    access.getDocumentController().getAuthorDocumentNode().replaceText(startOffset, endOffset + 1, newWord);
    access.getEditorAccess().setModified(true);
  }

  private static List<String> suggestions(Speller speller, String word) {
    List<String> suggestions = speller.findReplacements(word);
    return new ArrayList<>(suggestions.subList(0, Math.min(MAX_SUGGESTIONS, suggestions.size())));
  }

  private static synchronized Dictionary dictionary() throws IOException {
    if (dictionary == null) {
      URL url = WebappSpellchecker.class.getResource(DICTIONARY);
      if (url == null) {
        throw new IOException("Dictionary not found: " + DICTIONARY);
      }
      dictionary = Dictionary.read(url);
    }
    return dictionary;
  }
}
