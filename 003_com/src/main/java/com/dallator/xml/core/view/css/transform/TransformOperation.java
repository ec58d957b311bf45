/*
 * Represents one parsed transform function and applies it to a java.awt AffineTransform. apply
 * dispatches on the function type to a method that resolves its arguments either as one value
 * through resolveNumber, or as a fixed-size list described by an ArgSpec through resolveValues,
 * collectValues and resolveValue. The result is concatenated onto the transform as a translation,
 * scale, rotation, shear or full matrix. When an argument cannot be resolved the transform is left
 * untouched. Lengths go through the view root's CSS pixel resolution and core-pixel conversion,
 * and translation percentages resolve against the border box.
 */
package com.dallator.xml.core.view.css.transform;

import com.dallator.css.CssUnit;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CalcResult;
import com.dallator.css.dom.CalcValue;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import org.w3c.dom.css.CSSPrimitiveValue;

import java.awt.geom.AffineTransform;
import java.util.Set;

public final class TransformOperation {

	/**
	 * Two pixel lengths; a single argument gets zero for the second, so translate(5px) resolves to
	 * (5, 0).
	 */
	private static final ArgSpec translateSpec = new ArgSpec(2, ValueKind.TRANSLATION_VALUE, FillMode.ZERO);
	/**
	 * A single scale factor is repeated, so scale(2) resolves to (2, 2).
	 */
	private static final ArgSpec scaleSpec = new ArgSpec(2, ValueKind.NUMBER, FillMode.REPEAT);
	/**
	 * Two angles in radians; a missing second angle becomes zero.
	 */
	private static final ArgSpec skewSpec = new ArgSpec(2, ValueKind.ANGLE, FillMode.ZERO);
	private static final ArgSpec matrixSpec = new MatrixSpec();
	/**
	 * Shared filler that collectValues uses for FillMode.ZERO positions.
	 */
	private static final CSSValueImpl zeroValue = new CSSValueImpl(0.0F, CSSPrimitiveValue.CSS_NUMBER);

	private final TransformFunction type;
	private final CSSValueImpl value;

	/**
	 * Describes how many arguments a function takes, how each one is resolved and how a single
	 * given argument expands to that count.
	 */
	private static class ArgSpec {
		private final int count;
		private final ValueKind valueKind;
		private final FillMode fill;

		public ArgSpec(final int count, final ValueKind valueKind, final FillMode fill) {
			this.count = count;
			this.valueKind = valueKind;
			this.fill = fill;
		}

		/**
		 * The base spec resolves every position as the same kind.
		 */
		public ValueKind typeAt(final int pos) {
			return valueKind;
		}

		public FillMode getFill() {
			return fill;
		}

		public int getCount() {
			return count;
		}

		/**
		 * A special index has its resolved value passed through the view root's core-pixel
		 * conversion, even when it is a plain number.
		 */
		public boolean isSpecialIndex(final int pos) {
			return false;
		}
	}

	private static class MatrixSpec extends ArgSpec {
		public MatrixSpec() {
			super(6, ValueKind.NUMBER, FillMode.FORBIDDEN);
		}

		// the last two matrix arguments are offsets and get converted to core pixels
		@Override
		public boolean isSpecialIndex(final int p) {
			return p == 4 || p == 5;
		}
	}

	/**
	 * Chooses which border-box dimension a percentage translation is taken from.
	 */
	private static enum Axis {
		NONE, X, Y
	}

	private static enum FillMode {
		ZERO, REPEAT, FORBIDDEN
	}

	private static enum ValueKind {
		NUMBER, TRANSLATION_VALUE, ANGLE
	}

	/**
	 * Only the function's parameters are kept; the rest of the class treats them as either one
	 * primitive argument or a value list.
	 */
	public TransformOperation(final TransformFunction type, final CSSValueImpl cssValue) {
		this.type = type;
		this.value = new CSSValueImpl(cssValue.getFunctionLexicalUnit().getParameters());
	}

	public TransformFunction getType() {
		return type;
	}

	/**
	 * Each call concatenates onto t, so for points the last operation in the list acts first,
	 * matching CSS order.
	 */
	public void apply(final BlockBox box, final AffineTransform t) {
		switch (type) {
			case MATRIX:
				applyMatrix(box, t);
				break;
			case MATRIX3D:
				applyMatrix3d(box, t);
				break;
			case TRANSLATE:
				applyTranslate(box, t);
				break;
			case TRANSLATE3D:
				applyTranslate3d(box, t);
				break;
			case TRANSLATEX:
				applyTranslateX(box, t);
				break;
			case TRANSLATEY:
				applyTranslateY(box, t);
				break;
			case TRANSLATEZ:
				applyTranslateZ(box, t);
				break;
			case SCALE:
				applyScale(box, t);
				break;
			case SCALE3D:
				applyScale3d(box, t);
				break;
			case SCALEX:
				applyScaleX(box, t);
				break;
			case SCALEY:
				applyScaleY(box, t);
				break;
			case SCALEZ:
				applyScaleZ(box, t);
				break;
			case ROTATE:
				applyRotate(box, t);
				break;
			case ROTATE3D:
				applyRotate3d(box, t);
				break;
			case ROTATEX:
				applyRotateX(box, t);
				break;
			case ROTATEY:
				applyRotateY(box, t);
				break;
			case ROTATEZ:
				applyRotateZ(box, t);
				break;
			case SKEW:
				applySkew(box, t);
				break;
			case SKEWX:
				applySkewX(box, t);
				break;
			case SKEWY:
				applySkewY(box, t);
				break;
			case PERSPECTIVE:
				applyPerspective(box, t);
				break;
		}
	}

	/**
	 * AffineTransform(float[]) takes m00, m10, m01, m11, m02, m12, the same order as the six CSS
	 * matrix arguments.
	 */
	private void applyMatrix(final BlockBox box, final AffineTransform t) {
		final float[] values = resolveValues(box, matrixSpec);
		if (values != null) {
			t.concatenate(new AffineTransform(values));
		}
	}

	private void applyMatrix3d(final BlockBox box, final AffineTransform t) {
	}

	private void applyTranslate(final BlockBox box, final AffineTransform t) {
		final float[] values = resolveValues(box, translateSpec);
		if (values != null) {
			t.translate(values[0], values[1]);
		}
	}

	private void applyTranslate3d(final BlockBox box, final AffineTransform t) {
	}

	/**
	 * Works only with a single primitive argument; a percentage here is taken from the border-box
	 * width.
	 */
	private void applyTranslateX(final BlockBox box, final AffineTransform t) {
		final float value = resolveNumber(box, ValueKind.TRANSLATION_VALUE, Axis.X);
		if (!Float.isNaN(value)) {
			t.translate(value, 0);
		}
	}

	private void applyTranslateY(final BlockBox box, final AffineTransform t) {
		final float value = resolveNumber(box, ValueKind.TRANSLATION_VALUE, Axis.Y);
		if (!Float.isNaN(value)) {
			t.translate(0, value);
		}
	}

	private void applyTranslateZ(final BlockBox box, final AffineTransform t) {
	}

	private void applyScale(final BlockBox box, final AffineTransform t) {
		final float[] values = resolveValues(box, scaleSpec);
		if (values != null) {
			t.scale(values[0], values[1]);
		}
	}

	private void applyScale3d(final BlockBox box, final AffineTransform t) {
	}

	private void applyScaleX(final BlockBox box, final AffineTransform t) {
		// A plain number; the other axis keeps factor 1.
		final float value = resolveNumber(box, ValueKind.NUMBER, Axis.NONE);
		if (!Float.isNaN(value)) {
			t.scale(value, 1);
		}
	}

	private void applyScaleY(final BlockBox box, final AffineTransform t) {
		final float value = resolveNumber(box, ValueKind.NUMBER, Axis.NONE);
		if (!Float.isNaN(value)) {
			t.scale(1, value);
		}
	}

	private void applyScaleZ(final BlockBox box, final AffineTransform t) {
	}

	/**
	 * The angle is converted to radians; AffineTransform.rotate turns positive X towards positive
	 * Y, which is clockwise in y-down view coordinates.
	 */
	private void applyRotate(final BlockBox box, final AffineTransform t) {
		final float value = resolveNumber(box, ValueKind.ANGLE, Axis.NONE);
		if (!Float.isNaN(value)) {
			t.rotate(value);
		}
	}

	private void applyRotate3d(final BlockBox box, final AffineTransform t) {
	}

	private void applyRotateX(final BlockBox box, final AffineTransform t) {
	}

	private void applyRotateY(final BlockBox box, final AffineTransform t) {
	}

	private void applyRotateZ(final BlockBox box, final AffineTransform t) {
		final float value = resolveNumber(box, ValueKind.ANGLE, Axis.NONE);
		if (!Float.isNaN(value)) {
			t.rotate(value);
		}
	}

	private void applySkew(final BlockBox box, final AffineTransform t) {
		final float[] values = resolveValues(box, skewSpec);
		if (values != null) {
			// Shear factors are the tangents of the angles: skew(45deg) gives tan(pi/4) = 1 on X
			// and 0 on Y.
			t.shear(Math.tan(values[0]), Math.tan(values[1]));
		}
	}

	private void applySkewX(final BlockBox box, final AffineTransform t) {
		final float value = resolveNumber(box, ValueKind.ANGLE, Axis.NONE);
		if (!Float.isNaN(value)) {
			t.shear(Math.tan(value), 0);
		}
	}

	private void applySkewY(final BlockBox box, final AffineTransform t) {
		final float value = resolveNumber(box, ValueKind.ANGLE, Axis.NONE);
		if (!Float.isNaN(value)) {
			t.shear(0, Math.tan(value));
		}
	}

	private void applyPerspective(final BlockBox box, final AffineTransform t) {
	}

	/**
	 * Returns NaN for a value list, so a single-argument function given several arguments is
	 * skipped.
	 */
	private float resolveNumber(final BlockBox box, final ValueKind kind, final Axis axis) {
		if (value.isPrimitiveValue()) {
			final ViewRoot viewRoot = box.getViewRoot();
			return resolveValue(value, kind, viewRoot.getCssPixelResolution(), viewRoot, box, axis, false);
		} else {
			return Float.NaN;
		}
	}

	/**
	 * Returns null when the argument count does not fit the spec or any argument fails to resolve,
	 * so a partly valid list is never applied. Example: scale(2) becomes [2, 2] and resolves to
	 * {2, 2}.
	 */
	private float[] resolveValues(final BlockBox box, final ArgSpec spec) {
		final CSSValueImpl[] values = collectValues(spec.getCount(), spec.getFill());
		if (values != null) {
			final int num = values.length;
			if (num == spec.getCount()) {
				final ViewRoot viewRoot = box.getViewRoot();
				final float pixelResolution = viewRoot.getCssPixelResolution();
				final float[] result = new float[spec.getCount()];
				for (int i = 0; i < num; i++) {
					final float value = resolveValue(values[i], spec.typeAt(i), pixelResolution, viewRoot, box, axisAt(spec.typeAt(i), i), spec.isSpecialIndex(i));
					if (!Float.isNaN(value)) {
						result[i] = value;
					} else {
						return null;
					}
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * Tries three routes in order: a value convertible to the target unit, a translation
	 * percentage, then an absolute calc() expression. Anything else gives NaN, which callers use
	 * as the failure signal.
	 */
	private float resolveValue(final CSSValueImpl cssValue, final ValueKind kind, final float pixelResolution, final ViewRoot viewRoot, final BlockBox box, final Axis axis, final boolean applyCorePixelResolution) {
		final short cssType = cssType(kind);
		if (cssValue.isFloatValue(cssType, pixelResolution)) {
			if (applyCorePixelResolution || cssValue.isLength()) {
				return viewRoot.getCorePixel(cssValue.getFloatValue(cssType, pixelResolution));
			} else {
				return cssValue.getFloatValue(cssType, pixelResolution);
			}
		} else if (kind == ValueKind.TRANSLATION_VALUE && cssValue.getPrimitiveType() == CSSPrimitiveValue.CSS_PERCENTAGE) {
			// Example: translateX(50%) on a border box 200 wide gives 100; an axis of NONE gives
			// 0.
			final float v = cssValue.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE) / 100;
			switch (axis) {
				case X:
					return box.getBorderBoxWidth() * v;
				case Y:
					return box.getBorderBoxHeight() * v;
				default:
					return 0;
			}
		} else if (cssValue.isCalcFunction()) {
			final Set<CssUnit> typeset = calcTypeSet(kind);
			// Only calc() expressions that are absolute are resolved; any other expression falls
			// through to NaN.
			final CalcValue calc = new CalcValue(cssValue.getFunctionParamsLexicalUnit(), (short) 9001, null, typeset, pixelResolution, viewRoot.getPixelConversionFactor(), (byte) 2);
			if (calc.isAbsolute()) {
				final CalcResult result = calc.resolve(0);
				if (result.isValid()) {
					if (applyCorePixelResolution) {
						return viewRoot.getCorePixel(result.getValue());
					} else {
						return result.getValue();
					}
				}
			}
		}
		return Float.NaN;
	}

	/**
	 * A single argument expands per the fill mode: FORBIDDEN refuses unless one argument is
	 * expected, ZERO fills later positions with zeroValue, REPEAT copies it. A list must match the
	 * count exactly, so translate(1px, 2px, 3px) gives null.
	 */
	private CSSValueImpl[] collectValues(final int count, final FillMode fill) {
		if (value.isPrimitiveValue()) {
			if (fill == FillMode.FORBIDDEN && count != 1) {
				return null;
			} else {
				final CSSValueImpl[] result = new CSSValueImpl[count];
				for (int i = 0; i < count; i++) {
					result[i] = (i > 0 && fill == FillMode.ZERO) ? zeroValue : value;
				}
				return result;
			}
		} else if (value.isValueList() && value.getLength() == count) {
			final CSSValueImpl[] result = new CSSValueImpl[count];
			for (int i = 0; i < count; i++) {
				result[i] = (CSSValueImpl) value.item(i);
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Only translations map positions to axes: first is X, second is Y; other kinds and positions
	 * get NONE.
	 */
	private Axis axisAt(final ValueKind kind, final int p) {
		if (kind == ValueKind.TRANSLATION_VALUE) {
			switch (p) {
				case 0:
					return Axis.X;
				case 1:
					return Axis.Y;
			}
		}
		return Axis.NONE;
	}

	/**
	 * Target unit handed to getFloatValue: plain numbers, pixels for translations, radians for
	 * angles.
	 */
	private short cssType(final ValueKind kind) {
		switch (kind) {
			case NUMBER:
				return CSSPrimitiveValue.CSS_NUMBER;
			case TRANSLATION_VALUE:
				return CSSPrimitiveValue.CSS_PX;
			case ANGLE:
				return CSSPrimitiveValue.CSS_RAD;
			default:
				return CSSPrimitiveValue.CSS_UNKNOWN;
		}
	}

	/**
	 * The calc() unit set matching each kind, mirroring cssType.
	 */
	private Set<CssUnit> calcTypeSet(final ValueKind kind) {
		switch (kind) {
			case NUMBER:
				return CalcValue.TYPE_SET_NUMBER;
			case TRANSLATION_VALUE:
				return CalcValue.TYPE_SET_PIXEL;
			case ANGLE:
				return CalcValue.TYPE_SET_RADIAN;
			default:
				return null;
		}
	}

}
