/*
 * Resolves border-radius into the four corner longhands in top-left, top-right, bottom-right,
 * bottom-left order. With a slash, the value is split into a horizontal and a vertical list, and
 * each corner receives a pair taken from both lists. Both lists follow the same one-to-four-value
 * rule, and without a slash each corner receives a single value. selectCornerValue applies that
 * rule to an array of values.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CSSValueImpl.DelimiterType;
import com.dallator.css.dom.NonOMProperty;

public class BorderRadiusShortHandProcessor extends ShortHandProcessor {
  
  private static final CssProperty[] cornerProperties = new CssProperty[] {
                                                                           CssProperty.BORDER_TOP_LEFT_RADIUS,
                                                                           CssProperty.BORDER_TOP_RIGHT_RADIUS,
                                                                           CssProperty.BORDER_BOTTOM_RIGHT_RADIUS,
                                                                           CssProperty.BORDER_BOTTOM_LEFT_RADIUS,
                                                                           };

  
  BorderRadiusShortHandProcessor() {
    super(CssProperty.BORDER_RADIUS);
  }
  
  /**
   * Only the first two slash-separated sublists are read, and a corner pair is built with the
   * false flag. For example, 1px 2px / 3px gives top-left 1px 3px and top-right 2px 3px.
   */
  @Override
  public NonOMProperty[] resolveShortHandProperty(NonOMProperty shortHandProperty) {
    final CSSValueImpl value = shortHandProperty.getValue();
    NonOMProperty[] result = new NonOMProperty[cornerProperties.length];
    if (value.getSubListCount(DelimiterType.SLASH) > 1) {
      CSSValueImpl[] horizontalValue = value.getSubList(0, DelimiterType.SLASH).toArray();
      CSSValueImpl[] verticalValue = value.getSubList(1, DelimiterType.SLASH).toArray();
      for (int i = 0; i < cornerProperties.length; i++) {
        final CssProperty cornerProperty = cornerProperties[i];
        CSSValueImpl cornerValue = new CSSValueImpl(new CSSValueImpl[] { selectCornerValue(cornerProperty, horizontalValue), selectCornerValue(cornerProperty, verticalValue) }, false);
        result[i] = shortHandProperty.copy(cornerProperty.toString(), cornerValue);
      }
    } else {
      final CSSValueImpl[] valueArray = toValueArray(value);
      for (int i = 0; i < cornerProperties.length; i++) {
        final CssProperty cornerProperty = cornerProperties[i];
        final CSSValueImpl cornerValue = selectCornerValue(cornerProperty, valueArray);
        result[i] = shortHandProperty.copy(cornerProperty.toString(), cornerValue);
      }
    }
    return result;
  }

  /**
   * Turns a list value into its items, or wraps a single value in a one-element array.
   */
  private CSSValueImpl[] toValueArray(CSSValueImpl value) {
    if (value.isValueList()) {
      CSSValueImpl[] valueArray = new CSSValueImpl[value.getLength()];
      for (int i = 0; i < valueArray.length; i++) {
        valueArray[i] = (CSSValueImpl) value.item(i);
      }
      return valueArray;
    } else {
      return new CSSValueImpl[] { value };
    }
  }
  
  /**
   * Maps an array of one to four values onto a corner, with missing right-hand values copied from
   * the left. One value fills all corners, two give indexes 0,1,0,1 and three give 0,1,2,1, so 1px
   * 2px 3px makes bottom-left 2px. A null or empty array yields null.
   */
  private CSSValueImpl selectCornerValue(CssProperty cornerProperty, CSSValueImpl[] valueArray) {
    if (valueArray == null || valueArray.length == 0) {
      return null;
    } else if (valueArray.length == 1) {
      return valueArray[0];
    } else {
      switch (cornerProperty) {
        case BORDER_TOP_LEFT_RADIUS:
          return valueArray[0];
        case BORDER_TOP_RIGHT_RADIUS:
          return valueArray.length > 1 ? valueArray[1] : valueArray[0];
        case BORDER_BOTTOM_RIGHT_RADIUS:
          return valueArray.length > 2 ? valueArray[2] : valueArray[0];
        case BORDER_BOTTOM_LEFT_RADIUS:
          return valueArray.length > 3 ? valueArray[3] : selectCornerValue(CssProperty.BORDER_TOP_RIGHT_RADIUS, valueArray);
        default:
          return null;
      }
    }
  }

}
