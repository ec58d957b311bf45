package com.dallator.xml.core.view.css.gradient;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;

/**
 * Reads the CSS value of a gradient definition property.
 * Offers methods for reading the values of the specific gradients.
 *
 */
public class ValueReader {

  private final CSSValueImpl[] values;

  /**
   * Creates a new value reader for the specified values.
   *
   * @param values The gradient's CSS values to read.
   */
  public ValueReader(final CSSValueImpl[] values) {
    // Fails fast here, so later methods never test the array for null.
    if (values == null) {
      throw new IllegalArgumentException("value list may not be null");
    }
    this.values = values;
  }

  /**
   * Retrieves the number of values read by this reader.
   *
   * @return The number of CSS values.
   */
  public final int getCount() {
    return values.length;
  }

  /**
   * Retrieves the CSS value at the specified index.
   *
   * @param index The index of the value to retrieve.
   * @return The <code>CSSValueImpl</code> representing the property's value at the specified index,
   *         or <i>null</i> if such an element does not exist.
   */
  public final CSSValueImpl getValue(final int index) {
    CSSValueImpl value = null;
    // Indexes past the end yield null; negative indexes are not guarded.
    if (index < values.length) {
      value = values[index];
    }
    return value;
  }

  /**
   * Retrieves one of the specified keyword(s) from the value at the specified index.
   *
   * @param index The index of the value to retrieve.
   * @param keywords The keywords one of which to return that are present at the specified index.
   * @return The keyword,
   *         or <i>null</i> if such a value does not exist at the specified index,
   *         or it does not match any of the specified keywords.
   */
  public final String getKeyword(final int index, final String[] keywords) {
    String keyword = null;
    CSSValueImpl value = getValue(index);
    if (value != null && value.isString()) {
      String valueStr = value.getStringValue();
      // The third argument makes the match case-insensitive; the value's own spelling is returned.
      if (StringUtils.arrayContains(keywords, valueStr, true)) {
        keyword = valueStr;
      }
    }
    return keyword;
  }

  /**
   * Retrieves the angle present at the specified index.
   *
   * @param index The index of the value to retrieve.
   * @return The value as <code>float</code> in degrees,
   *         or <code>Float.NaN</code> if such a value does not exists at the specified index
   *         or is not an angle.
   */
  public final float getFloat(final int index) {
    // only angle values are accepted
    float result = Float.NaN;
    CSSValueImpl value = getValue(index);
    if (isNumeric(value)) {
      // The value is requested in the unit passed here, so getFloat reports every accepted angle
      // unit in that one unit.
      result = value.getFloatValue((short) 11);
    }
    return result;
  }

  /**
   * Retrieves a color value from the specified index.
   *
   * @param index The index of the value to retrieve.
   * @param boxView The view to parse the color with.
   * @return The parsed color,
   *         or <i>null</i> if such a value does not exist at the specified index.
   */
  public final Color getColor(final int index, final BoxView boxView) {
    Color color = null;
    CSSValueImpl value = getValue(index);
    if (value != null && value.isColorOrTransparent()) {
      // Color resolution is left to the box view.
      color = boxView.parseColor(value);
    }
    return color;
  }

  /**
   * Retrieves a length value from the specified index.
   *
   * @param index The index of the value to retrieve.
   * @param boxView The view to create a length from.
   * @return The parsed length value,
   *         or <i>null</i> if such a value does not exist at the specified index
   *         or if the value is not a length token.
   */
  public final CssLength getLength(final int index, final BoxView boxView) {
    CssLength result = null;
    CSSValueImpl value = getValue(index);
    if (value != null && value.isLength()) {
      ViewRoot viewRoot = boxView.getViewRoot();
      // Reference lengths for percentages are set later, by the consumer, through
      // setReferenceLength.
      result = new CssLength(value, viewRoot.getCssPixelResolution(), viewRoot.getPixelConversionFactor());
    }
    return result;
  }

  /**
   * Parses a length or percentage value from the specified index.
   *
   * @param index The index of the value to retrieve.
   * @param boxView The view to create a length from.
   * @return The parsed length value,
   *         or <i>null</i> if such a value does not exist at the specified index
   *         or if the value is not a length or percent token.
   */
  public final CssLength getLengthOrPercentage(final int index, final BoxView boxView) {
    CssLength result = null;
    CSSValueImpl value = getValue(index);
    if (value != null && value.isLengthOrPercentage()) {
      ViewRoot viewRoot = boxView.getViewRoot();
      result = new CssLength(value, viewRoot.getCssPixelResolution(), viewRoot.getPixelConversionFactor());
    }
    return result;
  }

  /**
   * Parses a single background position value from the specified index.
   *
   * @param index The index of the value to retrieve.
   * @param boxView The view to create a length from.
   * @return The parsed length value,
   *         or <i>null</i> if such a value does not exist at the specified index
   *         or if the value is not a background position token.
   */
  public final CssLength getBackgroundPosition(final int index, final BoxView boxView) {
    CssLength result = null;
    CSSValueImpl value = getValue(index);
    if (value != null && value.isBackgroundSinglePosition()) {
      if (value.isIdentifier()) {
        // position keywords are mapped to percentages
        switch (value.getNumericalStringValue()) {
          case 159:
          case 162:
            value = ComputedCSSStyleDeclarationStatics.VALUE_0PERCENT;
            break;
          case 160:
          case 161:
            value = ComputedCSSStyleDeclarationStatics.VALUE_100PERCENT;
            break;
          case 163:
            value = ComputedCSSStyleDeclarationStatics.VALUE_50PERCENT;
            break;
          default:
            // no action for any other keywords
        }
      }
      ViewRoot viewRoot = boxView.getViewRoot();
      result = new CssLength(value, viewRoot.getCssPixelResolution(), viewRoot.getPixelConversionFactor());
    }
    return result;
  }

  // Checks whether the value is an angle (degrees, radians or gradians).
  private boolean isNumeric(CSSValueImpl value) {
    boolean isNumeric = false;
    if (value != null) {
      // Only the three angle primitive types count as numeric here; plain numbers and lengths do
      // not.
      switch (value.getPrimitiveType()) {
        case 11:
        case 12:
        case 13:
          isNumeric = true;
          break;
      }
    }
    return isNumeric;
  }
}
