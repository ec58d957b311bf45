package com.dallator.xml.core.view.css.border;

enum  CornerType {

  /**
   * The corner's value is the paint's corner
   */
  RECTANGULAR,

  /**
   * The corner's rounding starts at the "opposite" corner and ends
   * before the paint's corner
   */
  START_ROUNDED,

  /**
   * The corner's rounding starts at the paint's corner and ends at the
   * "opposite" corner
   */
  END_ROUNDED,

  /**
   * The corner's rounding starts before the "opposite" corner and ends
   * before the paint's corner
   */
  CURVE;

  /**
   * Unknown names give null instead of an exception; a null type argument still throws a
   * NullPointerException from toUpperCase.
   */
  public static CornerType valueOfSave(String type) {
    CornerType t;
    try {
      t = valueOf(type.toUpperCase());
    } catch (IllegalArgumentException e) {
      t = null;
    }
    return t;
  }
}
