/*
 * Holds the transform-related style of one box and turns it into a 2D AffineTransform. updateStyle
 * reads six computed properties, parses each into the fields below and reports whether any of them
 * differs from its default. computeAbsolute must run afterwards, once the box has bounds, to build
 * finalTransform from the function list and the X and Y origin. Until then, and whenever there is
 * no function list, getFinalTransform returns null. Perspective, perspective origin, transform
 * style and backface visibility are stored, but the matrix built here does not use them.
 */
package com.dallator.xml.core.view.css.transform;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.FunctionImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.gradients.CSSValueListExt;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

public final class TransformData
{

	/**
	 * Recognised transform functions in declaration order; while this is null,
	 * computeTransformMatrix returns null.
	 */
	private ArrayList<TransformFunction> functionList               ;

	/**
	 * Origin offsets as given in the style; null stands for the default, which computeOriginX and
	 * computeOriginY treat as half the border box.
	 */
	private LengthProperty               originX                    ;
	private LengthProperty               originY                    ;
	private LengthProperty               originZ                    ;

	private int                          transformStyle         = 402; //ident_flat;
	private LengthProperty               perspective                ;

	private LengthProperty               perspectiveOriginX         ;
	private LengthProperty               perspectiveOriginY         ;

	private int                          backfaceVisibility     = 301; //ident_visible;

	private AffineTransform              finalTransform             ;

	public boolean hasFunctionList()
	{
		return functionList != null;
	}

	/**
	 * Items that are not functions, or whose names FunctionType does not recognise, are skipped,
	 * so the list can be shorter than the value list, and it can even be empty while still being
	 * non-null.
	 */
	private void applyFunctionList(BoxView view, CSSValueImpl cssValue)
	{
		// When the value matches numerical string code 1, the list stays null and no matrix is
		// built.
		if (cssValue.isNumericalStringValue((short) 1))
		{
			functionList = null;
		}
		else
		{
			final CSSValueListExt valueList = toValueList(cssValue);
			final int length = valueList.getLength();
			functionList = new ArrayList<TransformFunction>(length);
			for (int i = 0; i < length; i++)
			{
				final CSSValueImpl item = valueList.getValue(i);
				final FunctionImpl functionValue = item.getFunctionValue();
				if (functionValue != null)
				{
					final FunctionType functionType = FunctionType.valueOfSave(functionValue.getFunctionName());
					if (functionType != null)
					{
						functionList.add(new TransformFunction(functionType, functionValue));
					}
				}
			}
		}
	}

	public LengthProperty getTransformOriginX()
	{
		return originX;
	}

	public LengthProperty getTransformOriginY()
	{
		return originY;
	}

	public LengthProperty getTransformOriginZ()
	{
		return originZ;
	}

	private void applyTransformOrigin(BoxView view, CSSValueImpl cssValue)
	{
		final CSSValueListExt valueList = toValueList(cssValue);
		// With two values, originZ keeps whatever the earlier call left. With one value, originY and
		// originZ are reset to their defaults.
		final int length = valueList.getLength(); // value1, [, value2, [, value3]]
		switch (length)
		{
			case 3:
				originX = valueList.getPosition(0, view);
				originY = valueList.getPosition(1, view);
				originZ = valueList.getLength(2, view);
				break;
			case 2:
				originX = valueList.getPosition(0, view);
				originY = valueList.getPosition(1, view);
				break;
			case 1:
				originX = valueList.getPosition(0, view);
				originY = null; // default: 50%
				originZ = null; // default: 0px
				break;
			default:
				originX = null; // default: 50%
				originY = null; // default: 50%
				originZ = null; // default: 0px
		}
	}

	/**
	 * Resolves originX against the border-box width; with no origin set, the default is half the
	 * width, e.g. 50 for a box 100 wide.
	 */
	private float computeOriginX(BoxView view)
	{
		return originX != null ? //
				originX.computeAbsolute(view.getBorderBoxWidth())
				:
				(view.getBorderBoxWidth() / 2); // default: 50%
	}

	private float computeOriginY(BoxView view)
	{
		return originY != null ? //
				originY.computeAbsolute(view.getBorderBoxHeight())
				:
				(view.getBorderBoxHeight() / 2); // default: 50%
	}

	public int getTransformStyle()
	{
		return transformStyle;
	}

	/**
	 * Anything other than the ident_preserve_3d identifier, including a value that is not an
	 * identifier at all, collapses to ident_flat.
	 */
	private short parseTransformStyle(CSSValueImpl cssValue)
	{
		short value = 0;
		if (cssValue.isIdentifier())
		{
			value = cssValue.getNumericalStringValue();
			if (value == 403/* ident_preserve_3d */)
			{
				return value;
			}
		}
		return 402; // ident_flat
	}

	public LengthProperty getPerspective()
	{
		return perspective;
	}

	/**
	 * Only a length yields a LengthProperty; every other input gives null, which
	 * isDefaultTransform treats as the default.
	 */
	private LengthProperty parsePerspective(BoxView view, CSSValueImpl cssValue)
	{
		LengthProperty value = null;
		if (cssValue.isLength())
		{
			value = toValueList(cssValue).getLength(0, view);
		}
		return value;
	}

	public LengthProperty getPerspectiveOriginX()
	{
		return perspectiveOriginX;
	}

	public LengthProperty getPerspectiveOriginY()
	{
		return perspectiveOriginY;
	}

	private void applyPerspectiveOrigin(BoxView view, CSSValueImpl cssValue)
	{
		final CSSValueListExt valueList = toValueList(cssValue);
		final int length = valueList.getLength(); // value1[, value2]
		switch (length)
		{
			case 2:
				perspectiveOriginX = valueList.getPosition(0, view);
				perspectiveOriginY = valueList.getPosition(1, view);
				break;
			case 1:
				perspectiveOriginX = valueList.getPosition(0, view);
				break;
			default:
				perspectiveOriginX = null; // default: 50%
				perspectiveOriginY = null; // default: 50%
		}
	}

	public int getBackfaceVisibility()
	{
		return backfaceVisibility;
	}

	/**
	 * Anything other than ident_hidden, including a value that is not an identifier, collapses to
	 * ident_visible.
	 */
	private short parseBackfaceVisibility(CSSValueImpl cssValue)
	{
		short value = 0;
		if (cssValue.isIdentifier())
		{
			value = cssValue.getNumericalStringValue();
			if (value == 302/* ident_hidden */)
			{
				return value;
			}
		}
		return 301; // ident_visible
	}

	public AffineTransform getFinalTransform()
	{
		return finalTransform;
	}

	/**
	 * Pivots the functions around the origin: it moves to the origin in view coordinates, applies
	 * each function in list order, then moves back. Every AffineTransform operation used here
	 * post-multiplies, so the last function in the list acts on a point first. Example: border
	 * bounds at (10, 20) with a 100 by 50 border box and the default origin give a pivot of (60,
	 * 45), so a rotation spins the box about its centre.
	 */
	private AffineTransform computeTransformMatrix(BoxView view)
	{
		AffineTransform affineTransform = null;
		if (functionList != null)
		{
			affineTransform = new AffineTransform();

			final Rectangle borderBounds = view.getBorderBounds();
			final float originX = borderBounds.x + computeOriginX(view);
			final float originY = borderBounds.y + computeOriginY(view);
			affineTransform.translate(originX, originY); // allocated origin

			for (final TransformFunction transformFunction: functionList)
			{
				transformFunction.concatenate(view, affineTransform);
			}

			affineTransform.translate(-originX, -originY); // zero-based origin
		}
		return affineTransform;
	}

	/**
	 * The return value is true when any of the six parsed properties differs from its default. It
	 * can be true even when there is no function list, in which case computeAbsolute will still
	 * yield null.
	 */
	public boolean updateStyle(BoxView view, ComputedCSSStyleDeclaration cssStyle)
	{
		final CSSValueImpl cssValue_transform = (CSSValueImpl)cssStyle.getPropertyCSSValueSimple("-ro-transform");
		final CSSValueImpl cssValue_transformOrigin = (CSSValueImpl)cssStyle.getPropertyCSSValueSimple("-ro-transform-origin");
		final CSSValueImpl cssValue_transformStyle = (CSSValueImpl)cssStyle.getPropertyCSSValueSimple("-ro-transform-style");
		final CSSValueImpl cssValue_perspective = (CSSValueImpl)cssStyle.getPropertyCSSValueSimple("-ro-perspective");
		final CSSValueImpl cssValue_perspectiveOrigin = (CSSValueImpl)cssStyle.getPropertyCSSValueSimple("-ro-perspective-origin");
		final CSSValueImpl cssValue_backfaceVisibility = (CSSValueImpl)cssStyle.getPropertyCSSValueSimple("-ro-backface-visibility");

		finalTransform = null; // need bounds at computeAbsolute
		applyFunctionList(view, cssValue_transform);
		applyTransformOrigin(view, cssValue_transformOrigin);
		transformStyle = parseTransformStyle(cssValue_transformStyle);
		perspective = parsePerspective(view, cssValue_perspective);
		applyPerspectiveOrigin(view, cssValue_perspectiveOrigin);
		backfaceVisibility = parseBackfaceVisibility(cssValue_backfaceVisibility);

		return !isDefaultTransform();
	}

	/**
	 * A non-null function list, even an empty one, counts as non-default; origins count as default
	 * when they are null or exactly 50%, with 0px for Z.
	 */
	private boolean isDefaultTransform()
	{
		return functionList == null && (originX == null || originX.isPercentage(0.5f)) && (originY == null || originY.isPercentage(0.5f))
				&& (originZ == null || originZ.isPixel(0)) && transformStyle == 402/* ident_flat */&& perspective == null
				&& (perspectiveOriginX == null || perspectiveOriginX.isPercentage(0.5f)) && (perspectiveOriginY == null || perspectiveOriginY.isPercentage(0.5f))
				&& backfaceVisibility == 301/* ident_visible */;
	}

	/**
	 * Call this after updateStyle, once the box has its border bounds; read the result through
	 * getFinalTransform.
	 */
	public void computeAbsolute(BoxView view)
	{
		finalTransform = computeTransformMatrix(view);
	}

	/**
	 * Empties and drops the function list and sets every object field to null; the two int fields
	 * keep their values.
	 */
	public void release()
	{
		if (functionList != null)
		{
			functionList.clear();
		}
		functionList = null;
		originX = null;
		originY = null;
		originZ = null;
		perspective = null;
		perspectiveOriginX = null;
		perspectiveOriginY = null;
		finalTransform = null;
	}

	/**
	 * Normalises a value to a list so callers can index it the same way: a value list is copied
	 * item by item, and any other value becomes a one-element list. A value list of length zero
	 * gives an empty list, which the origin parsers treat as all defaults.
	 */
	private CSSValueListExt toValueList(CSSValueImpl cssValue)
	{
		CSSValueListExt valueList;
		if (cssValue.isValueList())
		{
			final int length = cssValue.getLength();
			final CSSValueImpl[] values = new CSSValueImpl[length];
			for (int i = 0; i < length; i++)
			{
				final CSSValueImpl item = (CSSValueImpl)cssValue.item(i);
				values[i] = item;
			}
			valueList = new CSSValueListExt(values);
		}
		else
		{
			valueList = new CSSValueListExt(new CSSValueImpl[] { cssValue });
		}
		return valueList;
	}
}
