/*
 * Extends the W3C primitive value interface with typed accessors (unit, keyword, function, list
 * items, sub-expressions) and many default predicates that classify a value against what a
 * property accepts. The predicates are built from getUnit, getIdentValue, isIdent, isFunction,
 * getFunctionType and getRawFloatValue, so an implementer supplies those and inherits the
 * classification logic. Checks are layered: isLengthOrPercentage builds on isLength, which
 * combines isAbsoluteLength and isRelativeLength, and the border and background checks reuse these
 * together with keyword sets. The two static helpers let getBorderType and isBorderPropertyType
 * share the width and style tests.
 */
package com.dallator.css.dom;

import com.dallator.css.ColorSpaces2;
import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssKeywords;
import com.dallator.css.CssUnit;
import com.dallator.css.CssUnits;
import com.dallator.css.dom.support.CommonValues;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;

import java.util.ArrayList;
import java.util.EnumSet;

import org.w3c.dom.DOMException;

public interface CssValueExt extends CSSPrimitiveValue {

  /**
   * Operators that join items of a value list; each keeps its bare character and a spaced
   * separator that toString returns, so PLUS prints as " + " and COMMA as ", ".
   */
  enum OperatorType {

    PLUS('+'," + "), MINUS('-'," - "), MULTIPLY('*'," * "), SLASH('/'," / "), COMMA(',', ", ");

    private final String separator;
    private final char character;

    OperatorType(char character,String separator){
      this.character = character;
      this.separator = separator;
    }

    public char getCharacter() {
      return character;
    }

    @Override public String toString() {
      return separator;
    }
  }

  OperatorType getOperator();

  /**
   * Returns 0 for a border width, 1 for a border style, 2 for a color and -1 otherwise.
   */
  default short getBorderType() {
    // The tests run in this order and the first match wins, so a calc() value is always reported
    // as a width (0) even before it is evaluated.
    if (isBorderWidth(this) || isCalcFunction()) {
      return 0;
    } else if (isBorderStyle(this)) {
      return 1;
    } else if (isColor()) {
      return 2;
    } else {
      return -1;
    }
  }

  float getFloatValue(CssUnit unit);

  float getFloatValue(CssUnit unit, float def) throws DOMException;

  CssFunction getFunctionType();

  String getFunctionName();

  CssValueExt getFunctionParams();

  CssKeyword getIdentValue();

  CssKeyword getIdentValue(CssKeyword defaultValue);

  int getIntegerValue(int defaultValue);

  int getIntegerValueRounded();

  CssValueExt getItemAt(int index);

  int getItemCount();

  boolean isSubExpression();

  float getRawFloatValue();

  @Override RectExt getRectValue();

  @Override RGBColorExt getRGBColorValue();

  @Override CounterExt getCounterValue() throws DOMException;

  CssValueExt getSubExpression();

  CssValueExt[] getSubList(int start, OperatorType type);

  int getSubListCount(OperatorType type);

  CssValueExt getSquareBracketGroup();

  CssUnit getUnit();

  /**
   * A null unit gives false before any unit test; an absolute unit passes, and a bare NUMBER or
   * INTEGER passes only at exactly 0, so 0 qualifies but 5 does not.
   */
  default boolean isAbsoluteLength() {
    CssUnit unit = getUnit();
    if (unit == null) {
      return false;
    }
    if (CssUnits.isAbsoluteLength(unit)) {
      return true;
    }
    // a unitless zero also counts as an absolute length
    if (unit != CssUnit.NUMBER && unit != CssUnit.INTEGER) {
      return false;
    }
    return getRawFloatValue() == 0;
  }

  ArrayList<CssValueExt> getValueList(boolean includeSquareBracketGroups);

  default boolean isAngle() {
    return CssUnits.isAngle(getUnit());
  }

  default boolean isBackgroundAttachment() {
    return isIdentValue(CssKeyword.FIXED, CssKeyword.SCROLL);
  }

  default boolean isBackgroundRepeat() {
    return isIdentValue(CssKeywords.repeatKeywords);
  }

  default boolean isBackgroundSinglePosition() {
    return isLengthOrPercentage() || isIdentValue(CssKeywords.positionKeywords) || isCalcFunction();
  }

  default boolean isBackgroundSingleSize() {
    // Negative lengths and percentages are rejected, so -10% fails while 0 and 50% pass.
    return (isLengthOrPercentage() && getRawFloatValue() >= 0) || isIdentValue(CssKeyword.AUTO) || isCoverOrContain();
  }

  /**
   * propertyType selects the test: 0 width or calc, 1 style, 2 color, 4 length, percentage, auto
   * or calc, 5 length, percentage or calc; codes 0 to 2 match those from getBorderType, and any
   * other code, such as 3, gives false.
   */
  default boolean isBorderPropertyType(short propertyType) {
    return (propertyType == 2 && isColor())
      || (propertyType == 0 && (isBorderWidth(this) || isCalcFunction()))
      || (propertyType == 1 && isBorderStyle(this))
      || (propertyType == 4 && (isLengthOrPercentage() || isIdentValue(CssKeyword.AUTO) || isCalcFunction()))
      || (propertyType == 5 && (isLengthOrPercentage() || isCalcFunction()));
  }

  default boolean isBoxArea() {
    return isIdentValue(CssKeywords.boxKeywords);
  }

  default boolean isCalcFunction() {
    return isFunction(CssFunction.CALC);
  }

  CalcTree getCalcTree();

  boolean isColor();

  default boolean isCSSColorString() {
    CssKeyword ident = getIdentValue();
    if( ident == null ) {
      return false;
    }
    return ident.isNamedColor();
  }

  default boolean isCoverOrContain() {
    return isIdentValue(CssKeywords.coverKeywords);
  }

  default boolean isCssWideKeyword() {
    // Checks isIdent before consulting globalKeywords, so only identifier values can qualify.
    return isIdent() && CssKeywords.globalKeywords.contains(getIdentValue());
  }

  default boolean isFlexibleLength() {
    return getUnit() == CssUnit.FR;
  }

  default boolean isFloated() {
    // A null keyword is unequal to both constants, so non-identifier values give false.
    CssKeyword keyword = getIdentValue();
    return keyword == CssKeyword.LEFT || keyword == CssKeyword.RIGHT;
  }

  boolean isFloatValue(CssUnit unit, float value);

  default boolean isFontSize() {
    return isLengthOrPercentage() || isIdentValue(CssKeywords.sizeKeywords);
  }

  default boolean isFontStretch() {
    CssKeyword keyword = getIdentValue();
    if( keyword == null ) {
      return false;
    }
    switch (keyword){
      case ULTRA_CONDENSED:
      case EXTRA_CONDENSED:
      case CONDENSED:
      case SEMI_CONDENSED:
      case NORMAL:
      case SEMI_EXPANDED:
      case EXPANDED:
      case EXTRA_EXPANDED:
      case ULTRA_EXPANDED:
        return true;
      default:
        return false;
    }
  }

  default boolean isFontStyle() {
    CssKeyword keyword = getIdentValue();
    return keyword == CssKeyword.NORMAL || keyword == CssKeyword.ITALIC || keyword == CssKeyword.OBLIQUE;
  }

  default boolean isFontVariant() {
    CssKeyword keyword = getIdentValue();
    return keyword == CssKeyword.NORMAL || keyword == CssKeyword.SMALL_CAPS;
  }

  default boolean isFontWeight() {
    // Any NUMBER or INTEGER qualifies with no range check, alongside the font-weight keywords.
    return isNumber() || isIdentValue(CssKeywords.fontWeightKeywords);
  }

  default boolean isFrequency() {
    return CssUnits.isFrequency(getUnit());
  }

  boolean isFunction();

  boolean isFunction(CssFunction function);

  /**
   * The name comparison is exact and case-sensitive; a function value whose name is null gives
   * false.
   */
  default boolean isFunction(String name) {
    if (isFunction()) {
      String functionName = getFunctionName();
      return functionName != null && functionName.equals(name);
    } else {
      return false;
    }
  }

  default boolean isGradient() {
    return isFunction() && ColorSpaces2.isGradient(getFunctionType());
  }

  boolean isIdent();

  default boolean isIdentValue(CssKeyword identValue) {
    // Unlike the other overloads this has no null guard, so passing null gives true whenever
    // getIdentValue returns null.
    return getIdentValue() == identValue;
  }

  default boolean isIdentValue(CssKeyword identValue, CssKeyword identValue2) {
    CssKeyword ident = getIdentValue();
    if (ident == null) {
      return false;
    } else {
      return ident == identValue || ident == identValue2;
    }
  }

  default boolean isIdentValue(EnumSet<CssKeyword> identValues) {
    CssKeyword ident = getIdentValue();
    if (ident == null) {
      return false;
    } else {
      return identValues.contains(ident);
    }
  }

  default boolean isImage() {
    return isURI() || isIdentValue(CssKeyword.NONE) || isGradient();
  }

  boolean isInherit();

  default boolean isInteger() {
    return getUnit() == CssUnit.INTEGER;
  }

  default boolean isLength() {
    return isAbsoluteLength() || isRelativeLength();
  }

  default boolean isLengthOrPercentage() {
    return isLength() || isPercentage();
  }

  default boolean isListStylePosition() {
    return isIdentValue(CssKeyword.INSIDE, CssKeyword.OUTSIDE);
  }

  /**
   * A URI qualifies only when it has no keyword. A string or identifier must have a non-blank
   * string value and no keyword, so a quoted "a.css" passes, while "  " fails, and so does an
   * identifier that maps to a CssKeyword.
   */
  default boolean isLoadableDestination() {
    if (isURI()) {
      return getIdentValue() == null;
    } else if (isStringOrIdent()) {
      String stringValue = getStringValue();
      if (stringValue == null || stringValue.trim().length() == 0) {
        return false;
      } else {
        return getIdentValue() == null;
      }
    } else {
      return false;
    }
  }

  default boolean isNumber() {
    // INTEGER also counts as a number, so both 3 and 3.5 pass.
    return getUnit() == CssUnit.NUMBER || isInteger();
  }

  default boolean isPercentage() {
    return getUnit() == CssUnit.PERCENTAGE;
  }

  default boolean isRelativeLength() {
    return CssUnits.isRelativeLength(getUnit());
  }

  default boolean isRelativeLengthOrPercentage() {
    return isRelativeLength() || isPercentage();
  }

  default boolean isResolution() {
    // Resolutions must be strictly positive: 2dppx passes, while 0 and negative values fail.
    if (CssUnits.isResolution(getUnit())) {
      return getRawFloatValue() > 0;
    } else {
      return false;
    }
  }

  boolean isSquareBracketGroup();

  boolean isString();

  boolean isStringOrIdent();

  default boolean isSystemColorString() {
    // Only string or identifier values are tested, by passing their string value to
    // CommonValues.isSystemColor.
    return isStringOrIdent() && CommonValues.isSystemColor(getStringValue());
  }

  default boolean isSystemFont() {
    return isIdentValue(CssKeywords.captionKeywords);
  }

  default boolean isTime() {
    return CssUnits.isTime(getUnit());
  }

  boolean isURI();

  boolean isValueList();

  boolean isZeroDimension();

  /**
   * Accepts any length or percentage, with no sign check, or a border-width keyword; calc() is
   * added separately by the callers.
   */
  static boolean isBorderWidth(CssValueExt value) {
    return value.isLengthOrPercentage() || value.isIdentValue(CssKeywords.borderWidthKeywords);
  }

  static boolean isBorderStyle(CssValueExt value) {
    return value.isIdent() && CssKeywords.borderStyleKeywords.contains(value.getIdentValue());
  }

  boolean isEmpty();
}
