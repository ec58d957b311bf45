package com.dallator.edf.autocorrect;

import java.util.Map;

/**
 * Contract for a dictionary-style corrector. Corrections are keyed by word, replacement, context
 * and a bit set of the FLAG_ values below, which can be combined with bitwise OR.
 */
public interface AutoCorrector {

  // correction flag values
  public final static int FLAG_1 = 0x1;
  public final static int FLAG_2 = 0x2;
  public final static int FLAG_4 = 0x4;

  /**
   * Returns a possible text view based correction, or <code>null</code> if no correction is found.
   *
   * @return Possible correction or <code>null</code>
   */
  String correctWord(CharSequence view, String word);


  /**
   * Returns <code>true</code> if the given sequence of characters should be corrected
   *
   * @param string string is possibly correctable
   * @return <code>true</code> if the given string is eligible for correction
   */
  boolean isCorrectable(String string);

  /**
   * Returns the correction result, if a correction might be possible.
   *
   * @return correction result or <code>null</code>
   */
  String getReplacement();

  /**
   * Returns the flags associated with the correction
   *
   * @return event flags
   */
  int getFlags();

  /**
   * Adds a correction.
   *
   * @param word       to be corrected
   * @param correction result of the correction
   * @param context context of the correction
   */
  void addCorrection(String word, String correction, String context, int flags);

  /**
   * Removes a type of correction
   */
  void removeCorrection(String word, String correction, String context, int flags);

  /**
   * Returns all corrections defined for this corrector.
   *
   * @return all corrections for this corrector
   */
  Map getCorrections();

}
