/*
 * Holds the parsed CSS transform state of one block box and turns it into a 2D java.awt affine
 * matrix. update clears the cached matrix, re-reads the transform and transform-origin values from
 * the computed style, and reports whether the state differs from the identity defaults.
 * computeMatrix must then be called to build the matrix that getMatrix returns. The matrix
 * translates to the origin point inside the border box, applies each operation in list order and
 * translates back. reset clears the operations, origins, perspective values and matrix so the
 * instance can be reused.
 */
package com.dallator.xml.core.view.css.transform;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.gradient.ValueArgs;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;

public final class ElementTransform {

	private final BlockBox box;

	/**
	 * Null when no recognised transform function was found; parseTransform only creates the list
	 * when it adds an element, so hasOperations can test for null alone.
	 */
	private ArrayList<TransformOperation> operations;

	/**
	 * Origin components stay null until given; a null X or Y origin resolves to the centre of the
	 * border box in originXOffset and originYOffset.
	 */
	private CssValue originX;

	private CssValue originY;

	private CssValue originZ;

	/**
	 * Identifier code kept as an int; parseTransformStyle yields only 441 or this default 440, and
	 * isIdentity treats 440 as the default.
	 */
	private int transformStyle = 440;

	private CssValue perspective;

	private CssValue perspectiveOriginX;

	private CssValue perspectiveOriginY;

	private int backfaceVisibility = 330;

	/**
	 * Cached result of buildMatrix; null after update or reset until computeMatrix runs again.
	 */
	private AffineTransform matrix;

	public ElementTransform(final BlockBox box) {
		this.box = box;
	}

	public boolean hasOperations() {
		return operations != null;
	}

	/**
	 * A value equal to the identifier with code 1 leaves no operations. Unknown function names and
	 * non-function list items are skipped, so transform: foo() bar ends with operations still
	 * null.
	 */
	private void parseTransform(final BlockBox box, final CSSValueImpl tfValue) {
		operations = null;
		if (!tfValue.isNumericalStringValue((short) 1)) {
			if (tfValue.isPrimitiveValue()) {
				if (tfValue.isFunction()) {
					final TransformFunction type = TransformFunction.fromCssName(tfValue.getFunctionName());
					if (type != null) {
						operations = new ArrayList<TransformOperation>(1);
						operations.add(new TransformOperation(type, tfValue));
					}
				}
			} else if (tfValue.isValueList()) {
				final int length = tfValue.getLength();
				for (int i = 0; i < length; i++) {
					final CSSValueImpl val = (CSSValueImpl) tfValue.item(i);
					if (val.isFunction()) {
						final TransformFunction function = TransformFunction.fromCssName(val.getFunctionName());
						if (function != null) {
							if (operations == null) {
								// Sized for the items still left, which bounds how many operations
								// can follow.
								operations = new ArrayList<TransformOperation>(length - i);
							}
							operations.add(new TransformOperation(function, val));
						}
					}
				}
			}
		}
	}

	public CssValue getOriginX() {
		return originX;
	}

	public CssValue getOriginY() {
		return originY;
	}

	public CssValue getOriginZ() {
		return originZ;
	}

	/**
	 * Only the components present are assigned, so with one item originY and originZ keep whatever
	 * they held before; after reset they are null and mean the default. Z is read as a length, X
	 * and Y as positions.
	 */
	private void parseOrigin(final BlockBox box, final CSSValueImpl orValue) {
		final ValueArgs vkArgs = toArgs(orValue);
		switch (vkArgs.size()) {
			case 3:
				originX = vkArgs.positionAt(0, box);
				originY = vkArgs.positionAt(1, box);
				originZ = vkArgs.lengthAt(2, box);
				break;
			case 2:
				originX = vkArgs.positionAt(0, box);
				originY = vkArgs.positionAt(1, box);
				break;
			case 1:
				originX = vkArgs.positionAt(0, box);
				break;
			default:
				originX = null;
				originY = null;
				originZ = null;
		}

		if (originX != null) {
			// swap the components when the keywords name the vertical position first
			boolean swap = false;
			CSSValueImpl item0 = orValue.getItemAt(0);
			if (item0.isNumericalStringValue((short) 163) || item0.isNumericalStringValue((short) 165)) {
				swap = true;
			} else if (orValue.getItemCount() > 1) {
				item0 = orValue.getItemAt(1);
				if (item0.isNumericalStringValue((short) 166) || item0.isNumericalStringValue((short) 164)) {
					swap = true;
				}
			}
			if (swap) {
				final CssValue temp = originX;
				originX = originY;
				originY = temp;
			}
		}
	}

	/**
	 * With no explicit origin the centre is used: a border box 200 wide gives 100.
	 */
	private float originXOffset(final BlockBox box) {
		if (originX != null) {
			return originX.resolve(box.getBorderBoxWidth());
		} else {
			return box.getBorderBoxWidth() / 2f;
		}
	}

	private float originYOffset(final BlockBox box) {
		if (originY != null) {
			return originY.resolve(box.getBorderBoxHeight());
		} else {
			return box.getBorderBoxHeight() / 2f;
		}
	}

	public int getTransformStyle() {
		return transformStyle;
	}

	/**
	 * Only an identifier with code 441 is kept; every other value falls back to 440.
	 */
	private short parseTransformStyle(final CSSValueImpl tsValue) {
		if (tsValue.isIdentifier()) {
			final short ts = tsValue.getNumericalStringValue();
			if (ts == 441) {
				return ts;
			}
		}
		return 440;
	}

	public CssValue getPerspective() {
		return perspective;
	}

	/**
	 * Any value that is not a length, such as an identifier, yields null, which isIdentity counts
	 * as the default.
	 */
	private CssValue parsePerspective(final BlockBox box, final CSSValueImpl pValue) {
		if (pValue.isLength()) {
			final ValueArgs vkArgs = toArgs(pValue);
			return vkArgs.lengthAt(0, box);
		} else {
			return null;
		}
	}

	public CssValue getPerspectiveOriginX() {
		return perspectiveOriginX;
	}

	public CssValue getPerspectiveOriginY() {
		return perspectiveOriginY;
	}

	/**
	 * Same pattern as parseOrigin without a Z part: a missing Y keeps its earlier value, and any
	 * other count clears both.
	 */
	private void parsePerspectiveOrigin(final BlockBox box, final CSSValueImpl poValue) {
		final ValueArgs vkArgs = toArgs(poValue);
		switch (vkArgs.size()) {
			case 2:
				perspectiveOriginX = vkArgs.positionAt(0, box);
				perspectiveOriginY = vkArgs.positionAt(1, box);
				break;
			case 1:
				perspectiveOriginX = vkArgs.positionAt(0, box);
				break;
			default:
				perspectiveOriginX = null;
				perspectiveOriginY = null;
				break;
		}
	}

	public int getBackfaceVisibility() {
		return backfaceVisibility;
	}

	/**
	 * Only the identifier code 331 is kept; anything else returns the default 330.
	 */
	private short parseBackfaceVisibility(final CSSValueImpl bfValue) {
		if (bfValue.isIdentifier()) {
			final short bfv = bfValue.getNumericalStringValue();
			if (bfv == 331) {
				return bfv;
			}
		}
		return 330;
	}

	public AffineTransform getMatrix() {
		return matrix;
	}

	/**
	 * Offsets are added to the border box position because the transform works in view
	 * coordinates. Example: box at x 10, width 200, no origin gives ox = 10 + 100 = 110, so a
	 * rotation turns about the box centre rather than the view origin.
	 */
	private AffineTransform buildMatrix(final BlockBox box) {
		if (operations != null) {
			final AffineTransform transform = new AffineTransform();
			final float ox = box.getBorderBoxX() + originXOffset(box);
			final float oy = box.getBorderBoxY() + originYOffset(box);
			transform.translate(ox, oy);
			for (final TransformOperation op : operations) {
				op.apply(box, transform);
			}
			transform.translate(-ox, -oy);
			return transform;
		} else {
			return null;
		}
	}

	/**
	 * Only transform and transform-origin are re-read here; the other fields keep their current
	 * values. The matrix is cleared first so a stale one is never returned before computeMatrix.
	 */
	public boolean update(final BlockBox box, final ComputedCSSStyleDeclaration style) {
		matrix = null;
		parseTransform(box, style.getPropertyCSSValueSimple(CssProperty.TRANSFORM));
		parseOrigin(box, style.getPropertyCSSValueSimple(CssProperty.TRANSFORM_ORIGIN));
		return !isIdentity();
	}

	/**
	 * True only when there are no operations and every other property holds its default: origins
	 * null or 50%, Z origin null or zero pixels, default style and backface codes, and no
	 * perspective.
	 */
	private boolean isIdentity() {
		return operations == null && (originX == null || originX.isPercentageOf(0.5f)) && (originY == null || originY.isPercentageOf(.5f)) && (originZ == null || originZ.isZeroPixels()) && transformStyle == 440
				&& perspective == null && (perspectiveOriginX == null || perspectiveOriginX.isPercentageOf(.5f)) && (perspectiveOriginY == null || perspectiveOriginY.isPercentageOf(.5f))
				&& backfaceVisibility == 330;
	}

	public void computeMatrix(final BlockBox box) {
		matrix = buildMatrix(box);
	}

	/**
	 * transformStyle and backfaceVisibility are not touched here.
	 */
	public void reset() {
		if (operations != null) {
			operations.clear();
			operations = null;
		}
		originX = null;
		originY = null;
		originZ = null;
		perspective = null;
		perspectiveOriginX = null;
		perspectiveOriginY = null;
		matrix = null;
	}

	/**
	 * Wraps a single value in a one-element array, so callers can size-switch on ValueArgs either
	 * way.
	 */
	private ValueArgs toArgs(final CSSValueImpl value) {
		if (value.isValueList()) {
			int len = value.getLength();
			CSSValueImpl[] items = new CSSValueImpl[len];
			for (int i = 0; i < len; i++) {
				items[i] = (CSSValueImpl) value.item(i);
			}
			return new ValueArgs(items);
		} else {
			return new ValueArgs(new CSSValueImpl[] { value });
		}
	}

}
