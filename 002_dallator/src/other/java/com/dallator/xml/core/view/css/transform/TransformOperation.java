/*
 * Holds one parsed CSS transform function and applies it to an AffineTransform that the caller
 * builds up. apply dispatches on the type to a per-function method. Methods taking one argument
 * use resolveValue, which needs a single primitive argument. Methods taking a fixed count use
 * resolveValues, which collects arguments with selectValues and converts each through
 * resolveComponent. Lengths become view pixels, angles become radians, and translation percentages
 * resolve against the box's border box. When an argument cannot be resolved, or the count is
 * wrong, the method returns without touching the matrix.
 */
package com.dallator.xml.core.view.css.transform;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.FunctionImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.css.CSSPrimitiveValue;

import java.awt.geom.AffineTransform;

/**
 * <p>
 * Purpose: representation of a (low level) affine transformation of a box, may contain several
 * values depending on the type
 * </p>
 * 
 */
public final class TransformOperation {

    /**
     * Picks the CSS unit that arguments are converted to through typeCodeOf: NUMBER uses
     * CSS_NUMBER, TRANSLATION_VALUE uses CSS_PX, and ANGLE uses CSS_RAD. Only TRANSLATION_VALUE
     * also accepts percentages.
     */
    private enum ValueKind {
        NUMBER,
        TRANSLATION_VALUE,
        ANGLE
    }

    /**
     * Tells resolveComponent which border-box dimension a translation percentage is taken from.
     * With NONE, a percentage resolves to 0.
     */
    private enum Axis {
        NONE, X, Y
    }

    /**
     * type selects the branch in apply. function supplies the raw arguments, read either as one
     * primitive value or as a value list.
     */
    private final TransformType type;
    private final FunctionImpl function;

    /**
     * Constructor for TransformOperation.
     * 
     */
    public TransformOperation(final TransformType type, final FunctionImpl function) {
        super();
        this.type = type;
        this.function = function;
    }

    /**
     * Returns the type.
     * 
     * @return TransformType
     */
    public TransformType getType() {
        return this.type;
    }

    /**
     * Apply the transformation to the transformation matrix based on the current size of the box.
     * 
     * @param box the box providing the appropriate sizes for relative lengths
     * @param trans the result of the transformation
     */
    public void apply(final BoxView box, final AffineTransform trans) {
        // Each AffineTransform call right-multiplies trans. Operations applied later therefore act
        // on points before earlier ones, which matches CSS left-to-right composition.
        switch (this.type) {
            case MATRIX:
                this.applyMatrix(box, trans);
                break;
            case MATRIX3D:
                this.applyMatrix3d(box, trans);
                break;
            case TRANSLATE:
                this.applyTranslate(box, trans);
                break;
            case TRANSLATE3D:
                this.applyTranslate3d(box, trans);
                break;
            case TRANSLATEX:
                this.applyTranslateX(box, trans);
                break;
            case TRANSLATEY:
                this.applyTranslateY(box, trans);
                break;
            case TRANSLATEZ:
                this.applyTranslateZ(box, trans);
                break;
            case SCALE:
                this.applyScale(box, trans);
                break;
            case SCALE3D:
                this.applyScale3d(box, trans);
                break;
            case SCALEX:
                this.applyScaleX(box, trans);
                break;
            case SCALEY:
                this.applyScaleY(box, trans);
                break;
            case SCALEZ:
                this.applyScaleZ(box, trans);
                break;
            case ROTATE:
                this.applyRotate(box, trans);
                break;
            case ROTATE3D:
                this.applyRotate3d(box, trans);
                break;
            case ROTATEX:
                this.applyRotateX(box, trans);
                break;
            case ROTATEY:
                this.applyRotateY(box, trans);
                break;
            case ROTATEZ:
                this.applyRotateZ(box, trans);
                break;
            case SKEW:
                this.applySkew(box, trans);
                break;
            case SKEWX:
                this.applySkewX(box, trans);
                break;
            case SKEWY:
                this.applySkewY(box, trans);
                break;
            case PERSPECTIVE:
                this.applyPerspective(box, trans);
                break;
            default:
                break;
        }
    }

    private void applyMatrix(final BoxView box, final AffineTransform trans) {
        // matrix needs exactly six numbers and never replicates a single value.
        // AffineTransform(float[]) reads them as m00, m10, m01, m11, m02, m12, which is the CSS a
        // to f order, so x' = a*x + c*y + e.
        final float[] values = this.resolveValues(box, 6, ValueKind.NUMBER, false);
        if (values != null) {
            trans.concatenate(new AffineTransform(values));
        }
    }

    private void applyMatrix3d(final BoxView box, final AffineTransform trans) {
        // TODO implement
    }

    private void applyTranslate(final BoxView box, final AffineTransform trans) {
        // A single argument is replicated for resolving, but the Y offset is then zero, so
        // translate(10px) moves by (10, 0); a percentage resolves against width for index 0 and
        // height for index 1.
        final float[] values = this.resolveValues(box, 2, ValueKind.TRANSLATION_VALUE, true);
        if (values != null) {
            trans.translate(values[0], this.function.isPrimitiveValue() ? 0.0f : values[1]);
        }
    }

    private void applyTranslate3d(final BoxView box, final AffineTransform trans) {
        // TODO implement
    }

    private void applyTranslateX(final BoxView box, final AffineTransform trans) {
        // The X axis makes a percentage resolve against the border-box width, so translateX(50%)
        // on a 200 wide box moves by 100. translateY below uses the height instead.
        final float value = this.resolveValue(box, ValueKind.TRANSLATION_VALUE, Axis.X);
        if (!Float.isNaN(value)) {
            trans.translate(value, 0.0);
        }
    }

    private void applyTranslateY(final BoxView box, final AffineTransform trans) {
        final float value = this.resolveValue(box, ValueKind.TRANSLATION_VALUE, Axis.Y);
        if (!Float.isNaN(value)) {
            trans.translate(0.0, value);
        }
    }

    private void applyTranslateZ(final BoxView box, final AffineTransform trans) {
        // TODO implement
    }

    private void applyScale(final BoxView box, final AffineTransform trans) {
        // Unlike translate and skew, the replicated second value is kept here. So scale(2) scales
        // uniformly by (2, 2), while scale(2, 3) scales by 2 and 3.
        final float[] values = this.resolveValues(box, 2, ValueKind.NUMBER, true);
        if (values != null) {
            trans.scale(values[0], values[1]);
        }
    }

    private void applyScale3d(final BoxView box, final AffineTransform trans) {
        // TODO implement
    }

    private void applyScaleX(final BoxView box, final AffineTransform trans) {
        // Only a single primitive argument is accepted. A value list resolves to NaN and leaves
        // trans unchanged.
        final float value = this.resolveValue(box, ValueKind.NUMBER, Axis.NONE);
        if (!Float.isNaN(value)) {
            trans.scale(value, 1.0);
        }
    }

    private void applyScaleY(final BoxView box, final AffineTransform trans) {
        final float value = this.resolveValue(box, ValueKind.NUMBER, Axis.NONE);
        if (!Float.isNaN(value)) {
            trans.scale(1.0, value);
        }
    }

    private void applyScaleZ(final BoxView box, final AffineTransform trans) {
        // TODO implement
    }

    private void applyRotate(final BoxView box, final AffineTransform trans) {
        // The angle arrives in radians, so rotate(90deg) passes about 1.5708. AffineTransform
        // rotates positive angles from +x toward +y.
        final float value = this.resolveValue(box, ValueKind.ANGLE, Axis.NONE);
        if (!Float.isNaN(value)) {
            trans.rotate(value);
        }
    }

    private void applyRotate3d(final BoxView box, final AffineTransform trans) {
        // TODO implement
    }

    private void applyRotateX(final BoxView box, final AffineTransform trans) {
        // TODO implement
    }

    private void applyRotateY(final BoxView box, final AffineTransform trans) {
        // TODO implement
    }

    private void applyRotateZ(final BoxView box, final AffineTransform trans) {
        // Handled exactly like rotate, as a rotation in the 2D plane.
        final float value = this.resolveValue(box, ValueKind.ANGLE, Axis.NONE);
        if (!Float.isNaN(value)) {
            trans.rotate(value);
        }
    }

    private void applySkew(final BoxView box, final AffineTransform trans) {
        // A single angle is replicated for resolving, but the Y skew is then zero, so skew(a)
        // shears x only.
        final float[] values = this.resolveValues(box, 2, ValueKind.ANGLE, true);
        if (values != null) {
            // Skew angles arrive in radians and shear takes factors, hence tan; skew(45deg, 45deg)
            // gives a shear of about 1.0 on each axis.
            trans.shear(Math.tan(values[0]), this.function.isPrimitiveValue() ? 0.0 : Math.tan(values[1]));
        }
    }

    private void applySkewX(final BoxView box, final AffineTransform trans) {
        final float value = this.resolveValue(box, ValueKind.ANGLE, Axis.NONE);
        if (!Float.isNaN(value)) {
            // shear(shx, 0) maps x to x + shx*y, so skewX(45deg) shifts each point sideways by
            // about its y coordinate.
            trans.shear(Math.tan(value), 0.0);
        }
    }

    private void applySkewY(final BoxView box, final AffineTransform trans) {
        final float value = this.resolveValue(box, ValueKind.ANGLE, Axis.NONE);
        if (!Float.isNaN(value)) {
            // shear(0, shy) maps y to shy*x + y, so the vertical shift grows with x.
            trans.shear(0.0, Math.tan(value));
        }
    }

    private void applyPerspective(final BoxView box, final AffineTransform trans) {
        // TODO implement
    }

    private float resolveValue(final BoxView box, final ValueKind valueKind, final Axis axis) {
        float result;
        // A value list yields NaN here, and every caller treats NaN as a signal to leave the
        // matrix unchanged.
        if (this.function.isPrimitiveValue()) {
            final ViewRoot viewRoot = box.getViewRoot();
            // A fresh CSSValueImpl wraps the function's first lexical unit so the shared component
            // conversion can run on it.
            result = this.resolveComponent(new CSSValueImpl(this.function.getFirstLexicalUnit()), valueKind, viewRoot.getCssPixelResolution(),
                    viewRoot, box, axis);
        }
        else {
            result = Float.NaN;
        }
        return result;
    }

    private float[] resolveValues(final BoxView box, final int count, final ValueKind valueKind, final boolean replicate) {
        final CSSValueImpl[] cssValues = this.selectValues(count, valueKind, replicate);
        float[] result;
        // A null from selectValues, or a different length, means the function had the wrong number
        // of arguments for this operation.
        if (cssValues == null || cssValues.length != count) {
            result = null;
        }
        else {
            final ViewRoot viewRoot = box.getViewRoot();
            final float cssPixelResolution = viewRoot.getCssPixelResolution();
            result = new float[count];
            final int length = cssValues.length;
            for (int i = 0; i < length; i++) {
                // axisFor maps index 0 to X and index 1 to Y only for translation values. For
                // other kinds the axis is NONE, which only matters for percentages.
                final float value = this.resolveComponent(cssValues[i], valueKind, cssPixelResolution, viewRoot, box, this.axisFor(valueKind, i));
                // One unresolvable component discards the whole array, so an operation is either
                // applied with all its arguments or not at all.
                if (Float.isNaN(value)) {
                    result = null;
                    break;
                }
                result[i] = value;
            }
        }
        return result;
    }

    private float resolveComponent(final CSSValueImpl cssValue, final ValueKind valueKind, final float pixelResolution, final ViewRoot viewRoot,
            final BoxView box, final Axis axis) {
        float value;
        final short typeCode = this.typeCodeOf(valueKind);
        // This branch covers values convertible to the target unit. Lengths are converted to CSS
        // pixels at the view's resolution and then mapped by the view root's getCorePixel. Numbers
        // and radians are used as converted.
        if (cssValue.isFloatValue(typeCode, pixelResolution)) {
            if (cssValue.isLength()) {
                value = viewRoot.getCorePixel(cssValue.getFloatValue(typeCode, pixelResolution));
            }
            else {
                value = cssValue.getFloatValue(typeCode, pixelResolution);
            }
        }
        else if (valueKind == ValueKind.TRANSLATION_VALUE && cssValue.getPrimitiveType() == CSSPrimitiveValue.CSS_PERCENTAGE) {
            final float fraction = cssValue.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE) / 100.0f;
            switch (axis) {
                case X:
                    value = box.getBorderBoxWidth() * fraction;
                    break;
                case Y:
                    value = box.getBorderBoxHeight() * fraction;
                    break;
                // A percentage with no axis contributes no offset rather than failing the
                // operation.
                case NONE:
                default:
                    value = 0;
                    break;

            }
        }
        else {
            value = Float.NaN;
        }
        return value;
    }

    private CSSValueImpl[] selectValues(final int expectedCount, final ValueKind valueKind, final boolean replicateSingleValue) {
        CSSValueImpl[] result = null;
        // A single primitive argument is copied into every slot when replication is allowed, and
        // all slots share the same CSSValueImpl instance. Otherwise the result stays null, which
        // resolveValues reads as a count mismatch.
        if (this.function.isPrimitiveValue()) {
            if (replicateSingleValue || expectedCount == 1) {
                result = new CSSValueImpl[expectedCount];
                final CSSValueImpl value = new CSSValueImpl(this.function.getFirstLexicalUnit());
                for (int i = 0; i < expectedCount; i++) {
                    result[i] = value;
                }
            }
        }
        else if (this.function.isValueList() && this.function.getLength() == expectedCount) {
            result = new CSSValueImpl[expectedCount];
            for (int i = 0; i < expectedCount; i++) {
                result[i] = (CSSValueImpl) this.function.item(i);
            }
        }
        return result;
    }

    /**
     * Only translation components need an axis. Index 0 is horizontal, index 1 is vertical, and
     * any higher index resolves percentages to 0.
     */
    private Axis axisFor(final ValueKind valueKind, final int index) {
        Axis result = Axis.NONE;
        if (valueKind == ValueKind.TRANSLATION_VALUE) {
            switch (index) {
                case 0:
                    result = Axis.X;
                    break;
                case 1:
                    result = Axis.Y;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private short typeCodeOf(final ValueKind valueKind) {
        // CSS_UNKNOWN is only the initial value, since each ValueKind case overwrites it.
        short result = CSSPrimitiveValue.CSS_UNKNOWN;
        switch (valueKind) {
            case NUMBER:
                result = CSSPrimitiveValue.CSS_NUMBER;
                break;
            case TRANSLATION_VALUE:
                result = CSSPrimitiveValue.CSS_PX;
                break;
            case ANGLE:
                result = CSSPrimitiveValue.CSS_RAD;
                break;
            default:
                break;
        }
        return result;
    }
}
