/*
 * Applies one parsed transform function to a 2D AffineTransform. concatenate dispatches on the
 * function type, and each handler with a body resolves its arguments to floats; only when all of
 * them resolve does it append the matching translate, scale, rotate, shear or matrix step.
 * Arguments pass through splitValues, which checks their count, and then resolveValue, which
 * converts each one for its value type: lengths are mapped to core pixels and translation
 * percentages are taken from the border box. The 3D types and perspective have empty handlers and
 * change nothing.
 */
package com.dallator.xml.core.view.css.transform;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.FunctionImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.geom.AffineTransform;

public final class TransformFunction
{

	/**
	 * Kind of argument; it picks the unit requested from the CSS value and whether a percentage is
	 * accepted.
	 */
	private static enum ValueType
	{
		NUMBER             ,
		TRANSLATION_VALUE  ,
		ANGLE              ;
	}

	/**
	 * Axis that a translation percentage refers to; NONE makes a percentage resolve to 0.
	 */
	private static enum Dimension
	{
		NONE               ,
		X                  ,
		Y                  ;
	}

	private final FunctionType type;
	private final FunctionImpl function;

	public TransformFunction(FunctionType type, FunctionImpl function)
	{
		this.type = type;
		this.function = function;
	}

	public FunctionType getType()
	{
		return type;
	}

	public void concatenate(BoxView view, AffineTransform affineTransform)
	{
		switch (type)
		{
			case MATRIX:
				concatenateMatrix(view, affineTransform);
				break;
			case MATRIX3D:
				concatenateMatrix3d(view, affineTransform);
				break;
			case TRANSLATE:
				concatenateTranslate(view, affineTransform);
				break;
			case TRANSLATEX:
				concatenateTranslateX(view, affineTransform);
				break;
			case TRANSLATEY:
				concatenateTranslateY(view, affineTransform);
				break;
			case TRANSLATEZ:
				concatenateTranslateZ(view, affineTransform);
				break;
			case TRANSLATE3D:
				concatenateTranslate3d(view, affineTransform);
				break;
			case SCALE:
				concatenateScale(view, affineTransform);
				break;
			case SCALE3D:
				concatenateScale3d(view, affineTransform);
				break;
			case SCALEX:
				concatenateScaleX(view, affineTransform);
				break;
			case SCALEY:
				concatenateScaleY(view, affineTransform);
				break;
			case SCALEZ:
				concatenateScaleZ(view, affineTransform);
				break;
			case ROTATE:
				concatenateRotate(view, affineTransform);
				break;
			case ROTATE3D:
				concatenateRotate3d(view, affineTransform);
				break;
			case ROTATEX:
				concatenateRotateX(view, affineTransform);
				break;
			case ROTATEY:
				concatenateRotateY(view, affineTransform);
				break;
			case ROTATEZ:
				concatenateRotateZ(view, affineTransform);
				break;
			case SKEWX:
				concatenateSkewX(view, affineTransform);
				break;
			case SKEWY:
				concatenateSkewY(view, affineTransform);
				break;
			case PERSPECTIVE:
				concatenatePerspective(view, affineTransform);
				break;
		}
	}

	private void concatenateMatrix(BoxView view, AffineTransform affineTransform)
	{
		// Needs exactly six list items; a single value or any other count leaves the transform
		// unchanged. The order a, b, c, d, e, f matches the flat order m00, m10, m01, m11, m02,
		// m12 that the AffineTransform constructor reads.
		final float[] values = resolveValues(view, 6, ValueType.NUMBER, false);
		if (values != null)
		{
			final AffineTransform newTransform = new AffineTransform(values);
			affineTransform.concatenate(newTransform);
		}
	}

	private void concatenateMatrix3d(BoxView view, AffineTransform affineTransform)
	{
		// TODO NYI concatenateMatrix3d
	}

	private void concatenateTranslate(BoxView view, AffineTransform affineTransform)
	{
		// expand1to2 lets translate(10px) be accepted. A single value is the X offset and the Y
		// offset is zero, so translate(10px) acts as translate(10px, 0).
		final float[] values = resolveValues(view, 2, ValueType.TRANSLATION_VALUE, true);
		if (values != null)
		{
			affineTransform.translate(values[0], function.isPrimitiveValue() ? 0.0f : values[1]);
		}
	}

	private void concatenateTranslate3d(BoxView view, AffineTransform affineTransform)
	{
		// TODO NYI concatenateTranslate3d
	}

	private void concatenateTranslateX(BoxView view, AffineTransform affineTransform)
	{
		// Only a single argument is accepted; a percentage is taken from the border-box width,
		// e.g. 50% of 200 gives 100.
		final float value = resolveSingleValue(view, ValueType.TRANSLATION_VALUE, Dimension.X);
		if (!Float.isNaN(value))
		{
			affineTransform.translate(value, 0);
		}
	}

	private void concatenateTranslateY(BoxView view, AffineTransform affineTransform)
	{
		// A percentage here is taken from the border-box height.
		final float value = resolveSingleValue(view, ValueType.TRANSLATION_VALUE, Dimension.Y);
		if (!Float.isNaN(value))
		{
			affineTransform.translate(0, value);
		}
	}

	private void concatenateTranslateZ(BoxView view, AffineTransform affineTransform)
	{
		// NYI concatenateTranslateZ
	}

	private void concatenateScale(BoxView view, AffineTransform affineTransform)
	{
		// A single value is copied to both axes, so scale(2) acts as scale(2, 2); two values scale
		// X and Y separately.
		final float[] values = resolveValues(view, 2, ValueType.NUMBER, true);
		if (values != null)
		{
			affineTransform.scale(values[0], values[1]);
		}
	}

	private void concatenateScale3d(BoxView view, AffineTransform affineTransform)
	{
		// NYI concatenateScale3d
	}

	private void concatenateScaleX(BoxView view, AffineTransform affineTransform)
	{
		final float value = resolveSingleValue(view, ValueType.NUMBER, Dimension.NONE);
		if (!Float.isNaN(value))
		{
			affineTransform.scale(value, 1.0f);
		}
	}

	private void concatenateScaleY(BoxView view, AffineTransform affineTransform)
	{
		final float value = resolveSingleValue(view, ValueType.NUMBER, Dimension.NONE);
		if (!Float.isNaN(value))
		{
			affineTransform.scale(1.0f, value);
		}
	}

	private void concatenateScaleZ(BoxView view, AffineTransform affineTransform)
	{
		// NYI concatenateScaleZ
	}

	private void concatenateRotate(BoxView view, AffineTransform affineTransform)
	{
		// The resolved angle goes straight into AffineTransform.rotate, which reads it as radians,
		// with positive values turning from the X axis toward the Y axis.
		final float value = resolveSingleValue(view, ValueType.ANGLE, Dimension.NONE);
		if (!Float.isNaN(value))
		{
			affineTransform.rotate(value);
		}
	}

	private void concatenateRotate3d(BoxView view, AffineTransform affineTransform)
	{
		// TODO NYI concatenateRotate3d
	}

	private void concatenateRotateX(BoxView view, AffineTransform affineTransform)
	{
		// TODO NYI concatenateRotateX
	}

	private void concatenateRotateY(BoxView view, AffineTransform affineTransform)
	{
		// TODO NYI concatenateRotateY
	}

	private void concatenateRotateZ(BoxView view, AffineTransform affineTransform)
	{
		// Gives the same result as rotate: a single angle passed to AffineTransform.rotate.
		final float value = resolveSingleValue(view, ValueType.ANGLE, Dimension.NONE);
		if (!Float.isNaN(value))
		{
			affineTransform.rotate(value);
		}
	}

	private void concatenateSkewX(BoxView view, AffineTransform affineTransform)
	{
		final float value = resolveSingleValue(view, ValueType.ANGLE, Dimension.NONE);
		if (!Float.isNaN(value))
		{
			// The shear factor is the tangent of the angle, so an angle of pi/4 gives a factor of
			// 1 and each point shifts along X by its Y coordinate.
			affineTransform.shear(Math.tan(value), 0.0f);
		}
	}

	private void concatenateSkewY(BoxView view, AffineTransform affineTransform)
	{
		final float value = resolveSingleValue(view, ValueType.ANGLE, Dimension.NONE);
		if (!Float.isNaN(value))
		{
			// Mirror of skewX: y grows by tan(angle) times x.
			affineTransform.shear(0.0f, Math.tan(value));
		}
	}

	private void concatenatePerspective(BoxView view, AffineTransform affineTransform)
	{
		// TODO NYI concatenatePerspective
	}

	/**
	 * Resolves the function's only argument; if the function holds a value list, as with two
	 * arguments, the result is NaN and the caller skips the step.
	 */
	private float resolveSingleValue(BoxView view, ValueType valueType, Dimension dimension)
	{
		if (function.isPrimitiveValue())
		{
			final ViewRoot viewRoot = view.getViewRoot();
			final float pixelResolution = viewRoot.getCssPixelResolution();

			final CSSValueImpl cssValue = new CSSValueImpl(function.getFirstLexicalUnit());
			return resolveValue(cssValue, valueType, pixelResolution, viewRoot, view, dimension);
		}
		return Float.NaN;
	}

	/**
	 * Returns one float per expected argument, or null when the count does not match or any
	 * argument fails to resolve, so a partly valid function is dropped as a whole. Each item's
	 * axis comes from its index, making index 0 X and index 1 Y for translations.
	 */
	private float[] resolveValues(BoxView view, int count, ValueType valueType, boolean expand1to2)
	{
		final CSSValueImpl[] cssValues = splitValues(count, valueType, expand1to2);
		if (cssValues != null)
		{
			final int itemCount = cssValues.length;
			if (itemCount == count)
			{
				final ViewRoot viewRoot = view.getViewRoot();
				final float pixelResolution = viewRoot.getCssPixelResolution();

				final float[] values = new float[count];
				for (int i = 0; i < itemCount; i++)
				{
					final CSSValueImpl item = cssValues[i];
					final Dimension dimension = dimensionOf(valueType, i);

					final float value = resolveValue(item, valueType, pixelResolution, viewRoot, view, dimension);
					if (!Float.isNaN(value))
					{
						values[i] = value;
					}
					else
					{
						return null;
					}
				}
				return values;
			}
		}
		return null;
	}

	/**
	 * A value readable in the requested unit is used first, and only after that is a translation
	 * percentage tried. Lengths pass through getCorePixel, while numbers and angles are returned
	 * as read. Anything else gives NaN.
	 */
	private float resolveValue(CSSValueImpl cssValue, ValueType valueType, float pixelResolution, ViewRoot viewRoot, BoxView boxView, Dimension dimension)
	{
		final short unitType = unitTypeOf(valueType);
		if (cssValue.isFloatValue(unitType, pixelResolution))
		{
			if (cssValue.isLength())
			{
				return viewRoot.getCorePixel(cssValue.getFloatValue(unitType, pixelResolution));
			}
			else
			{
				return cssValue.getFloatValue(unitType, pixelResolution);
			}
		}
		else if (valueType == ValueType.TRANSLATION_VALUE && cssValue.getPrimitiveType() == 2)
		{
			// percentage relative to the border box
			final float percent = cssValue.getFloatValue((short) 2) / 100.0f;
			// Example: 25% on the X axis of a box 80 wide gives 0.25 * 80 = 20; with no axis the
			// offset is 0.
			switch (dimension)
			{
				case X:
					return boxView.getBorderBoxWidth() * percent;
				case Y:
					return boxView.getBorderBoxHeight() * percent;
				default:
					return 0.0f;
			}
		}
		else
		{
			return Float.NaN;
		}
	}

	/**
	 * Returns the arguments only when their shape fits: a lone argument is repeated expectedCount
	 * times if expand1to2 is set or one value is expected, and a list must match expectedCount
	 * exactly. Every other shape returns null, e.g. a lone argument to matrix, which expects six.
	 */
	private CSSValueImpl[] splitValues(int expectedCount, ValueType valueType, boolean expand1to2)
	{
		if (function.isPrimitiveValue())
		{
			if (expand1to2 || expectedCount == 1)
			{
				final CSSValueImpl[] cssValues = new CSSValueImpl[expectedCount];
				final CSSValueImpl cssValue = new CSSValueImpl(function.getFirstLexicalUnit());
				for (int i = 0; i < expectedCount; i++)
				{
					cssValues[i] = cssValue;
				}
				return cssValues;
			}
		}
		else if (function.isValueList())
		{
			final int actualCount = function.getLength();
			if (actualCount == expectedCount)
			{
				final CSSValueImpl[] cssValues = new CSSValueImpl[expectedCount];
				for (int i = 0; i < actualCount; i++)
				{
					final CSSValueImpl cssValue = (CSSValueImpl)function.item(i);
					cssValues[i] = cssValue;
				}
				return cssValues;
			}
		}
		return null;
	}

	/**
	 * Only the first two translation arguments map to X and Y; every other case gives NONE.
	 */
	private Dimension dimensionOf(ValueType valueType, int valueIndex)
	{
		switch (valueType)
		{
			case TRANSLATION_VALUE:
				switch (valueIndex)
				{
					case 0:
						return Dimension.X;
					case 1:
						return Dimension.Y;
				}
		}
		return Dimension.NONE;
	}

	/**
	 * Gives the unit code handed to isFloatValue and getFloatValue for each value type.
	 */
	private short unitTypeOf(ValueType valueType)
	{
		switch (valueType)
		{
			case NUMBER:
				return 1;
			case TRANSLATION_VALUE:
				return 5;
			case ANGLE:
				return 12;
		}
		return 0;
	}
}
