package ro.dalvetec.servlet.operation.colorhighlight;

import java.util.LinkedHashMap;

import ro.dalvetec.ecss.extensions.api.highlights.AuthorPersistentHighlight;
import ro.dalvetec.ecss.extensions.api.highlights.AuthorPersistentHighlighter;

/**
 * Manage color highlights.
 */
public class ColorHighlightsManager {
  
  /**
   * Value for highlight type property.
   */
  private static final String TYPE_PROPERTY_VALUE = "oxy_content_highlight";
  

  /**
   * Color highlight property.
   */
  public static final String COLOR_PROPERTY_NAME = "color";
  
  /**
   * Type property name.
   */
  private static final String TYPE_PROPERTY_NAME = "type";
  
  /**
   * Persistent highlighter we used.
   */
  private AuthorPersistentHighlighter customPersistentHighlighter;
  
  /**
   * Constructor.
   * 
   * @param customPersistentHighlighter   Persistent highlighter we used.
   */
  public ColorHighlightsManager(AuthorPersistentHighlighter customPersistentHighlighter) {
    this.customPersistentHighlighter = customPersistentHighlighter;
  }
  
  /**
   * Add the color highlight over the given text offsets.
   * Remove previous highlights colored differently as we are not supporting crossing highlights colored differently.
   * 
   * @param start Start offset.
   * @param end End offset.
   * @param colorRepresentation Color representation.
   * 
   * @throws HighlightCanootBeAddedException When the highlight could not be added.
   */
  public void addColorHighlight(int start, int end, String colorRepresentation) throws HighlightCanootBeAddedException {
    // Without a highlighter this call does nothing and throws nothing.
    if (customPersistentHighlighter != null) {
      boolean shouldAddHighlight = true;
      
      // The query reaches one offset past each end so that highlights just touching the range are
      // also found and can be merged. For 10..14 the query is 9..15.
      AuthorPersistentHighlight[] highlights = 
          customPersistentHighlighter.getHighlights(start - 1, end + 1);
      if (highlights != null) {
        for (int i = 0; i < highlights.length; i++) {
          AuthorPersistentHighlight authorPersistentHighlight = highlights[i];
          // These cloned properties are reused for any re-added pieces, so the pieces keep the
          // original type and color.
          LinkedHashMap<String, String> highlightProperties = authorPersistentHighlight.getClonedProperties();
          if (highlightProperties != null) {
            String typePropValue = highlightProperties.get(TYPE_PROPERTY_NAME);
            // Only highlights tagged with this type are touched; other persistent highlights in
            // the range are left as they are.
            if (typePropValue != null
                && typePropValue.equals(TYPE_PROPERTY_VALUE)) {
              // This is a color highlight.
              
              // We have some color highlights that overlap the selection or they are placed just before / after.
              String color = highlightProperties.get(COLOR_PROPERTY_NAME);
              if (color.equals(colorRepresentation)) {
                if (authorPersistentHighlight.getStartOffset() <= start && authorPersistentHighlight.getEndOffset() >= end) {
                  // We don't need to create another highlight because this existing one already covers everything 
                  // with the same highlight color, so it stays as it is.
                  shouldAddHighlight = false;
                } else {
                  // Should remove only this: it is merged into the new one.
                  customPersistentHighlighter.removeHighlight(authorPersistentHighlight);
                  // We need to create another new color highlight because it expands beyond the selected 
                  // content. But this new highlight need to incorporate also the remaining highlight adjusted over selected text.
                  start = Math.min(start, authorPersistentHighlight.getStartOffset());
                  end = Math.max(end, authorPersistentHighlight.getEndOffset());
                }
              } else {
                // Remove this because I'm adding a new one with a different color.
                customPersistentHighlighter.removeHighlight(authorPersistentHighlight);
                // Pieces outside the new range keep their old color. Existing 5..20 with new
                // 10..14 leaves 5..9 and 15..20. An existing highlight lying wholly inside the new
                // range is only removed.
                if (authorPersistentHighlight.getStartOffset() <= start 
                    || authorPersistentHighlight.getEndOffset() >= end) {
                  // Create from split to accommodate the new one.
                  if (authorPersistentHighlight.getStartOffset() < start ) {
                    addHighlight(authorPersistentHighlight.getStartOffset(), start - 1, highlightProperties);
                  }
                  if (authorPersistentHighlight.getEndOffset() > end) {
                    addHighlight(end + 1, authorPersistentHighlight.getEndOffset(), highlightProperties);
                  }
                }
              }
            }
          }
        }
      }
      
      // A null color turns the call into a removal of the color highlights in the range.
      if (shouldAddHighlight && colorRepresentation != null) {
        LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
        properties.put(TYPE_PROPERTY_NAME, TYPE_PROPERTY_VALUE);
        properties.put(COLOR_PROPERTY_NAME, colorRepresentation);
        
        addHighlight(start, end, properties);
      }
    }
  }

  /**
   * Add a persistent highlight.
   * 
   * @param start Start offset.
   * @param end End offset.
   * @param properties Properties associated with the highlight.
   * 
   * @throws HighlightCanootBeAddedException When the highlight could not be added.
   */
  private void addHighlight(int start, int end, LinkedHashMap<String, String> properties) throws HighlightCanootBeAddedException {
    // The highlighter signals a rejected range by returning null. Any removals already done in the
    // loop stay applied.
    AuthorPersistentHighlight addedHighlight = customPersistentHighlighter.addHighlight(start, end, properties);
    checkHighlightWasAdded(addedHighlight);
  }

  /**
   * Check if the highlighter accepted to add the highlight.
   * 
   * @param addedHighlight Resulted highlight.
   * 
   * @throws HighlightCanootBeAddedException When the highlight was not added.
   */
  private void checkHighlightWasAdded(AuthorPersistentHighlight addedHighlight)
      throws HighlightCanootBeAddedException {
    if (addedHighlight == null) {
      throw new HighlightCanootBeAddedException();
    }
  }

}
