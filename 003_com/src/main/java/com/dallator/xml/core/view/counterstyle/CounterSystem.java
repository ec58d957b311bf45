/*
 * Lists the counter systems the style code knows, each paired with the integer range it accepts by
 * default and the CSS keyword that names it in stylesheets.
 */
package com.dallator.xml.core.view.counterstyle;

import com.dallator.css.CssKeyword;

import java.util.Objects;

public enum CounterSystem {
  CYCLIC(IntRange.FULL, CssKeyword.CYCLIC),
  FIXED(IntRange.FULL, CssKeyword.FIXED),
  SYMBOLIC(IntRange.POSITIVE, CssKeyword.SYMBOLIC),
  ALPHABETIC(IntRange.POSITIVE, CssKeyword.ALPHABETIC),
  NUMERIC(IntRange.FULL, CssKeyword.NUMERIC),
  ADDITIVE(IntRange.NON_NEGATIVE, CssKeyword.ADDITIVE),
  SIMP_CHINESE_FORMAL(IntRange.SIGNED_4_DIGIT, CssKeyword.SIMP_CHINESE_FORMAL),
  SIMP_CHINESE_INFORMAL(IntRange.SIGNED_4_DIGIT, CssKeyword.SIMP_CHINESE_INFORMAL),
  TRAD_CHINESE_FORMAL(IntRange.SIGNED_4_DIGIT, CssKeyword.TRAD_CHINESE_FORMAL),
  TRAD_CHINESE_INFORMAL(IntRange.SIGNED_4_DIGIT, CssKeyword.TRAD_CHINESE_INFORMAL),
  ETHIOPIC_NUMERIC(IntRange.POSITIVE, CssKeyword.ETHIOPIC_NUMERIC),
  RO_SPELLED_OUT_DE(IntRange.FULL, CssKeyword.RO_SPELLED_OUT_DE),
  RO_SPELLED_OUT_EN(IntRange.FULL, CssKeyword.RO_SPELLED_OUT_EN),
  RO_SPELLED_OUT_EN_ORDINAL(IntRange.FULL, CssKeyword.RO_SPELLED_OUT_EN_ORDINAL),
  RO_SPELLED_OUT_FR(IntRange.FULL, CssKeyword.RO_SPELLED_OUT_FR);


  /**
   * Despite its name, holds the default range of accepted counter values.
   */
  private final IntRange system;

  private final CssKeyword cssType;

  /**
   * The range is required, so a null range fails while the enum class loads; the keyword may be
   * null.
   */
  CounterSystem(IntRange system, CssKeyword cssType) {
    this.system = Objects.requireNonNull(system);
    this.cssType = cssType;
  }


  public IntRange getSystem() {
    return system;
  }

  public CssKeyword getCssType() {
    return cssType;
  }
}
