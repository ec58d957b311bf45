/*
 * Applies one parsed CSS transform function to an AffineTransform for a given layout box. apply
 * dispatches on the type to a per-function method. That method resolves either a single argument
 * through resolveValue or a fixed-size argument array through resolveValues, guided by an ArgSpec.
 * Both paths end in resolveNumber, which turns plain values, translation percentages and absolute
 * calc expressions into floats, using the box's view root for dpi and layout units and its margin
 * box for percentages. An argument that cannot be resolved yields NaN or null, and the transform
 * is then left unchanged.
 */
package com.dallator.xml.core.view.transform;

import com.dallator.css.CssUnit;
import com.dallator.css.dom.CalcResult;
import com.dallator.css.dom.CalcValue;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;

/**
 * A transform function.
 *
 */
public final class TransformFunction {

//### CONSTANTS

  private static final ArgSpec translateSpec =
          new ArgSpec(2, ValueType.TRANSLATION_VALUE, RepeatMode.ZERO);
  /**
   * scale repeats a lone argument for both axes, so scale(2) resolves to (2, 2); translate and
   * skew instead pad the missing second argument with zero.
   */
  private static final ArgSpec scaleSpec =
          new ArgSpec(2, ValueType.NUMBER, RepeatMode.REPEAT);
  private static final ArgSpec skewSpec =
          new ArgSpec(2, ValueType.ANGLE, RepeatMode.ZERO);
  /**
   * Six unitless numbers in matrix(a, b, c, d, e, f) order. A single value is refused because
   * FORBIDDEN allows no padding, and only the last two entries are converted to layout units.
   */
  private static final ArgSpec matrixSpec =
          new MatrixArgSpec();

  /** Zero value to pad arguments. */
  private static final ComputedValue zeroLength = ValueFactoryImpl.plainFactory
          .createDimension(0, CssUnit.NUMBER);

//### ENUMERATIONS

  private enum ValueType {
    /** A unitless number. */
    NUMBER,
    /** A length or 0. */
    TRANSLATION_VALUE,
    /** An angle. */
    ANGLE
  }

  /**
   * Tells resolveNumber which margin-box dimension a translation percentage refers to; NONE makes
   * a percentage resolve to 0.
   */
  private enum Axis {
    NONE, X, Y
  }

  private enum RepeatMode {
    /** Pad to given size with 0. */
    ZERO,
    /** Repeat the single entry. */
    REPEAT,
    /** Exact number of arguments. */
    FORBIDDEN
  }


//### ATTRIBUTES

  /** Transform function. */
  private final TransformType type;

  /** Argument. */
  private final ComputedValue value;


//### CONSTRUCTOR

  /**
   * Creates a new transform function.
   *
   * @param type function type.
   * @param value argument value(s).
   */
  public TransformFunction(TransformType type, ComputedValue value) {
    // Both fields are required, so the apply methods never check for null.
    this.type = Objects.requireNonNull(type);
    this.value = Objects.requireNonNull(value);
  }


//### ACCESSORS

  /**
   * Returns the function type.
   *
   * @return function type.
   */
  public TransformType getType() {
    return type;
  }


//### ACTIONS

  /**
   * Applies this transform function to the given transform.
   *
   * @param box target box.
   * @param trans transform to be updated.
   */
  public void apply(LayoutBox box, AffineTransform trans) {
    // Each case multiplies onto the right of trans, so when a list is applied in order the first
    // listed function ends up outermost. The 3D and perspective cases and rotateX/rotateY leave
    // trans unchanged, and rotateZ behaves exactly like rotate.
    switch (type) {
      case MATRIX:
        applyMatrix(box, trans);
        break;
      case MATRIX3D:
        applyMatrix3d(box, trans);
        break;
      case TRANSLATE:
        applyTranslate(box, trans);
        break;
      case TRANSLATE3D:
        applyTranslate3d(box, trans);
        break;
      case TRANSLATEX:
        applyTranslateX(box, trans);
        break;
      case TRANSLATEY:
        applyTranslateY(box, trans);
        break;
      case TRANSLATEZ:
        applyTranslateZ(box, trans);
        break;
      case SCALE:
        applyScale(box, trans);
        break;
      case SCALE3D:
        applyScale3d(box, trans);
        break;
      case SCALEX:
        applyScaleX(box, trans);
        break;
      case SCALEY:
        applyScaleY(box, trans);
        break;
      case SCALEZ:
        applyScaleZ(box, trans);
        break;
      case ROTATE:
        applyRotate(box, trans);
        break;
      case ROTATE3D:
        applyRotate3d(box, trans);
        break;
      case ROTATEX:
        applyRotateX(box, trans);
        break;
      case ROTATEY:
        applyRotateY(box, trans);
        break;
      case ROTATEZ:
        applyRotateZ(box, trans);
        break;
      case SKEW:
        applySkew(box, trans);
        break;
      case SKEWX:
        applySkewX(box, trans);
        break;
      case SKEWY:
        applySkewY(box, trans);
        break;
      case PERSPECTIVE:
        applyPerspective(box, trans);
        break;
    }
  }

  private void applyMatrix(LayoutBox box, AffineTransform trans) {
    float[] input = resolveValues(box, matrixSpec);
    if (input != null) {
      // AffineTransform reads a six-entry float array as m00, m10, m01, m11, m02, m12, which is
      // the CSS argument order, so input passes straight through.
      trans.concatenate(new AffineTransform(input));
    }
  }

  private void applyMatrix3d(LayoutBox box, AffineTransform trans) {
    // not supported
  }

  private void applyTranslate(LayoutBox box, AffineTransform trans) {
    // Lengths arrive in layout units. A percentage x is taken of the margin-box width and y of its
    // height, so 50% on a box 200 wide gives 100.
    float[] input = resolveValues(box, translateSpec);
    if (input != null) {
      trans.translate(input[0], input[1]);
    }
  }

  private void applyTranslate3d(LayoutBox box, AffineTransform trans) {
    // not supported
  }

  private void applyTranslateX(LayoutBox box,
                               AffineTransform trans) {
    // Axis X makes a percentage resolve against the margin-box width; a list of arguments yields
    // NaN and the call is skipped.
    float input = resolveValue(box, ValueType.TRANSLATION_VALUE, Axis.X);
    if (!Float.isNaN(input)) {
      trans.translate(input, 0);
    }
  }

  private void applyTranslateY(LayoutBox box,
                               AffineTransform trans) {
    float input = resolveValue(box, ValueType.TRANSLATION_VALUE, Axis.Y);
    if (!Float.isNaN(input)) {
      trans.translate(0, input);
    }
  }

  private void applyTranslateZ(LayoutBox box, AffineTransform trans) {
    // not supported
  }

  private void applyScale(LayoutBox box, AffineTransform trans) {
    float[] input = resolveValues(box, scaleSpec);
    if (input != null) {
      trans.scale(input[0], input[1]);
    }
  }

  private void applyScale3d(LayoutBox box, AffineTransform trans) {
    // not supported
  }

  private void applyScaleX(LayoutBox box, AffineTransform trans) {
    // The unitless factor is used as is, so scaleX(0.5) halves x and keeps y.
    float input = resolveValue(box, ValueType.NUMBER, Axis.NONE);
    if (!Float.isNaN(input)) {
      trans.scale(input, 1);
    }
  }

  private void applyScaleY(LayoutBox box, AffineTransform trans) {
    float input = resolveValue(box, ValueType.NUMBER, Axis.NONE);
    if (!Float.isNaN(input)) {
      trans.scale(1, input);
    }
  }

  private void applyScaleZ(LayoutBox box, AffineTransform trans) {
    // not supported
  }

  private void applyRotate(LayoutBox box, AffineTransform trans) {
    // Angles resolve in radians, so rotate(90deg) passes about 1.5708 and the rotation pivots on
    // the current origin of trans.
    float input = resolveValue(box, ValueType.ANGLE, Axis.NONE);
    if (!Float.isNaN(input)) {
      trans.rotate(input);
    }
  }

  private void applyRotate3d(LayoutBox box, AffineTransform trans) {
    // not supported
  }

  private void applyRotateX(LayoutBox box, AffineTransform trans) {
    // not supported
  }

  private void applyRotateY(LayoutBox box, AffineTransform trans) {
    // not supported
  }

  private void applyRotateZ(LayoutBox box, AffineTransform trans) {
    float input = resolveValue(box, ValueType.ANGLE, Axis.NONE);
    if (!Float.isNaN(input)) {
      trans.rotate(input);
    }
  }

  private void applySkew(LayoutBox box, AffineTransform trans) {
    float[] input = resolveValues(box, skewSpec);
    if (input != null) {
      // shear takes the tangents of the angles, so skew(45deg) gives an x shear of 1 and, with the
      // padded zero, a y shear of 0.
      trans.shear(Math.tan(input[0]), Math.tan(input[1]));
    }
  }

  private void applySkewX(LayoutBox box, AffineTransform trans) {
    float input = resolveValue(box, ValueType.ANGLE, Axis.NONE);
    if (!Float.isNaN(input)) {
      trans.shear(Math.tan(input), 0);
    }
  }

  private void applySkewY(LayoutBox box, AffineTransform trans) {
    float input = resolveValue(box, ValueType.ANGLE, Axis.NONE);
    if (!Float.isNaN(input)) {
      trans.shear(0, Math.tan(input));
    }
  }

  private void applyPerspective(LayoutBox box, AffineTransform trans) {
    // not supported
  }

  /**
   * Only a single non-list value is accepted, and a list returns NaN. With repeatable false, a
   * length is still converted to layout units by resolveNumber, while a number or angle stays raw.
   */
  private float resolveValue(LayoutBox box, ValueType valueType, Axis axis) {
    if (!value.isValueList()) {
      ViewRoot layoutContext = box.getLayoutContext();
      float dpi = layoutContext.getDpi();
      return resolveNumber(value, valueType, dpi, layoutContext, box, axis,
              false);
    }
    return Float.NaN;
  }

  /**
   * The length check also covers the null returned by collectArgs. A single unresolvable argument
   * discards the whole function, because the method returns null.
   */
  private float[] resolveValues(LayoutBox box, ArgSpec spec) {
    ComputedValue[] args = collectArgs(spec.getCount(),
		spec.getRepeat());
    if ((args != null) && (args.length == spec.getCount())) {
      ViewRoot layoutContext = box.getLayoutContext();
      float dpi = layoutContext.getDpi();
      float[] resolved = new float[spec.getCount()];
      for (int i = 0, n = args.length; i < n; i++) {
        // The position sets both the axis (translation x, then y) and, for matrix, whether the
        // value becomes layout units.
        float num = resolveNumber(args[i], spec.typeAt(i), dpi, layoutContext,
                box, axisFor(spec.typeAt(i), i), spec.isRepeatable(i));
        if (Float.isNaN(num)) {
          return null;
        }
        resolved[i] = num;
      }
      return resolved;
    }
    return null;
  }

  private float resolveNumber(ComputedValue number, ValueType valueType,
                              float dpi, ViewRoot layoutContext,
                              LayoutBox box, Axis axis, boolean repeatable) {
    CssUnit nativeUnit = toUnit(valueType);
    // Values convertible to the native unit (px, rad or unitless) are read in it. Lengths and
    // repeatable positions are then mapped to layout units; everything else is returned raw.
    if (number.isFloatValue(nativeUnit, dpi)) {
      if (!repeatable && !number.isLength()) {
        return number.getFloatValue(nativeUnit, dpi);
      } else {
        return layoutContext.toLayoutUnits(number.getFloatValue(nativeUnit, dpi));
      }
    } else if ((valueType == ValueType.TRANSLATION_VALUE) &&
            number.isPercentage()) {
      // Percentages are accepted only for translations, e.g. translateY(25%) on a margin box 80
      // high gives 20.
      float rel = number.getFloatValue(CssUnit.PERCENTAGE) / 100;
      switch (axis) {
        case X:
          return box.getMarginBoxWidth() * rel;
        case Y:
          return box.getMarginBoxHeight() * rel;
        default:
          return 0;
      }
    } else if (number.isCalcFunction()) {
      // Only calc expressions that CalcValue reports as absolute are resolved. Their result is
      // converted to layout units only at repeatable positions.
      Set<CssUnit> units = typeSet(valueType);
      CalcValue calcValue = new CalcValue(number.getCalcTree(), null, null,
              units, dpi, layoutContext.getScaleFactor(), (byte) 2);
      if (calcValue.isAbsolute()) {
        CalcResult res = calcValue.resolve(0);
        if (res.isValid()) {
          if (repeatable) {
            return layoutContext.toLayoutUnits(res.getValue());
          } else {
            return res.getValue();
          }
        }
      }
    }
    return Float.NaN;
  }

  /**
   * Builds exactly min arguments. For a list, items carrying an operator are dropped, and the
   * remaining items must number exactly min, so three plain items against a min of 2 give null. A
   * single value is spread by the repeat mode: REPEAT copies it into every slot, and ZERO puts it
   * first with zeros after. FORBIDDEN accepts it only when min is 1.
   */
  private ComputedValue[] collectArgs(int min, RepeatMode repetMode) {
    if (value.isValueList()) {
      int count = value.getItemCount();
      ArrayList values = new ArrayList();
      for (int i = 0; i < count; i++) {
        ComputedValue value = this.value.getItemAt(i);
        if (value.getOperator() == null) {
          values.add(value);
        }
      }
      if (values.size() == min) {
        return (ComputedValue[])values.toArray(new ComputedValue[min]);
      } else {
        return null;
      }
    } else if ((repetMode != RepeatMode.FORBIDDEN) || (min == 1)) {
      ComputedValue[] values = new ComputedValue[min];
      for (int i = 0; i < min; i++) {
        values[i] =
                ((i == 0) || (repetMode == RepeatMode.REPEAT)) ? value :
                        zeroLength;
      }
      return values;
    } else {
      return null;
    }
  }

  /**
   * Only translation arguments get an axis: position 0 is X and position 1 is Y.
   */
  private Axis axisFor(ValueType valueType, int pos) {
    if (valueType == ValueType.TRANSLATION_VALUE) {
      switch (pos) {
        case 0:
          return Axis.X;
        case 1:
          return Axis.Y;
      }
    }
    return Axis.NONE;
  }

  /**
   * The unit each value type is read in; angles in radians feed Math.tan and
   * AffineTransform.rotate directly.
   */
  private CssUnit toUnit(ValueType valueType) {
    switch (valueType) {
      case NUMBER:
        return CssUnit.NUMBER;
      case TRANSLATION_VALUE:
        return CssUnit.PX;
      case ANGLE:
        return CssUnit.RAD;
    }
    return null;
  }

  /**
   * The result types a calc expression may have for each value type, passed to CalcValue.
   */
  private Set<CssUnit> typeSet(ValueType valueType) {
    switch (valueType) {
      case NUMBER:
        return CalcValue.TYPE_SET_NUMBER;
      case TRANSLATION_VALUE:
        return CalcValue.TYPE_SET_PIXEL;
      case ANGLE:
        return CalcValue.TYPE_SET_RADIAN;
    }
    return null;
  }

//### INNER CLASSES

  private static class ArgSpec {

    private final int count;
    private final ValueType type;
    private final RepeatMode repeat;

    public ArgSpec(int count, ValueType type, RepeatMode repeat) {
      this.count = count;
      this.type = type;
      this.repeat = repeat;
    }

    /**
     * Every position shares the single type given to the constructor.
     */
    public ValueType typeAt(int pos) {
      return type;
    }

    public RepeatMode getRepeat() {
      return repeat;
    }

    public int getCount() {
      return count;
    }

    /**
     * No position is repeatable here, so resolved numbers stay raw unless they are lengths.
     */
    public boolean isRepeatable(int pos) {
      return false;
    }

  }

  private static class MatrixArgSpec extends ArgSpec {

    public MatrixArgSpec() {
      super(6, ValueType.NUMBER, RepeatMode.FORBIDDEN);
    }

    @Override
    public boolean isRepeatable(int pos) {
      // Positions 4 and 5 are the e and f translation terms, which resolveNumber converts to
      // layout units.
      return (pos == 4) || (pos == 5);
    }

  }

}
