/*
 * Parses the arguments of a counter() or counters() value into an identifier, an optional
 * separator and an optional list style, while the FunctionLikeValue base keeps the raw parameters.
 * The constructor does all the parsing once, and the getters return the stored strings.
 * getCounterStyleValue walks the raw parameters again. If it finds no unit of type 41 where it
 * expects one, it falls back to the stored list style.
 */
package com.dallator.css.dom;

import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.w3c.css.sac.LexicalUnit;

import java.io.Serializable;

public class CounterImpl extends FunctionLikeValue implements CounterExt, Serializable {

  private static final long serialVersionUID = -165854763436894960L;

  private String listStyle;
  private String identifier;
  private String separator;

  /**
   * Each step skips one unit between arguments. For counters(c, ".", s): value is c, the unit
   * after the first skipped one gives separator ".", and after the next skip s becomes listStyle.
   * For counter(c, s) the multi branch is passed over and s is taken directly.
   */
  public CounterImpl(boolean isMulti, LexicalUnitImpl next, LexicalUnitImpl value) {
    super(next, value, isMulti ? "counters" : "counter");
    LexicalUnit nextLexicalUnit = value;
    identifier = nextLexicalUnit.getStringValue();
    LexicalUnit nextNextLexicalUnit = nextLexicalUnit.getNextLexicalUnit();
    if (isMulti && nextNextLexicalUnit != null) {
      nextLexicalUnit = nextNextLexicalUnit;
      nextNextLexicalUnit = nextLexicalUnit.getNextLexicalUnit();
      if (nextNextLexicalUnit != null) {
        separator = nextNextLexicalUnit.getStringValue();
        nextNextLexicalUnit = nextNextLexicalUnit.getNextLexicalUnit();
      }
    }
    if (nextNextLexicalUnit != null) {
      nextNextLexicalUnit = nextNextLexicalUnit.getNextLexicalUnit();
      if (nextNextLexicalUnit != null) {
        listStyle = nextNextLexicalUnit.getStringValue();
      }
    }
  }

  @Override
  public String getIdentifier() {
    return identifier;
  }

  @Override
  public String getListStyle() {
    return listStyle;
  }

  @Override
  public String getSeparator() {
    return separator;
  }

  @Override
  public CSSValueImpl getCounterStyleValue() {
    LexicalUnitImpl rawParameters = getRawParameters();
    if (rawParameters != null) {
      LexicalUnitImpl separator = (LexicalUnitImpl) rawParameters.getNextLexicalUnit();
      if (separator != null) {
        LexicalUnitImpl name = (LexicalUnitImpl) separator.getNextLexicalUnit();
        if (name != null) {
          if (name.getLexicalUnitType() == 41) {
            return new CSSValueImpl(name);
          } else {
            LexicalUnitImpl propertyListParenthesis = (LexicalUnitImpl) name.getNextLexicalUnit();
            if (propertyListParenthesis != null) {
              LexicalUnitImpl propertyList = (LexicalUnitImpl) propertyListParenthesis.getNextLexicalUnit();
              if (propertyList != null && propertyList.getLexicalUnitType() == 41) {
                return new CSSValueImpl(propertyList);
              }
            }
          }
        }
      }
    }
    String listStyle = getListStyle();
    if (listStyle != null) {
      return new CSSValueImpl(listStyle);
    }
    return null;
  }

}
