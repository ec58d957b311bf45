/*
 * Gives the C token marker a JavaScript keyword map that is built lazily and shared, with each
 * word tagged by one of three byte ids.
 */
package com.dallator.edf.sourceview;

/*
* JavaScriptTokenMarker.java - ECMA/JavaScript token marker
*/

class JavaScriptTokenMarker extends CTokenMarker {

  /**
   * Stays null until the first getKeywords call, then every marker instance reuses it.
   */
  private static KeywordMap keywordMap;

  public JavaScriptTokenMarker() {
    super(false, getKeywords());
  }

  public static KeywordMap getKeywords() {
    // The map is filled only once, so later calls return the same map, and any word added here
    // reaches every marker.
    if (keywordMap == null) {
      keywordMap = new KeywordMap(false);
      keywordMap.add("function", (byte) 8);
      keywordMap.add("var", (byte) 8);
      keywordMap.add("else", (byte) 6);
      keywordMap.add("for", (byte) 6);
      keywordMap.add("if", (byte) 6);
      keywordMap.add("in", (byte) 6);
      keywordMap.add("new", (byte) 6);
      keywordMap.add("return", (byte) 6);
      keywordMap.add("while", (byte) 6);
      keywordMap.add("with", (byte) 6);
      keywordMap.add("break", (byte) 6);
      keywordMap.add("case", (byte) 6);
      keywordMap.add("continue", (byte) 6);
      keywordMap.add("default", (byte) 6);
      keywordMap.add("false", (byte) 5);
      keywordMap.add("this", (byte) 5);
      keywordMap.add("true", (byte) 5);
    }
    return keywordMap;
  }
}
