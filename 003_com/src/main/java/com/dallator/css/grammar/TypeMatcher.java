package com.dallator.css.grammar;

import com.dallator.css.CssKeywords;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CssValueExt;

import java.util.EnumSet;
import java.util.List;
import java.util.SortedSet;

/**
 * Matches one value of a value type. The _NN types accept no negative number, the _SP types only
 * numbers above zero.
 */
public class TypeMatcher extends ComponentOperator {

  private static final int[] ONE_SIZE = { 1, 1, 1 };

  private final ValueType valueType;

  public TypeMatcher(final ValueType valueType) {
    super();
    this.valueType = valueType;
  }

  @Override
  protected SortedSet<Integer> match(final List<Object> objects, final int startIndex) {
    if (startIndex < objects.size() && objects.get(startIndex) instanceof CssValueExt && matches((CssValueExt) objects.get(startIndex))) {
      return new SingleIndexSet<>(startIndex + 1);
    }
    return null;
  }

  private boolean matches(final CssValueExt v) {
    switch (valueType) {
      case ABSOLUTE_LENGTH: return v.isAbsoluteLength();
      case ANGLE: return v.isAngle() || isZero(v);
      case BACKGROUND_ATTACHMENT: return v.isBackgroundAttachment();
      case BACKGROUND_REPEAT: return v.isBackgroundRepeat();
      case BACKGROUND_SINGLE_POSITION: return v.isBackgroundSinglePosition();
      case BACKGROUND_SINGLE_SIZE: return v.isBackgroundSingleSize();
      case BORDER_STYLE: return CssValueExt.isBorderStyle(v);
      case CALC_FUNCTION: return v.isCalcFunction();
      case COVER_OR_CONTAIN: return v.isCoverOrContain();
      case CSS_COLORSTRING: return v.isCSSColorString();
      case FLEXIBLE_LENGTH: return v.isFlexibleLength() && v.getRawFloatValue() >= 0;
      case FLOATED: return v.isFloated();
      case FONT_SIZE: return v.isFontSize();
      case FONT_STYLE: return v.isFontStyle();
      case FONT_VARIANT: return v.isFontVariant();
      case FONT_WEIGHT: return v.isFontWeight();
      case FUNCTION: return v.isFunction();
      case IDENTIFIER: return v.isIdent() && !v.isCssWideKeyword();
      case IMAGE: return v.isImage();
      case INHERIT: return v.isInherit();
      case INTEGER: return v.isInteger();
      case INTEGER_NN: return v.isInteger() && v.getRawFloatValue() >= 0;
      case INTEGER_SP: return v.isInteger() && v.getRawFloatValue() > 0;
      case LENGTH: return v.isLength();
      case LENGTH_NN: return v.isLength() && v.getRawFloatValue() >= 0;
      case LENGTH_SP: return v.isLength() && v.getRawFloatValue() > 0;
      case LENGTH_OR_PERCENTAGE: return v.isLengthOrPercentage();
      case LENGTH_OR_PERCENTAGE_NN: return v.isLengthOrPercentage() && v.getRawFloatValue() >= 0;
      case LENGTH_OR_PERCENTAGE_SP: return v.isLengthOrPercentage() && v.getRawFloatValue() > 0;
      case LIST_STYLE_POSITION: return v.isListStylePosition();
      case LIST_STYLE_TYPE: return v instanceof CSSValueImpl && ((CSSValueImpl) v).isListStyleType();
      case LINE_WIDTH: return (v.isLength() && v.getRawFloatValue() >= 0) || v.isIdentValue(CssKeywords.borderWidthKeywords);
      case LOADABLE_DESTINATION: return v.isLoadableDestination();
      case NORMED_NUMBER: return v.isNumber() && v.getRawFloatValue() >= 0 && v.getRawFloatValue() <= 1;
      case NULL: return v.isEmpty();
      case NUMBER: return v.isNumber();
      case NUMBER_NN: return v.isNumber() && v.getRawFloatValue() >= 0;
      case NUMBER_SP: return v.isNumber() && v.getRawFloatValue() > 0;
      case NUMERICAL_FONT_WEIGHT: return v.isNumber() && v.getRawFloatValue() >= 1 && v.getRawFloatValue() <= 1000;
      case PAGE_SIZE: return v.isIdentValue(CssKeywords.paperSizeKeywords);
      case PERCENTAGE: return v.isPercentage();
      case PERCENTAGE_NN: return v.isPercentage() && v.getRawFloatValue() >= 0;
      case PERCENTAGE_SP: return v.isPercentage() && v.getRawFloatValue() > 0;
      case PRIMITIVE_COLOR: return v.isColor();
      case PRIMITIVE_VALUE: return !v.isValueList();
      case RELATIVE_LENGTH: return v.isRelativeLength();
      case RELATIVE_LENGTH_OR_PERCENTAGE: return v.isRelativeLengthOrPercentage();
      case RESOLUTION: return v.isResolution();
      case SQUARE_BRACKET_GROUP: return v.isSquareBracketGroup();
      case STRING: return v.isString() && !v.isIdent();
      case SYSTEM_COLORSTRING: return v.isSystemColorString();
      case SYSTEM_FONT: return v.isSystemFont();
      case TRANSFORM_FUNCTION: return v.isFunction();
      case URI: case URL: return v.isURI();
      case VALUE_LIST: return v.isValueList();
      case ZERO: return isZero(v);
      default: return false;
    }
  }

  private static boolean isZero(final CssValueExt v) {
    return (v.isNumber() || v.isZeroDimension()) && v.getRawFloatValue() == 0;
  }

  @Override
  public void addFlags(final EnumSet<ValueKind> valueKinds) {
    final String name = valueType.name();
    if (name.startsWith("LENGTH") || valueType == ValueType.LINE_WIDTH || valueType == ValueType.ABSOLUTE_LENGTH || valueType == ValueType.RELATIVE_LENGTH) {
      valueKinds.add(ValueKind.LENGTH);
    }
    if (name.contains("PERCENTAGE")) {
      valueKinds.add(ValueKind.PERCENTAGE);
    }
    if (name.startsWith("NUMBER") || valueType == ValueType.NORMED_NUMBER || valueType == ValueType.NUMERICAL_FONT_WEIGHT) {
      valueKinds.add(ValueKind.NUMBER);
    } else if (name.startsWith("INTEGER")) {
      valueKinds.add(ValueKind.INTEGER);
    }
    switch (valueType) {
      case ANGLE: valueKinds.add(ValueKind.ANGLE); break;
      case PRIMITIVE_COLOR: valueKinds.add(ValueKind.COLOR); break;
      case IDENTIFIER: valueKinds.add(ValueKind.CUSTOM_IDENT); break;
      case RESOLUTION: valueKinds.add(ValueKind.RESOLUTION); break;
      case STRING: valueKinds.add(ValueKind.STRING); break;
      case URI: case URL: valueKinds.add(ValueKind.URI); break;
      default: break;
    }
  }

  @Override
  protected int[] computeSize(final ComponentOperator[] subOperators) {
    return ONE_SIZE;
  }

  @Override
  public String toString() {
    return "TypeMatcher[" + valueType + "]";
  }
}
