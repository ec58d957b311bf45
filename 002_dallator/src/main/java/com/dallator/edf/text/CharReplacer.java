package com.dallator.edf.text;

/**
 * This class escapes chars in a given string. Some characters are removed from
 * the string, some others might be replaced by a corresponding replacement
 * character.
 *
 * The class uses a replacement table to do the respective character
 * exchange/escaping. This table can be set using the setter ({@link
 * #setTable(ReplacementTable)}), these tables are validated when they are
 * given to the replacer.
 */
public class CharReplacer {

  private ReplacementTable table;

  /**
   * Flag indicating whether this replacer is valid, i.e. can be used with the
   * escape methods.
   */
  private boolean valid = false;

  /**
   * Creates a new, initially invalid char replacer.
   */
  public CharReplacer() {
    // With no table the replacer is invalid, and escape throws until a valid table is set.
    this(null);
  }

  /**
   * Creates a new char escaper, using the given replacement table to replace
   * chars.
   * @param table the table used for replacing chars
   */
  public CharReplacer(ReplacementTable table) {
    // Setting the table validates it at once, so the constructor can throw for a malformed table.
    setTable(table);
  }

  /**
   * Escapes/replaces chars in the given string according to the replacements
   * table {@link #table} and the removed chars. Throws an <code>IllegalState
   * Exception</code> if this replacer is not valid.
   * @param text the text whose chars to escape/replace
   * @return the string with replaced characters or null, if no text was given
   * @throws IllegalStateException if this char replacer is not valid
   */
  public String escape(final String text) throws IllegalStateException {

    if (table == null) {
      throw new IllegalStateException(ReplacementTable.class + " is null.");
    }

    if (! valid) {
      throw new IllegalStateException(ReplacementTable.class + " is invalid.");
    }

    if (text == null) {
      return text;

    } else {
      // The arrays are read again on every call, so a table whose arrays change after validation
      // is used unchecked.
      // Incomplete replacement pairs are treated as absent, as in validation
      char[][] replacements = completePairs(table.getReplacementPairs());
      return escapeChars(text, table.getRemovedChars(), replacements);
    }
  }

  /**
   * Performs the char replacement (escape) on the given text. The given char
   * list as well as the associated replacement list must be valid (see {@link
   * #validateTable(ReplacementTable)}). Either array may be null, in which case
   * no removal or no replacement occurs.
   * @param text the text to escape/replace chars in
   * @param removedChars the char array containing the items we want to remove
   * @param replacements an array containing the replaced chars on index 0 and
   * the associated replacements on index 1 or null if no such replacement is
   * allowed. <em>Call {@link #validateTable(ReplacementTable)} before using
   * this method or use {@link #escape(String)} to make sure that the parameters
   * are valid</em>.
   * @return the text with removed and replaced chars
   */
  private String escapeChars(String text, char[] removedChars,
    char[][] replacements) {

    boolean removed = false;
    StringBuffer result = new StringBuffer();

    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);

      // Flag c as removed
      if (removedChars != null) {
        // Removal is checked first, so a char both removed and replaced is removed.
        for (int j = 0; j < removedChars.length && ! removed; j++) {
          if (c == removedChars[j]) {
            removed = true;
          }
        }
      }

      if (! removed) {
        if (replacements != null) {
          // Check replaced char replacements
          for (int j = 0; j < replacements[0].length && ! removed; j++) {
            if (c == replacements[0][j]) {
              result.append(replacements[1][j]);
              removed = true;
            }
          }
        }

        // Char not removed, append in result
        if (! removed) {
          result.append(c);
        }
      }
      // Reset removed flag
      removed = false;
    }

    return result.toString();
  }

  /**
   * Returns the given replacement pairs, or null if either of its two arrays
   * is null: incomplete replacement pairs are treated as absent.
   * @param pairs the replacement pairs, may be null
   * @return the pairs if complete, null otherwise
   */
  private static char[][] completePairs(char[][] pairs) {
    return pairs != null && (pairs[0] == null || pairs[1] == null)
      ? null : pairs;
  }

  /**
   * Validates the given replacer table for this char escaper. Checks whether
   * the array of replaced chars and the array of replacements has the same
   * length (if not null). <br>
   * If a validation fails, this replacer is set invalid, i.e. the escape method
   * will throw an <code>IllegalStateException</code>.
   * @param table the table to validate for usage in this escaper
   * @throws IllegalArgumentException if the char array/arrays are invalid and
   * should not be used for escaping
   * @throws NullPointerException if the replacement table does not contain any
   * valid data
   */
  private void validateTable(final ReplacementTable table)
    throws IllegalArgumentException, NullPointerException {

    // The replacer is marked invalid first, so a throw below leaves it invalid while the new table
    // stays set.
    this.valid = false;

    if (table != null) {
      char[][] replacementPairs = table.getReplacementPairs();
      char[] removedChars = table.getRemovedChars();
      if (replacementPairs != null) {
        if (replacementPairs.length != 2) {
          throw new IllegalArgumentException(
            "The replacement char array array does not have the specified " +
              "length of 2.");
        }

        // Incomplete replacement pairs are treated as absent: a pair with either array null counts
        // as no replacements, leaving only removed chars to validate.
        replacementPairs = completePairs(replacementPairs);

        if (replacementPairs != null && replacementPairs[0].length
          != replacementPairs[1].length) {

          throw new IllegalArgumentException(
            "The replacement char array arrays do not have the same length: "
              + replacementPairs[0].length + " != "
              + replacementPairs[1].length);
        }
      }

      // A table with neither replacements nor removed chars is rejected, though a null table is
      // not and simply stays invalid.
      if (replacementPairs == null && removedChars == null) {
        throw new NullPointerException(ReplacementTable.class +
          " does not contain any data.");
      }
      this.valid = true;
    }
  }

  /**
   * Gets the replacement table used for char escaping.
   * @return the table telling which chars to replace with which
   * replacement
   */
  public ReplacementTable getTable() {
    return table;
  }

  /**
   * Sets the replacement table used for char escaping and validates the new
   * table immediately. As a result, calls to {@link #escape(String)} may throw
   * an <code>IllegalStateException</code> if the table could not be validated.
   * @param table the table to use from now on
   * @throws IllegalArgumentException if the replacement arrays are invalid
   * @throws NullPointerException if the replacement table does not contain any
   *   data
   */
  public void setTable(ReplacementTable table)
    throws IllegalArgumentException, NullPointerException {

    this.table = table;

    validateTable(table);
  }

  /**
   * See {@link #valid}.
   */
  public boolean isValid() {
    return valid;
  }

  /**
   * This interface is implemented by table providers which determine the chars
   * we want to replace or remove. <em>The users have to assure that both
   * replacement arrays have equal sizes AND that the return values are not
   * altered at moment of use of this table</em>.
   */
  public static interface ReplacementTable {

    /**
     * Gets the chars which must be replaced. A char equal to
     * <code>getReplacementPairs()[0][i]</code> is replaced by
     * <code>getReplacementPairs()[1][i]</code>.
     * @return the chars we want to replace and their replacements or null
     */
    public char[][] getReplacementPairs();

    /**
     * Gets an array of chars which must be removed from a given text (using an
     * escape method).
     * @return an array containing the chars to remove or null to denote that
     * no char should be removed
     */
    public char[] getRemovedChars();
  }

}
