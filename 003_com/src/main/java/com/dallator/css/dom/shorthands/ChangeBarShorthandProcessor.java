/*
 * Expands a change-bar shorthand into color, align, offset and width, starting from copies of the
 * defaults so that unmentioned parts keep their default. classifyPart assigns each component a
 * type whose number is also its index in longhandProperties and in the result array. Numeric
 * components depend on position: the first is an offset and the second a width.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

import java.util.LinkedList;
import java.util.List;

public class ChangeBarShorthandProcessor extends AbstractShortHandProcessor {
  
  /**
   * Type codes double as indexes into longhandProperties and the result, so their values must
   * follow its order.
   */
  private static final short INVALID_TYPE = -1;
  private static final short COLOR_TYPE = 0;
  private static final short ALIGN_TYPE = 1;
  private static final short OFFSET_TYPE = 2;
  private static final short WIDTH_TYPE = 3;
  
  private static final CssProperty[] longhandProperties = new CssProperty[] {
                                                                             CssProperty.RO_CHANGE_BAR_COLOR,
                                                                             CssProperty.RO_CHANGE_BAR_ALIGN,
                                                                             CssProperty.RO_CHANGE_BAR_OFFSET,
                                                                             CssProperty.RO_CHANGE_BAR_WIDTH
                                                                            };
  
  private static final NonOMProperty[] defaultProperties = ComputedCSSStyleDeclarationStatics.getDefaultProperties(longhandProperties);
  
  public ChangeBarShorthandProcessor() {
    super(CssProperty.RO_CHANGE_BAR, longhandProperties);
  }
  
  /**
   * Color is checked first, then identifiers against a fixed set of keyword codes. An identifier
   * outside that set still falls through to the numeric tests. currentNumericPartIndex counts the
   * numeric parts already seen: 0 allows an offset and 1 allows a width, so a third length as in
   * 1pt 2pt 3pt is invalid.
   */
  private short classifyPart(CSSValueImpl component, int currentNumericPartIndex) {
    if (component.isColor()) {
      return COLOR_TYPE;
    } else if (component.isIdentifier()) {
      // identifiers that are valid alignment keywords
      switch (component.getNumericalStringValue()) {
        case 164:
        case 166:
        case 326:
        case 327:
        case 378:
        case 379:
        case 409:
        case 444:
        case 580:
          return ALIGN_TYPE;
      }
    }
    if (currentNumericPartIndex == 0 && (component.isLengthOrPercentage() || component.isCalcFunction())) {
      return OFFSET_TYPE;
    } else if (currentNumericPartIndex == 1 && component.isBorderPropertyType((short) 0)) {
      return WIDTH_TYPE;
    }
    return INVALID_TYPE;
  }

  @Override
  NonOMProperty[] expandProperty(NonOMProperty shortHandProperty) {
    final CSSValueImpl shortHandValue = shortHandProperty.getValue();
    final NonOMProperty[] result = copyProperties(defaultProperties);
    if (shortHandValue.isNumericalStringValue((short) 1)) { // just return defaults
      return result;
    } else if (shortHandValue.isValueList()) {
      int numericPartIndex = 0;
      List<CSSValueImpl> alignValues = null;
      for (int i = 0; i < shortHandValue.getLength(); i++) {
        final CSSValueImpl value = (CSSValueImpl) shortHandValue.item(i);
        final short type = classifyPart(value, numericPartIndex);
        // Offset and width advance the numeric counter and then share the store with color, and a
        // later color replaces an earlier one. Any invalid part rejects the whole shorthand with
        // null.
        switch (type) {
          case OFFSET_TYPE:
          case WIDTH_TYPE:
            numericPartIndex++;
          case COLOR_TYPE:
            result[type] = shortHandProperty.copy(longhandProperties[type], value);
            break;
          case ALIGN_TYPE:
            if (alignValues == null) {
              alignValues = new LinkedList<CSSValueImpl>();
            }
            alignValues.add(value);
            break;
          case INVALID_TYPE:
            return null;
        }
      }
      // All alignment keywords are gathered and stored together. Several keywords are joined into
      // one value with the false flag.
      if (alignValues != null) {
        final CSSValueImpl align;
        if (alignValues.size() > 1) {
          align = new CSSValueImpl(alignValues.toArray(new CSSValueImpl[alignValues.size()]), false);
        } else {
          align = alignValues.get(0);
        }
        result[ALIGN_TYPE] = shortHandProperty.copy(longhandProperties[ALIGN_TYPE], align);
      }
    } else {
      // A single non-list value is classified as the first numeric part, so a lone length sets the
      // offset.
      final short type = classifyPart(shortHandValue, 0);
      if (type == INVALID_TYPE) {
        return null;
      }
      result[type] = shortHandProperty.copy(longhandProperties[type], shortHandValue);
    }
    return result;
  }

}
