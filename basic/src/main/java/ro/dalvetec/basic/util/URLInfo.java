package ro.dalvetec.basic.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility class used for managing specific informations from a URL.
 * 
 *
 */
public class URLInfo {

  /**
   * The prefix used for custom query parameters.
   */
  private static final String DEFAULT_PARAM_PREFIX = "oxy";

  /**
   * The "simplified" URL. Without any query and reference parts.
   */
  private String simplifiedURL;
  
  /**
   * Custom query parameters list.
   */
  private List<String[]> customQueryParamsList;

  /**
   * The prefix used for custom query parameters. By default "oxy".
   */
  private String customParamPrefix;
  
  /**
   * Reference part from an URL: "chapter1" from
   * <code>http://www.host.example/xxx/index.html#chapter1</code>.
   */
  private String reference;
  
  /**
   * The unknown query parts from an URL.
   */
  private String unknownQueryPart;
  
  /**
   * Constructor.
   * 
   * @param url The URL with query and reference parts. 
   * @throws MalformedURLException Failed to parse URL.
   */
  public URLInfo(URL url) throws MalformedURLException {
    // Custom parameters then use the "oxy" prefix.
    this(url, DEFAULT_PARAM_PREFIX);
  }

  /**
   * Constructor.
   * 
   * @param url The URL with query and reference parts. 
   * @param customParamPrefix The prefix used for custom query parameters.
   * @throws MalformedURLException Failed to parse URL.
   */
  public URLInfo(URL url, String customParamPrefix) throws MalformedURLException {
    this.customParamPrefix = customParamPrefix;
    this.reference = url.getRef();
    String query = url.getQuery();
    String remainingQuery = null;
    StringBuilder remainingQueryBuilder = new StringBuilder();
    List<String[]> queryValues = new ArrayList<String[]>();
    if(query != null) {
      // This test matches the prefix anywhere in the query, even inside a value. Tokens that do
      // not start with it are kept unchanged, so the result is the same either way.
      if(query.contains(customParamPrefix)) {
        // Use StringTokenizer to obtain each query part
        StringTokenizer stringTokenizer = new StringTokenizer(query, "&", false);
        // StringTokenizer skips empty tokens, so "a&&b" ends up as "a&b" in the unknown part.
        while(stringTokenizer.hasMoreTokens()) {
          String nextToken = stringTokenizer.nextToken();
          // With prefix "oxy", the token "oxyA=1" gives name "A" and value "1". The prefix is
          // stripped from the stored name.
          if(nextToken.startsWith(customParamPrefix)) {
            int indexOfEquals = nextToken.indexOf("=");
            // A prefixed token without '=' is dropped. It is kept neither as a custom parameter
            // nor in the unknown part.
            if(indexOfEquals != -1) {
              String paramName = nextToken.substring(customParamPrefix.length(), indexOfEquals);
              // Only the first '=' splits the token: "oxyk=a=b" gives name "k" and value "a=b".
              String paramValue = nextToken.substring(indexOfEquals + 1, nextToken.length());
              queryValues.add(new String[] {
                  URLUtil.uncorrect(paramName),
                  URLUtil.uncorrect(paramValue)
              });
            }
          } else {
            // Unknown query attribute
            if(remainingQueryBuilder.length() > 0) {
              // Add separator
              remainingQueryBuilder.append("&");
            }
            remainingQueryBuilder.append(nextToken);
          }
        }
      } else {
        // No custom query params, keep the whole query
        remainingQueryBuilder.append(query);
      }
    }
    
    if(remainingQueryBuilder.length() > 0) {
      remainingQuery = remainingQueryBuilder.toString();
    }
    
    this.simplifiedURL = removeURLQueryAndReference(url.toString());
    // Null, not an empty list, means there are no custom parameters. The readers test for null,
    // and addCustomQueryParam creates the list on first use.
    this.customQueryParamsList = queryValues.isEmpty() ? null : queryValues;
    this.unknownQueryPart = remainingQuery;
  }
  
  /**
   * Remove the query and the reference part from an url.
   * 
   * @param url The url to remove query from.
   * @return The simplified URL (with no query and reference).
   * @throws MalformedURLException Failed to parse URL.
   */
  private static String removeURLQueryAndReference(String url) throws MalformedURLException {
    
    String toRet = url;
    // Simplify URL
    int idx1 = toRet.indexOf("#");
    int idx2 = toRet.indexOf("?");
    
    // The URL is cut at whichever of '#' and '?' comes first: "a?b#c" gives "a". When only one
    // occurs, max picks it because the other is -1.
    int idx = -1;
    if(idx1 != -1 && idx2 != -1) {
      idx = Math.min(idx1, idx2);
    } else {
      idx = Math.max(idx1, idx2);
    }
    
    if(idx >= 0) {
      toRet = toRet.substring(0, idx);
    }
    
    return toRet;
  }
  
  /**
   * Returns the URL with query part and/or URL part included 
   * if it is indicated to do so.
   * 
   * @param addReferencePart <code>true</code> if the reference
   * part should be included, <code>false</code> otherwise.
   * @param addCustomQueryPart <code>true</code> if the query
   * part should be included, <code>false</code> otherwise.
   * @param addUnknownQueryPart <code>true</code> if the unknown query
   * part should be added.
   * 
   * @return The the URL with query part and/or URL part included 
   * if it is indicated to do so.
   * 
   * @throws MalformedURLException Failed to parse URL.
   */
  public URL getURL(boolean addReferencePart, boolean addCustomQueryPart, boolean addUnknownQueryPart) throws MalformedURLException {
    StringBuilder toRetStr = new StringBuilder(simplifiedURL);

    // Append query part if needed.
    boolean addDelimiter = true;
    // The unknown part always comes first and the custom parameters follow it. So
    // "?x=1&oxyA=2&y=3" is rebuilt as "?x=1&y=3&oxyA=2".
    if (addUnknownQueryPart && unknownQueryPart != null) {
      toRetStr.append("?").append(unknownQueryPart);
      addDelimiter = false;
    }
    
    if(addCustomQueryPart && customQueryParamsList != null) {
      if(addDelimiter) {
        toRetStr.append("?");
      } else {
        toRetStr.append("&");
      }
      for (int i = 0; i < customQueryParamsList.size(); i++) {
        String[] kv = customQueryParamsList.get(i);
        String key = kv[0];
        
        // Names and values were stored unescaped, so they are escaped again here. The prefix is
        // written as is.
        toRetStr.append(customParamPrefix)
          .append(URLUtil.correct(key, false)).append("=")
          .append(URLUtil.correct(kv[1], false));
        if(i < customQueryParamsList.size() - 1) {
          toRetStr.append("&");
        }
      }
    }
    
    // The reference is appended as getRef returned it, without escaping.
    if(addReferencePart && reference != null) {
      toRetStr.append("#").append(reference);
    }

    return new URL(toRetStr.toString());
  }
  
  /**
   * Get the query parameters as a <code>LinkedHashMap</code>.
   * 
   * @return A <code>LinkedHashMap</code> object corresponding 
   * to the query parameters.
   */
  public LinkedHashMap<String, String> getCustomQueryParameters() {
    LinkedHashMap<String, String> paramsMap = null;
    if(customQueryParamsList != null) {
      // Return a map with the parameters
      paramsMap = new LinkedHashMap<String, String>();
      for (int i = 0; i < customQueryParamsList.size(); i++) {
        String[] kv = customQueryParamsList.get(i);
        // For a duplicate name the last value wins, at the position of its first occurrence. With
        // no parameters the method returns null instead of an empty map.
        paramsMap.put(kv[0], kv[1]);
      }
    }
    
    return paramsMap;
  }
  
  /** 
   * Get the custom query parameters as list.
   * 
   * @return A list with the query parameters.
   */
  public List<String[]> getCustomQueryParametersList() {
    // This is the field itself, not a copy, and it is null when there are no parameters.
    return customQueryParamsList;
  }
  
  /**
   * Add a custom query parameter.
   * 
   * @param name Parameter name.
   * @param value Parameter value.
   */
  public void addCustomQueryParam(String name, String value) {
    if(customQueryParamsList == null) {
      customQueryParamsList = new ArrayList<String[]>();
    }
    // Values added here are treated as unescaped, because getURL escapes them.
    customQueryParamsList.add(new String[]{name, value});
  }

  /**
   * Get the reference.
   * 
   * @return The reference.
   */
  public String getReference() {
    return reference;
  }

}
