/*
 * Builds, once when the class loads, a lower-case name index over every CssKeyword and a set of
 * the keywords that report being named colors. findKeyword normalizes a name and then reads that
 * index. The remaining fields are fixed groups of keywords, one per kind of property value, for
 * checking whether a parsed keyword fits a context. All of this is static and is read after the
 * static block has run.
 */
package com.dallator.css;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CssKeywords  {
    /**
     * Has no leading hyphen: findKeyword prepends one to names starting with this text, so "ro-x"
     * and "-ro-x" reach the same map entry.
     */
    public static final String roPrefix = "ro-";

	/**
	 * The hyphen prepended to names starting with the "ro-" prefix.
	 */
	private static final String hyphen = "-";
	
  /** Map of CSS keywords by lower case name. */
  private static final Map<String,CssKeyword> keywordsByName;
  /**
   * Holds each keyword whose text is non-null and whose isNamedColor() returns true; it is wrapped
   * as unmodifiable.
   */
  public static final Set<CssKeyword> flaggedKeywords;
  
  public static final int initialLevel = 1;

  public static final EnumSet<CssKeyword> sizeKeywords =
		  EnumSet.of(CssKeyword.SMALL, CssKeyword.X_SMALL, CssKeyword.XX_SMALL,
          CssKeyword.MEDIUM, CssKeyword.LARGE, CssKeyword.X_LARGE, CssKeyword.XX_LARGE, CssKeyword.XXX_LARGE,
          CssKeyword.SMALLER, CssKeyword.LARGER);
  					
  public static final EnumSet<CssKeyword> captionKeywords =
		  EnumSet.of(CssKeyword.CAPTION, CssKeyword.ICON, CssKeyword.MENU,
          CssKeyword.MESSAGE_BOX, CssKeyword.SMALL_CAPTION, CssKeyword.STATUS_BAR);
  
  public static final EnumSet<CssKeyword> positionKeywords =
		  EnumSet.of(CssKeyword.CENTER, CssKeyword.TOP, CssKeyword.LEFT,
          CssKeyword.BOTTOM, CssKeyword.RIGHT);
  				 
  public static final EnumSet<CssKeyword> repeatKeywords =
		  EnumSet.of(CssKeyword.REPEAT, CssKeyword.REPEAT_X, CssKeyword.REPEAT_Y, CssKeyword.ROUND, CssKeyword.NO_REPEAT,CssKeyword.SPACE);

  public static final EnumSet<CssKeyword> coverKeywords =
                  EnumSet.of(CssKeyword.COVER, CssKeyword.CONTAIN);

  public static final EnumSet<CssKeyword> borderStyleKeywords =
		  EnumSet.of(CssKeyword.NONE, CssKeyword.HIDDEN, CssKeyword.DOTTED,
          CssKeyword.DASHED, CssKeyword. SOLID, CssKeyword.DOUBLE, CssKeyword.GROOVE,
          CssKeyword.RIDGE, CssKeyword.INSET, CssKeyword.OUTSET);	
  
  /**
   * MEDIUM also appears in sizeKeywords, so set membership alone cannot tell which property a
   * MEDIUM value belongs to.
   */
  public static final EnumSet<CssKeyword> borderWidthKeywords =
		  EnumSet.of(CssKeyword.THIN, CssKeyword.MEDIUM, CssKeyword.THICK);	
  
  public static final EnumSet<CssKeyword> boxKeywords =
		  EnumSet.of(CssKeyword.CONTENT_BOX, CssKeyword.PADDING_BOX,
          CssKeyword.BORDER_BOX, CssKeyword.RO_PAGE_BOX, CssKeyword.RO_BLEED_BOX);

  public static final EnumSet<CssKeyword> fontWeightKeywords =
		  EnumSet.of(CssKeyword.BOLD, CssKeyword.BOLDER, CssKeyword.LIGHTER, CssKeyword.NORMAL);
  
  // paper sizes
  public static final EnumSet<CssKeyword> paperSizeKeywords =
		  EnumSet.of(CssKeyword.A10, CssKeyword.A9, CssKeyword.A8, CssKeyword.A7, CssKeyword.A6,
          CssKeyword.A5, CssKeyword.A4, CssKeyword.A3, CssKeyword.A2, CssKeyword.A1, CssKeyword.A0,
          CssKeyword.B10, CssKeyword.B9, CssKeyword.B8, CssKeyword.B7, CssKeyword.B6,
          CssKeyword.B5, CssKeyword.B4, CssKeyword.B3, CssKeyword.B2, CssKeyword.B1,
          CssKeyword.C10, CssKeyword.C9, CssKeyword.C8, CssKeyword.C7, CssKeyword.C6,
          CssKeyword.C5, CssKeyword.C4, CssKeyword.C3, CssKeyword.C2, CssKeyword.C1,
          CssKeyword.LETTER, CssKeyword.LEGAL, CssKeyword.LEDGER, CssKeyword.INVOICE,
          CssKeyword.EXECUTIVE, CssKeyword.BROADSHEET,
          CssKeyword.RA8, CssKeyword.RA7, CssKeyword.RA6, CssKeyword.RA5,
          CssKeyword.RA4, CssKeyword.RA3, CssKeyword.RA2, CssKeyword.RA1, CssKeyword.RA0,
          CssKeyword.SRA8, CssKeyword.SRA7, CssKeyword.SRA6, CssKeyword.SRA5,
          CssKeyword.SRA4, CssKeyword.SRA3, CssKeyword.SRA2, CssKeyword.SRA1, CssKeyword.SRA0);

  /**
   * Besides the three standard global values, this set includes the RODEFAULT keyword.
   */
  public static final EnumSet<CssKeyword> globalKeywords =
          EnumSet.of(CssKeyword.INITIAL, CssKeyword.INHERIT, CssKeyword.UNSET, CssKeyword.RODEFAULT);
  
  static {
    // Keys are the lower-cased keyword text. If two constants lower-case to the same key, the one
    // later in declaration order replaces the earlier one.
    HashMap<String, CssKeyword> stringsToKeywords = new HashMap<String, CssKeyword>();
    EnumSet<CssKeyword> flagged = EnumSet.noneOf(CssKeyword.class);
    for (CssKeyword keyword : CssKeyword.values()) {
      final String keywordString = keyword.toString();
      // A keyword with null text is skipped, so it can never be found by name and is never
      // flagged, even if it is a named color.
      if (keywordString != null) {
        stringsToKeywords.put(keywordString.toLowerCase(), keyword);
        if (keyword.isNamedColor()) {
          flagged.add(keyword);
        }
        
      }
    }
    // Both results are wrapped only after the loop is done, so the public fields are never seen
    // half-filled.
    flaggedKeywords = Collections.unmodifiableSet(flagged);
    keywordsByName = Collections.unmodifiableMap(stringsToKeywords);
  }

  /**
   * Returns the keyword that has the same name if such a keyword exists.
   * @param name the keyword name; a leading "ro-" is treated as "-ro-"
   * @param isLowerCase whether the name is already in lower case
   * @return null if the keyword cannot be found.
   */
  public static CssKeyword findKeyword(String name, boolean isLowerCase) {
		// When isLowerCase is true the name is trusted as given. A mixed-case name passed with
		// true misses, because every key is lower case. A null name throws NullPointerException
		// here or at startsWith.
		if (!isLowerCase) {
			name = name.toLowerCase();
		}
		// This check runs after lower-casing. For example, "RO-Size" with false becomes "ro-size"
		// and then "-ro-size". Passed with true, the same "RO-Size" gets no hyphen and is not
		// found.
		if (name.startsWith(roPrefix)) {
			name = hyphen + name;
		}
    return keywordsByName.get(name);
  }

	/**
	 * Returns def when keyword is null. This pairs with findKeyword, which returns null for an
	 * unknown name.
	 */
	public static final CssKeyword firstNonNull(final CssKeyword keyword, final CssKeyword def) {
		return keyword == null ? def : keyword;
	}
}
