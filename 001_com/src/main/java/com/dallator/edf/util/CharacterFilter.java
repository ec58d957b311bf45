package com.dallator.edf.util;

/**
 * This filter filters and optionally replaces characters in a text according
 * to the specified configuration settings. 
 */
public class CharacterFilter {

  /**
   * The configuration holder object.
   */
  private CharacterFilterConfig config;

  /**
   * Indicates whether the configuration holder is valid "=> means that it 
   * contains valid data", <code>true</code>, otherwise <code>false</code>.
   */
  private boolean configValid = false;

  /**
   * Constructor.
   */
  public CharacterFilter() {
    this(null);
  }

  /**
   * Constructor taking a config as argument.
   * @param pConfig the configuration object.
   */
  public CharacterFilter(CharacterFilterConfig pConfig) {
    setConfig(pConfig);
  }

  /**
   * Runs the filter on the specified text according to the current 
   * configuration and returns it.
   * @param text the text to be filtered.
   * @return the filtered text.
   * @throws IllegalStateException when the filter is not configured properly.
   */
  public String filter(String text) throws IllegalStateException {
    if (config == null) {
      throw new IllegalStateException(CharacterFilterConfig.class + " is null.");
    }

    if (!configValid) {
      throw new IllegalStateException(CharacterFilterConfig.class + " is invalid.");
    }
    String result = text;
    if (text != null) {
      char[] removeChars = config.getRemoveCharacters();
      char[][] replaceChars = config.getReplaceCharacters();
      result = applyFilter(text, removeChars, replaceChars);
    }
    return result;
  }

  /**
   * Applies the specified filter configurations to the specified text and
   * returns it.
   * @param text The text to be filtered.
   * @param remove Specifies the characters to be removed from the text.
   * @param replace Specifies the character tuples (the first array contains 
   * the characters to be replaced, the n-th character of it has to be replaced
   * by the n-th character of the second array). 
   * @return The filtered text.
   */
  private String applyFilter(String text, char[] remove,
      char[][] replace) {

    char textChar;
    boolean copyText = false;
    // Each character is removed, replaced, or kept as is. Removal is checked first, so a character
    // in both arrays is removed.
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      textChar = text.charAt(i);
      if (remove != null) {
        for (int j = 0; j < remove.length; j++) {
          if (copyText) {
            break;
          }
          if (textChar == remove[j]) {
            // Here copyText marks the character as handled so the rest of the loop skips it; it is
            // reset before the next character.
            copyText = true;
            break;
          }
        }
      }

      if (copyText) {
        copyText = false;
        continue;
      }
            
      // a replacement array with a missing half is ignored, as in validation
      if (replace != null && replace[0] != null && replace[1] != null) {
        for (int j = 0; j < replace[0].length; j++) {
          if (copyText) {
            break;
          }
          if (textChar == replace[0][j]) {
          	// Replacement goes by index: the first match in replace[0] at index j is replaced by
          	// replace[1][j]. For example, with replace[0] of a and b and replace[1] of x and y,
          	// text "ab" becomes "xy".
          	buff.append(replace[1][j]);
            copyText = true;
            break;
          }
        }
      }
      
      if (!copyText) {
        buff.append(textChar);
      }
      copyText = false;
    }
    return buff.toString();
  }
  
  /**
   * Validates the specified configuration.
   * @param config The configuration to be validated. If this configuration is
   * valid, then <code>configValid</code> is set to <code>true</code>, otherwise
   * to <code>false</code>.
   * @throws IllegalArgumentException when the replace characters 
   * cannot be interpreted logically.
   * @throws NullPointerException when no data is set within the holder.
   */
  private void validateConfig(CharacterFilterConfig config)
  throws IllegalArgumentException, NullPointerException {
    // Reset first, so a config that throws is left marked invalid and filter refuses to run.
    this.configValid = false;
    if (config != null) {
      char[][] replace = config.getReplaceCharacters();
      char[] remove = config.getRemoveCharacters();

      if (replace != null) {
        if (replace.length != 2) {
          throw new IllegalArgumentException("The replacement char array " +
              "array does not have the specified length of 2.");
        }

        if ((replace[0] == null) || (replace[1] == null)) {
          // A pair with a missing half counts as no replacement, so it cannot alone make the
          // config valid.
          replace = null;
        }

        if (replace != null) {
          if (replace[0].length != replace[1].length) {
            throw new IllegalArgumentException("The replacement char array " +
                "arrays do not have the same length: " + replace[0].length +
                " != " + replace[1].length);
          }
        }
      }
      // Needs at least a remove array or a full replacement pair; empty arrays pass this test.
      if ((replace == null) && (remove == null)) {
        throw new NullPointerException(CharacterFilterConfig.class +
            " does not contain any data.");
      }
      this.configValid = true;
    }
  }

  /**
   * Returns the current filter configuration.
   * @return the configuration for the filter.
   */
  public CharacterFilterConfig getConfig() {
    return config;
  }

  /**
   * Sets a new filter configuration. 
   * @param config The new configuration.
   * @throws IllegalArgumentException when the char arrays containing the chars
   * to be replaced have different lengths which does not make sense -> programme
   * abort.
   * @throws NullPointerException when no data is set at all -> programme abort.
   * If only one of the two replacement arrays is set, the replacement is
   * ignored.
   */
  public void setConfig(CharacterFilterConfig config)
      throws IllegalArgumentException, NullPointerException {
    // Stored before validation, so after an exception getConfig returns the rejected config while
    // filter throws because configValid is false.
    this.config = config;
    validateConfig(config);
  }

  /**
   * Indicates whether the current configuration is valid.
   * @return <code>true</code> when the current configuration is valid, 
   * <code>false</code> otherwise.
   */
  public boolean isConfigIsValid() {
    return configValid;
  }

  /**
   * Inner interface used to hold the filter configuration to be used.
   */
  public static interface CharacterFilterConfig {

    /**
     * Characters to be removed.
     * @return an array containing the characters to be removed.
     */
    char[] getRemoveCharacters();

    /**
     * Replacement characters. The first array contains the characters
     * to be replaced, at the n-th position of the second char array the
     * character to be put instead of the n-th position character in the
     * first char array.
     * @return array containing the replacement characters or <code>null</code>.
     */
    char[][] getReplaceCharacters();

  }

}
