package com.dallator.css.dom;

import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.CssUnits;
import com.dallator.css.parser.LexicalUnitImpl;

import java.util.EnumSet;
import java.util.Set;

/**
 * A parsed calc() expression together with the units and range a property accepts. resolve turns
 * it into a final value against a base value.
 */
public final class CalcValue {

  public static final Set<CssUnit> TYPE_SET_PIXEL = EnumSet.of(CssUnit.PX);
  public static final Set<CssUnit> TYPE_SET_PIXEL_AND_NUMBER = EnumSet.of(CssUnit.PX, CssUnit.INTEGER, CssUnit.NUMBER);
  public static final Set<CssUnit> TYPE_SET_NUMBER = EnumSet.of(CssUnit.INTEGER, CssUnit.NUMBER);
  public static final Set<CssUnit> TYPE_SET_INTEGER = EnumSet.of(CssUnit.INTEGER);
  public static final Set<CssUnit> TYPE_SET_RADIAN = EnumSet.of(CssUnit.RAD);

  /**
   * In resolve only RANGE_NON_NEGATIVE changes the result; other ranges pass through unchanged.
   */
  public static final byte RANGE_UNDEFINED = 0;
  public static final byte RANGE_NON_NEGATIVE = 1;
  public static final byte RANGE_INTEGER = 2;

  private final CssUnit unit;
  private final RelativeValueResolver resolver;
  private final Set<CssUnit> allowedUnits;
  private final float minValue;
  private final float maxValue;
  private final short range;
  private final CalcTree calcTree;

  public CalcValue(CalcTree calcTree, CssUnit calculatedType, RelativeValueResolver resolver, Set<CssUnit> allowedUnits, float minValue, float maxValue, byte range) {
    this.calcTree = calcTree;
    this.unit = calculatedType;
    this.resolver = resolver;
    this.allowedUnits = allowedUnits;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.range = (short) range;
  }

  /**
   * Builds the value from the parameters of a calc() function. The calculated type is a SAC
   * lexical unit type (an unknown code, such as the empty value, means no unit). Relative lengths
   * in the parameters are resolved through the given resolver first, when there is one.
   */
  public CalcValue(LexicalUnitImpl functionParams, short calculatedType, ComputedCSSStyleDeclaration.RelativeUnitResolver resolver,
      Set<CssUnit> allowedUnits, float minValue, float maxValue, byte range) {
    this(new CalcTree(resolver != null ? LexicalUnitImpl.resolveRelativeChain(functionParams, resolver) : functionParams),
        CssUnits.unitBySacType(calculatedType), null, allowedUnits, minValue, maxValue, range);
  }

  public boolean isAbsolute() {
    return this.calcTree != null && !this.calcTree.isPercentage();
  }

  public boolean isPercentage() {
    return this.calcTree != null && this.calcTree.isPercentage();
  }

  public boolean isSimplePercentage() {
    return this.calcTree != null ? this.calcTree.isSimplePercentage() : false;
  }

  public float getSimplePercentageValue() {
    return this.calcTree != null ? this.calcTree.getSimplePercentage() : 0;
  }

  public CalcResult resolve(float baseValue) {
    CalcResult ret = evaluate(baseValue);
    // A percentage result is applied to the base and takes the unit given at construction. For
    // example, 50% of base 200 gives 100.
    if (ret.unit == CssUnit.PERCENTAGE) {
      ret.value = baseValue * ret.value / 100;
      ret.unit = unit;
    }
    // On failure the base value is returned with no unit. The check below then marks it invalid,
    // because null is in no unit set.
    if (ret.invalid) {
      ret.value = baseValue;
      ret.unit = null;
    }
    // When only INTEGER is allowed, any number result is rounded. Math.round rounds halves up, so
    // 2.5 becomes 3 and -2.5 becomes -2.
    if (TYPE_SET_INTEGER.equals(allowedUnits) && TYPE_SET_NUMBER.contains(ret.unit)) {
      // a little trick to support only integers without using only lengths...
      // we can assume that only integer is allowed at this point (no other number types involved).
      ret.value = Math.round(ret.value);
      ret.unit = CssUnit.INTEGER;
    } else if (!allowedUnits.contains(ret.unit)) {
      ret.value = baseValue;
      ret.invalid = true;
    }
    // Clamping runs last and also applies to fallback values, so a negative base yields 0.
    if (range == RANGE_NON_NEGATIVE && ret.value < 0) {
      ret.value = 0;
    }
    return ret;
  }

  public CalcResult evaluate(float baseValue) {
    // Without a tree the result is invalid, with value 0 and no unit.
    if (calcTree == null) {
      CalcResult result = new CalcResult();
      result.invalid = true;
      return result;
    }
    return calcTree.resolve(baseValue, resolver, minValue, maxValue);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[").append(getClass().getSimpleName()).append(": ");
    if (calcTree != null) {
      sb.append(calcTree.toString());
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Checks if a lexical unit of type parameter list contains a unit inside that would be "fr".
   *
   * @param l the lexical unit, a parameter list or a sub expression
   * @return <code>true</code> if a unit is found that is not valid according to CSS grid
   */
  public static boolean containsInvalidUnit(LexicalUnitImpl l) {
    LexicalUnitImpl unit = l;
    // A parenthesized unit is checked through its parameters; otherwise the unit itself and its
    // following siblings are checked.
    return unit == null ? false : containsFractionUnit(unit.isParenthesized() ? unit.getParameters() : unit);
  }

  /**
   * Returns the {@link CalcValue} <i>range</i> for a given property.
   * <p>
   * One can distinguish only between {@link CalcValue#RANGE_INTEGER} or everything else to keep it simple.
   * </p>
   *
   * @param p the property in question
   * @return the range
   */
  public static byte getCalcValueRange(CssProperty p) {
    // determine property
    if (p != null) {
      // The listed sizes must not go negative. Every other property, and null, gets RANGE_INTEGER.
      switch (p) {
        case WIDTH:
        case MIN_WIDTH:
        case MAX_WIDTH:
        case HEIGHT:
        case MIN_HEIGHT:
        case MAX_HEIGHT:
        case BORDER_TOP_WIDTH:
        case BORDER_BOTTOM_WIDTH:
        case BORDER_LEFT_WIDTH:
        case BORDER_RIGHT_WIDTH:
        case BORDER_TOP_LEFT_RADIUS:
        case BORDER_TOP_RIGHT_RADIUS:
        case BORDER_BOTTOM_LEFT_RADIUS:
        case BORDER_BOTTOM_RIGHT_RADIUS:
        case PADDING_TOP:
        case PADDING_BOTTOM:
        case PADDING_LEFT:
        case PADDING_RIGHT:
        case COLUMN_WIDTH:
        case OUTLINE_WIDTH:
        case BORDER_SPACING:
        case ROW_GAP:
        case COLUMN_GAP:
          return RANGE_NON_NEGATIVE;
        default:
          break;
      }
    }

    return RANGE_INTEGER;
  }

  /**
   * Checks for the presence of "fr" units in a calc expression. It is assumed that
   * the relation between invalid and valid nodes is "next sibling"!
   *
   * @param l the mathematical expression lexical unit.
   * @return <code>true</code> if <code>l</code> or any next sibling
   * contains a "fr" inside a calc expression.
   */
  private static boolean containsFractionUnit(LexicalUnitImpl l) {
    // Walks the sibling chain and descends into sub-values and parameters, stopping at the first
    // FR unit.
    for (LexicalUnitImpl u = l; u != null; u = ((LexicalUnitImpl)u.getNextLexicalUnit())) {
      short type = u.getLexicalUnitType();
      if (u.getUnitType() == CssUnit.FR) {
        return true;
      }
      LexicalUnitImpl sub = null;
      if (type == 40) {
        sub = (LexicalUnitImpl) u.getSubValues();
      } else if (type == 41) {
        sub = u.getParameters();
      }
      if (sub != null && containsFractionUnit(sub)) {
        return true;
      }
    }
    return false;
  }
}
