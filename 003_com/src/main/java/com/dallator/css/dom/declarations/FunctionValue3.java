/*
 * Builds function values that carry a parsed payload next to their parameter list: a calc tree, a
 * counter description, rect sides or rgb channels. The static create method reads the parameter
 * list of counter, counters, rect or rgb into the matching data class, and falls back to a plain
 * FunctionValue2 when parsing fails. createFromCssValue turns an outside CssValueExt into this
 * form. The typed getters pick the payload by function type. resolveRelative rebuilds a rect only
 * when one of its sides is relative.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CalcTree;
import com.dallator.css.dom.CounterExt;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.RGBColorExt;
import com.dallator.css.dom.RectExt;
import com.dallator.css.dom.RelativeValueResolver;
import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.css.dom.support.InitialValues;
import com.dallator.util.KeyedCache;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.DOMException;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;

/**
 * Subclass of FunctionValue2 aimed at specialized function value support.
 */
public class FunctionValue3 extends FunctionValue2 {

  /**
   * Cache key for calc values: two keys are equal when their calc trees are equal, so the cache
   * hands back one shared FunctionValue3 per distinct tree.
   */
  static class CalcValueFactory implements KeyedCache.CacheKey<FunctionValue3> {
    public CalcTree calcTree;

    @Override
    public int hashCode() {
      return calcTree.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      CalcValueFactory other = (CalcValueFactory) obj;
      return Objects.equals(calcTree, other.calcTree);
    }

    @Override
    public FunctionValue3 create() {
      // A calc value keeps no parameter list; the tree itself is the payload, and getCssText
      // prints it.
      FunctionValue3 result = new FunctionValue3(CssFunction.CALC, null, calcTree);
      if (ValueStatistics.enabled) {
        ValueStatistics.INSTANCE.recordCreatedValue(result);
      }
      return result;
    }
  }

  public static class RgbColorData implements RGBColorExt {
    private final ComputedValue  red;

    private final ComputedValue  green;
    private final ComputedValue  blue;
    private final ComputedValue  alpha;

    /**
     * Items that carry an operator, such as commas, are skipped. The first three plain items
     * become red, green and blue, and a fourth becomes alpha. For example "10, 20, 30" gives
     * gotValues 3 with alpha left at the default one.
     */
    static RgbColorData fromItems(ComputedValue items) {
      ComputedValue colr = null;
      ComputedValue colg = null;
      ComputedValue colb = null;
      // Alpha defaults to the number one, so a three-channel colour still has a non-null alpha,
      // which isInvalid requires.
      ComputedValue cola = InitialValues.oneNumber;
      int gotValues = 0;
      for (int i = 0; i < items.getItemCount(); i++) {
        ComputedValue valCur = items.getItemAt(i);
        if (valCur.getOperator() == null) {
          switch (gotValues) {
            case 0:
              colr = valCur;
              break;
            case 1:
              colg = valCur;
              break;
            case 2:
              colb = valCur;
              break;
            case 3:
              cola = valCur;
              break;
            default:
              // A fifth plain item makes the list unusable as rgb, and create then falls back to a
              // plain function value.
              return null;
          }
          gotValues++;
        }
      }
      if (gotValues < 3) {
        return null;
      }
      return new RgbColorData(colr, colg, colb, cola);
    }

    private RgbColorData(ComputedValue red, ComputedValue green, ComputedValue blue, ComputedValue alpha) {
      this.red = red;
      this.green = green;
      this.blue = blue;
      this.alpha = alpha;
    }

    /**
     * True only for a number below 1 or a percentage below 100. Any other kind of alpha, calc
     * included, counts as opaque here and is left out of toString.
     */
    private boolean hasVisibleAlpha() {
      if (alpha.isNumber()) {
        return alpha.getRawFloatValue() < 1.0f;
      }
      if (alpha.isPercentage()) {
        return alpha.getRawFloatValue() < 100f;
      }
      return false;
    }

    @Override
    public ComputedValue getRed() {
      return red;
    }

    @Override
    public ComputedValue getGreen() {
      return green;
    }

    @Override
    public ComputedValue getBlue() {
      return blue;
    }

    @Override
    public ComputedValue getAlpha() {
      return alpha;
    }

    @Override
    public int hashCode() {
      return Objects.hash(alpha, blue, green, red);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      RgbColorData other = (RgbColorData) obj;
      return Objects.equals(alpha, other.alpha) && Objects.equals(blue, other.blue) && Objects.equals(green, other.green) && Objects.equals(red, other.red);
    }

    @Override
    public String toString() {
      StringBuilder result = new StringBuilder();
      result.append("rgb(");
      result.append(red).append(", ");
      result.append(green).append(", ");
      result.append(blue);
      if (hasVisibleAlpha()) {
        result.append(", ").append(alpha);
      }
      result.append(")");
      return result.toString();
    }

    /**
     * Each of the four channels must be non-null and a number, percentage or calc; anything else
     * makes the colour invalid, and createRgbValue then yields null.
     */
    static boolean isInvalid(RGBColorExt color) {
      for (int i = 0; i < 4; i++) {
        CssValueExt item = null;
        switch (i) {
          case 0:
            item = color.getRed();
            break;
          case 1:
            item = color.getGreen();
            break;
          case 2:
            item = color.getBlue();
            break;
          case 3:
            item = color.getAlpha();
            break;
          default:
            break;
        }
        if (item == null || !(item.isNumber() || item.isPercentage() || item.isCalcFunction())) {
          // something weird, leave as value-list
          return true;
        }
      }
      return false;
    }
  }

  public static class RectData implements RectExt {
    private final ComputedValue left;
    private final ComputedValue top;
    private final ComputedValue right;
    private final ComputedValue bottom;

    /**
     * An existing RectData is returned as is. Any other RectExt has each side converted through
     * the factory in the rect context.
     */
    static RectData fromRect(RectExt rect, ValueFactoryImpl factory) {
      if (rect instanceof RectData) {
        return (RectData) rect;
      }
      ComputedValue left = factory.createValue(rect.getLeft(), CssFunction.RECT);
      ComputedValue top = factory.createValue(rect.getTop(), CssFunction.RECT);
      ComputedValue right = factory.createValue(rect.getRight(), CssFunction.RECT);
      ComputedValue bottom = factory.createValue(rect.getBottom(), CssFunction.RECT);
      return new RectData(left, top, right, bottom);
    }

    /**
     * Even positions 0, 2, 4 and 6 give top, right, bottom and left, and each odd position must be
     * a comma operator. Sides not given stay auto. For example "1px, 2px" sets top to 1px and
     * right to 2px, leaves bottom and left auto, and a ninth item returns null.
     */
    static RectData parseRect(ComputedValue items) {
      ComputedValue top = InitialValues.autoIdent;
      ComputedValue right = InitialValues.autoIdent;
      ComputedValue bottom = InitialValues.autoIdent;
      ComputedValue left = InitialValues.autoIdent;
      boolean wantComma = false;
      for (int i = 0; i < items.getItemCount(); i++) {
        ComputedValue valCur = items.getItemAt(i);
        if (wantComma) {
          if (valCur.getOperator() != CssValueExt.OperatorType.COMMA) {
            return null;
          }
        } else {
          switch (i) {
            case 0:
              top = valCur;
              break;
            case 2:
              right = valCur;
              break;
            case 4:
              bottom = valCur;
              break;
            case 6:
              left = valCur;
              break;
            default:
              return null;
            }
        }
        // Toggling after every item keeps the value and comma positions strictly alternating.
        wantComma = !wantComma;
      }
      return new RectData(left, top, right, bottom);
    }

    private RectData(ComputedValue left, ComputedValue top, ComputedValue right, ComputedValue bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }

    @Override
    public ComputedValue getTop() {
      return top;
    }

    @Override
    public ComputedValue getRight() {
      return right;
    }

    @Override
    public ComputedValue getBottom() {
      return bottom;
    }

    @Override
    public ComputedValue getLeft() {
      return left;
    }

    /**
     * When no side is relative it returns this same instance, and resolveRelative compares
     * identity to tell whether anything changed.
     */
    public RectData resolve(RelativeValueResolver resolver) {
      if (left.isRelativeLengthOrPercentage() || top.isRelativeLengthOrPercentage() || right.isRelativeLengthOrPercentage() || bottom.isRelativeLengthOrPercentage()) {
        return new RectData(left.resolveRelative(resolver), top.resolveRelative(resolver), right.resolveRelative(resolver), bottom.resolveRelative(resolver));
      }
      return this;
    }

    @Override
    public boolean isValid()   {
      // Each side must be the auto keyword or a length; percentages and numbers make the rect
      // invalid.
      return (top.isIdentValue(CssKeyword.AUTO) || top.isLength()) && (right.isIdentValue(CssKeyword.AUTO) || right.isLength()) && (bottom.isIdentValue(CssKeyword.AUTO) || bottom.isLength())
          && (left.isIdentValue(CssKeyword.AUTO) || left.isLength());
    }

    @Override
    public int hashCode() {
      return Objects.hash(bottom, left, right, top);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      RectData other = (RectData) obj;
      return Objects.equals(bottom, other.bottom) && Objects.equals(left, other.left) && Objects.equals(right, other.right) && Objects.equals(top, other.top);
    }
  }

  /**
   * Counter and counters keep their original parameters. Rect and rgb get a rebuilt parameter list
   * made from the parsed data. Any parse failure, or an rgb that createRgbValue rejects, leads to
   * the plain FunctionValue2 at the end.
   */
  static FunctionValue2 create(CssFunction function, ComputedValue v, ValueFactoryImpl factory) {
    if (function == CssFunction.COUNTER || function == CssFunction.COUNTERS) {
      CounterData counterData = CounterData.parseCounter(function, v);
      if (counterData != null) {
        return new FunctionValue3(function, v, counterData);
      }
    } else if (function == CssFunction.RECT) {
      RectData rectData = RectData.parseRect(v);
      if (rectData != null) {
        // The parameter list is rebuilt in top, right, bottom, left order from the parsed sides,
        // so sides left out of the source show up as auto.
        return new FunctionValue3(CssFunction.RECT, createRectValue(rectData, factory), rectData);
      }
    } else if (function == CssFunction.RGB) {
      RgbColorData rgbData = RgbColorData.fromItems(v);
      if (rgbData != null) {
        ComputedValue newV = createRgbValue(rgbData, factory);
        if (newV != null) {
          return new FunctionValue3(function, newV, rgbData);
        }
      }
    }
    return new FunctionValue2(function, v);
  }

  /**
   * Returns null when the value is not a rect, a counter or counters with counter primitive type,
   * or an rgb with rgb-colour primitive type, or when the rgb channels are invalid. Each accepted
   * case builds a parameter list and runs it through create, which parses it again.
   */
  static FunctionValue2 createFromCssValue(CssValueExt value, ValueFactoryImpl factory) {
    if (value.isFunction(CssFunction.RECT)) {
      // A value with the rect primitive type gives its sides through getRectValue; otherwise the
      // raw function parameters are used.
      if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_RECT) {
        return create(CssFunction.RECT, createRectValue(value.getRectValue(), factory), factory);
      } else {
        return create(CssFunction.RECT, factory.createValue(value.getFunctionParams()), factory);
      }
    } else if (value.isFunction(CssFunction.COUNTER) || value.isFunction(CssFunction.COUNTERS)) {
      if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_COUNTER) {
        ComputedValue params = factory.createValue(value.getFunctionParams(), value.getFunctionType());
        return create(value.getFunctionType(), params, factory);
      }
    } else if (value.isFunction(CssFunction.RGB) && value.getPrimitiveType() == CSSPrimitiveValue.CSS_RGBCOLOR) {
      ComputedValue colorValue = createRgbValue(value.getRGBColorValue(), factory);
      if (colorValue != null) {
        return create(CssFunction.RGB, colorValue, factory);
      }
    }
    return null;
  }

  /**
   * Returns null for colours that isInvalid rejects, so callers can fall back.
   */
  private static ComputedValue createRgbValue(RGBColorExt color, ValueFactoryImpl factory) {
    if (RgbColorData.isInvalid(color)) {
      return null;
    }
    List<ComputedValue> values = new ArrayList<>();
    values.add(factory.createValue(color.getRed(), CssFunction.RGB));
    values.add(factory.createValue(color.getGreen(), CssFunction.RGB));
    values.add(factory.createValue(color.getBlue(), CssFunction.RGB));
    CssValueExt alpha = color.getAlpha();
    // Alpha is appended only when it is not fully opaque or is a calc, so "rgb(1, 2, 3, 1)"
    // becomes a three-item list and "rgb(1, 2, 3, 0.5)" keeps four.
    if (alpha != null && ((alpha.isPercentage() && alpha.getRawFloatValue() < 100f) || (alpha.isNumber() && alpha.getRawFloatValue() < 1.0f) || alpha.isCalcFunction())) {
      values.add(factory.createValue(color.getAlpha(), CssFunction.RGB));
    }
    return factory.createValueList(values.toArray(new ComputedValue[values.size()]), true, CssFunction.RGB);
  }

  /**
   * Items are added in the top, right, bottom, left order that rect() uses, which differs from the
   * RectData constructor's left-first argument order.
   */
  private static ComputedValue createRectValue(RectExt rect, ValueFactoryImpl factory) {
    List<ComputedValue> values = new ArrayList<>();
    values.add(factory.createValue(rect.getTop(), CssFunction.RECT));
    values.add(factory.createValue(rect.getRight(), CssFunction.RECT));
    values.add(factory.createValue(rect.getBottom(), CssFunction.RECT));
    values.add(factory.createValue(rect.getLeft(), CssFunction.RECT));
    return factory.createValueList(values.toArray(new ComputedValue[values.size()]), true, CssFunction.RECT);
  }

  /**
   * Function types that this class gives a payload to: calc through CalcValueFactory, the other
   * four through create.
   */
  static final Set<CssFunction>    FUNCTION_TYPES = EnumSet.<CssFunction>of(CssFunction.CALC, CssFunction.COUNTER, CssFunction.COUNTERS, CssFunction.RGB, CssFunction.RECT);
  private final Object payload;

  FunctionValue3(CssFunction functionType, ComputedValue params, Object payload) {
    // The hash passed to the superclass is built from function type, parameters and payload
    // together, so values that differ only in payload hash differently.
    super(Objects.hash(functionType, params, payload), functionType, params);
    this.payload = payload;
  }

  /**
   * @return the CalcTree, if the function-type is 'calc', otherwise <code>null</code>
   */
  @Override
  public CalcTree getCalcTree() {
    // The payload is cast by function type, which holds because calc values are built only with a
    // CalcTree payload.
    if (isFunction(CssFunction.CALC)) {
      return (CalcTree) payload;
    } else {
      return null;
    }
  }

  @Override
  public RectData getRectValue() {
    if (isFunction(CssFunction.RECT)) {
      return (RectData) payload;
    } else {
      return null;
    }
  }

  @Override
  public RGBColorExt getRGBColorValue() {
    if (isFunction(CssFunction.RGB)) {
      return (RGBColorExt) payload;
    } else {
      return null;
    }
  }

  /**
   * Only a rect payload is handled here. When resolve returns a new RectData, a fresh rect
   * function is built with the value factory of the resolver's style declaration. Every other
   * case, or a rect with no relative side, goes to the superclass.
   */
  @Override
  public ComputedValue resolveRelative(RelativeValueResolver resolver) {
    if (payload instanceof RectData) {
      RectData resolved = ((RectData) payload).resolve(resolver);
      if (resolved != payload) {
        ValueFactoryImpl valueFactory = resolver.getStyleDeclaration().getValueFactory();
        ComputedValue result = valueFactory.createFunction(getFunctionType(), createRectValue(resolved, valueFactory));
        if (ValueStatistics.enabled) {
          ValueStatistics.INSTANCE.recordCreatedValue(result);
        }
        return result;
      }
    }
    return super.resolveRelative(resolver);
  }
  @Override
  public boolean isColor() { return isFunction(CssFunction.RGB); }

  @Override
  public String getCssText() {
    // Calc text is the function name followed by the calc tree in parentheses, since a calc value
    // has no parameter list for the superclass to print.
    if (isFunction(CssFunction.CALC)) {
      StringBuilder builder = new StringBuilder();
      builder.append(getFunctionType()).append("(").append(getCalcTree()).append(")");
      return builder.toString();
    }
    return super.getCssText();
  }


  public static class CounterData implements CounterExt {
    private final String         identifier;
    private final String         separator;
    /** List style value of the counter */
    private final ComputedValue styleValue;

    /**
     * Item 0 must be an identifier. For counter the style may sit at index 2. For counters index 2
     * must be a string separator and index 4 may hold the style. For example "item, '.', decimal"
     * gives identifier item, separator "." and style decimal, and any other position returns null.
     */
    static CounterData parseCounter(CssFunction functionType, ComputedValue params) {
      if (params == null) {
        return null;
      }
      String identifier = null;
      String separator = null;
      ComputedValue styleParam = null;
      boolean isCounters = functionType == CssFunction.COUNTERS;
      boolean gotParam = false;
      for (int i = 0; i < params.getItemCount(); i++) {
        ComputedValue value = params.getItemAt(i);
        // A comma is accepted only right after a parameter that set gotParam; two commas in a row,
        // or a leading comma, return null.
        if (value.getOperator() == CssValueExt.OperatorType.COMMA) {
          if (gotParam) {
            gotParam = false;
          } else {
            return null;
          }
        } else if (i == 0) {
          if (!value.isIdent()) {
            return null;
          }
          identifier = value.getStringValue();
          gotParam = true;
        } else if (isCounters) {
          if (i == 2 && value.isString()) {
            separator = value.getStringValue();
            gotParam = true;
          } else if (i == 4) {
            styleParam = value;
          } else {
            return null;
          }
        } else if (i == 2) {
          styleParam = value;
        } else {
          return null;
        }
      }
      // The identifier is always required; counters also needs its separator, while the style
      // stays optional and may be null.
      if (identifier == null || (isCounters && separator == null)) {
        // invalid
        return null;
      }
      return new CounterData(identifier, separator, styleParam);
    }

    private CounterData(String identifier, String separator, ComputedValue listStyle) {
      this.identifier = identifier;
      this.separator = separator;
      this.styleValue = listStyle;
    }

    @Override
    public String getIdentifier() {
      return identifier;
    }

    @Override
    public String getSeparator() {
      return separator;
    }

    @Override
    public String getListStyle() {
      // A plain string is returned only when isSimpleValueList accepts the style value; otherwise
      // null, and getCounterStyleValue gives the full value.
      return CssValueUtils.isSimpleValueList(styleValue) ? styleValue.getStringValue() : null;
    }

    @Override
    public ComputedValue getCounterStyleValue() {
      return styleValue;
    }

    @Override
    public int hashCode() {
      return Objects.hash(identifier, styleValue, separator);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      CounterData other = (CounterData) obj;
      return Objects.equals(identifier, other.identifier) && Objects.equals(styleValue, other.styleValue) && Objects.equals(separator, other.separator);
    }
  }

  @Override
  public CounterData getCounterValue() throws DOMException {
    // Checked with instanceof rather than function type, so any non-counter payload yields null.
    if (payload instanceof CounterData) {
      return (CounterData) payload;
    } else {
      return null;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // Beyond the inherited comparison, the payloads must match as well.
    if (!super.equals(obj))
      return false;
    FunctionValue3 other = (FunctionValue3) obj;
    return Objects.equals(payload, other.payload);
  }
}
