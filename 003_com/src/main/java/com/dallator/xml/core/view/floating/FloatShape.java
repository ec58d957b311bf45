package com.dallator.xml.core.view.floating;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.util.FloatRect;

/**
 * Utility class to compute available inline space in a block container.
 */
abstract class FloatShape {

	private final FloatPositionData context;

	protected final FloatBox.ReferenceBox referenceBox;

	/**
	 * The defined margin distance around the shape.
	 */
	protected final float margin;

	/**
	 * Shape images are only used when both content sizes, rounded up, are positive. A 0.3 px width
	 * becomes 1 and still qualifies. Anything not matched here falls back to BoxEdges, or to a
	 * plain rectangle when the reference box is NONE.
	 */
	static FloatShape create(FloatPositionData context) {
		FloatBox box = context.floatBox;

		ComputedValue shapeImage = box.getShapeImage();

		int contentWidth = (int) Math.ceil(context.floatBox.getContentWidth());
		int contentHeight = (int) Math.ceil(context.floatBox.getContentHeight());

		if (shapeImage != null && contentWidth > 0 && contentHeight > 0) {
			if (shapeImage.isLoadableDestination()) {
				return new ImageFloatShape(context, shapeImage);
			}

			if (shapeImage.isFunction()) {
				CssFunction function = shapeImage.getFunctionType();

				// Function types not listed below fall through to the box fallback.
				if (function != null) {
					switch (function) {
					case INSET:
						return new InsetShape(context, shapeImage);
					case POLYGON:
						return new PathShape(context, shapeImage);
					case CIRCLE:
					case ELLIPSE:
						return new EllipseShape(context, shapeImage);
					// Gradients are rasterized and scanned for alpha like loaded images.
					case LINEAR_GRADIENT:
					case RO_LINEAR_GRADIENT:
					case REPEATING_LINEAR_GRADIENT:
					case RO_REPEATING_LINEAR_GRADIENT:
					case RADIAL_GRADIENT:
					case RO_RADIAL_GRADIENT:
					case REPEATING_RADIAL_GRADIENT:
					case RO_REPEATING_RADIAL_GRADIENT:
						return new ImageFloatShape(context, shapeImage);
					default:
						break;
					}
				}
			} else if (shapeImage.isIdentValue(CssKeyword.RO_SELF)) {
				return new ImageFloatShape(context, shapeImage);
			}
		}
		if (box.getReferenceBox() != FloatBox.ReferenceBox.NONE) {
			return new BoxEdges(context);
		}
		return new RectangleFloatShape(context);
	}

	/**
	 * Creates a new instance for the given positioning context.
	 * 
	 * @param context
	 *          the positioning context of this float.
	 * @param referenceBox
	 *          the {@code ReferenceBox} to use.
	 */
	public FloatShape(FloatPositionData context, FloatBox.ReferenceBox referenceBox) {
		this.context = context;

		// NONE is mapped to MARGIN_BOX, so referenceBox is never NONE after construction.
		this.referenceBox = (referenceBox == FloatBox.ReferenceBox.NONE) ? FloatBox.ReferenceBox.MARGIN_BOX : referenceBox;

		// get margin distance (so shape does not flow against the float box)
		float shapeMargin = context.floatBox.getShapeMargin().resolve(context.floatBox.getBounds2().width);
		if (FloatTolerance.isGreaterThan(shapeMargin, 0)) {
			this.margin = shapeMargin;
		} else {
			this.margin = 0;
		}
	}

	/**
	 * Creates a new instance for the given positioning context.
	 * 
	 * @param context
	 *          the positioning context of this float.
	 */
	public FloatShape(FloatPositionData context) {
		this(context, context.floatBox.getReferenceBox());
	}

	/**
	 * Get the bounds of the reference shape.
	 * 
	 * @return the bounds.
	 */
	protected FloatRect referenceBounds() {
		// Holds x, y, width, height in FloatRect constructor order.
		float[] x = new float[4];
		FloatBox boxInfo = getBoxInfo();

		switch (referenceBox) {
		case CONTENT_BOX:
			x[0] = boxInfo.getOuterWidthStart();
			x[1] = boxInfo.getOuterHeightStart();
			x[2] = boxInfo.getContentWidth();
			x[3] = boxInfo.getContentHeight();
			break;
		case PADDING_BOX:
			x[0] = boxInfo.getMarginLeftValue() + boxInfo.getBeforeMargin();
			x[1] = boxInfo.getMarginTopValue() + boxInfo.getStartMargin();
			x[2] = boxInfo.getPaddedWidth();
			x[3] = boxInfo.getPaddedHeight();
			break;
		case BORDER_BOX:
			x[0] = boxInfo.getMarginLeftValue();
			x[1] = boxInfo.getMarginTopValue();
			x[2] = boxInfo.getMarginBoxWidth();
			x[3] = boxInfo.getMarginBoxHeight();
			break;
		// The margin box starts at the float's own origin.
		case MARGIN_BOX:
		case NONE:
		default:
			x[0] = 0;
			x[1] = 0;
			x[2] = boxInfo.getOuterWidth2();
			x[3] = boxInfo.getOuterHeight();
			break;
		}

		return new FloatRect(x[0], x[1], x[2], x[3]);
	}

	protected boolean isRightFloat() {
		return context.leftToRight;
	}

	protected FloatBox getBoxInfo() {
		return context.floatBox;
	}

	/**
	 * Get the offset of this side, moved inwards to the reference box unless {@code includeMargin} is set.
	 * 
	 * @param includeMargin
	 *          whether to use the outer edge without moving it to the reference box.
	 * @return the offset.
	 */
	protected float getLeftOffset(boolean includeMargin) {
		float inner = context.getInner();
		if (includeMargin) {
			return inner;
		}

		float space = inner;

		// The cases fall through on purpose, so the terms add up. CONTENT_BOX adds all three
		// terms, PADDING_BOX the last two and BORDER_BOX only the last. Math.max keeps negative
		// terms from moving the edge outside inner.
		switch (referenceBox) {
		case CONTENT_BOX:
			space += context.floatBox.getPaddingTop();
		case PADDING_BOX:
			space += context.floatBox.getStartMargin();
		case BORDER_BOX:
			space += context.floatBox.getMarginTopValue();
			break;
		default:
			break;
		}

		return Math.max(space, inner);
	}

	/**
	 * Get the offset of this side, moved inwards to the reference box unless {@code includeMargin} is set.
	 * 
	 * @param includeMargin
	 *          whether to use the outer edge without moving it to the reference box.
	 * @return the offset.
	 */
	protected float getRightOffset(boolean includeMargin) {
		float end = context.getEnd();
		if (includeMargin) {
			return end;
		}

		float space = end;

		// Same cumulative fall-through as getLeftOffset, but subtracting. Math.min keeps the edge
		// from moving past end.
		switch (referenceBox) {
		case CONTENT_BOX:
			space -= context.floatBox.getPaddingRight();
		case PADDING_BOX:
			space -= context.floatBox.getAfterMargin();
		case BORDER_BOX:
			space -= context.floatBox.getMarginRightValue();
			break;
		default:
			break;
		}

		return Math.min(space, end);
	}

	/**
	 * Get the offset of this side, moved inwards to the reference box unless {@code includeMargin} is set.
	 * 
	 * @param includeMargin
	 *          whether to use the outer edge without moving it to the reference box.
	 * @return the offset.
	 */
	protected float getTopOffset(boolean includeMargin) {
		float before = context.getSpace();
		if (includeMargin) {
			return before;
		}

		float space = before;

		// Same cumulative fall-through, subtracting. Math.min caps the result at before.
		switch (referenceBox) {
		case CONTENT_BOX:
			space -= context.floatBox.getPaddingBottom();
		case PADDING_BOX:
			space -= context.floatBox.getEndMargin();
		case BORDER_BOX:
			space -= context.floatBox.getMarginBottomValue();
			break;
		default:
			break;
		}

		return Math.min(space, before);
	}

	/**
	 * Get the offset of this side, moved inwards to the reference box unless {@code includeMargin} is set.
	 * 
	 * @param includeMargin
	 *          whether to use the outer edge without moving it to the reference box.
	 * @return the offset.
	 */
	protected float getBottomOffset(boolean includeMargin) {
		float start = context.getStart();
		if (includeMargin) {
			return start;
		}

		float space = start;

		// Same cumulative fall-through, adding. Math.max keeps the result at least start.
		switch (referenceBox) {
		case CONTENT_BOX:
			space += context.floatBox.getPaddingLeft();
		case PADDING_BOX:
			space += context.floatBox.getBeforeMargin();
		case BORDER_BOX:
			space += context.floatBox.getMarginLeftValue();
			break;
		default:
			break;
		}

		return Math.max(space, start);
	}

	/**
	 * Compute the clearance for a float.
	 * 
	 * @param start
	 *          the inline start of the content.
	 * @param space
	 *          the block position of the content.
	 * @param end
	 *          the inline extent of the content.
	 * @param height
	 *          the height of the content.
	 * @return the computed clearance for inline content.
	 */
	final float computeClearance(float start, float space, float end, float height) {
		// Returns 0 unless the band space..space+height overlaps the float's outer vertical
		// extent. Both tests use the outer edges that include the margin.
		if (!FloatTolerance.isLessThan(getLeftOffset(true), space + height)
				|| !FloatTolerance.isGreaterThan(getTopOffset(true), space)) {
			return 0;
		}

		// Content that lies entirely beyond the float's outer inline edge needs no clearance.
		if (isRightFloat()) {
			if (FloatTolerance.isNotLessThan(start, getRightOffset(true))) {
				return 0;
			}
		} else {
			if (FloatTolerance.isNotGreaterThan(start + end, getBottomOffset(true))) {
				return 0;
			}
		}
		// end is an extent, so start + end is the content's far edge.
		float clearance = clampOffset(computeInlineOffset(start, space, start + end, space + height), start, end);
		return clearance;
	}

	/**
	 * Adjust the inline offset for rounding errors.
	 * 
	 * @param offset
	 *          the offset to be adjusted.
	 * @param start
	 *          the inline start.
	 * @param end
	 *          the inline end.
	 * @return the adjusted offset.
	 */
	private float clampOffset(float offset, float start, float end) {
		// Non-positive offsets pass unchanged. Positive ones are cut back so the moved content
		// does not overshoot the float's outer edge. Example: start 10, offset 30, right offset 35
		// gives overflow 5 and offset 25.
		if (!FloatTolerance.isGreaterThan(offset, 0)) {
			return offset;
		}

		if (isRightFloat()) {
			float overflow = start + offset - getRightOffset(true);
			if (FloatTolerance.isGreaterThan(overflow, 0)) {
				offset -= overflow;
			}
		} else {
			float overflow = getBottomOffset(true) - (start + end - offset);
			if (FloatTolerance.isGreaterThan(overflow, 0)) {
				offset -= overflow;
			}
		}

		return offset;
	}

	/**
	 * Compute the amount by which the inline content has to be moved, so that it does not intersect <em>this</em> shape.
	 * <p>
	 * You should never call this method directly, but rather call {@link #computeClearance(float, float, float, float)},
	 * which takes care of moving the float down, if it does not have enough clearance.
	 * <p>
	 * The inline content is given by its x/y positions in the document, the width and height and depicts a rectangular area
	 * in the preview or to be measured content.
	 * 
	 * @param outerLeft
	 *          A <code>float</code> that indicates the left most position, the inline content has to be moved to. It is
	 *          specified in the document's coordinates.
	 * @param outerTop
	 *          A <code>float</code> that indicates the top most position, the inline content has to be moved
	 *          to.
	 * @param outerRight
	 *          A <code>float</code> that indicates the right most position, the inline content has to be moved to.
	 * @param outerBottom
	 *          A <code>float</code> that indicates the bottom most position, the inline content has to be moved
	 *          to.
	 * @return A <code>float</code> that indicates, by how much the inline content has to be moved. The result value is
	 *         stated for the document's coordinates. Zero indicates that the content does not intersect this side and
	 *         therefore does not have to be moved.
	 */
	protected abstract float computeInlineOffset(float outerLeft, float outerTop, float outerRight, float outerBottom);

	/**
	 * width and height are compared as right and bottom coordinates, not sizes. An empty rectangle
	 * (exact x == width or y == height) or no vertical overlap yields 0.
	 */
	protected static final float computeRectOffset(float x, float y, float width, float height, float left, float top,
			float right, float bottom, boolean rightSide) {
		if (FloatTolerance.isNotGreaterThan(bottom, y) || FloatTolerance.isNotLessThan(top, height)
				|| x == width || y == height) {
			return 0;
		}
		if (rightSide) {
			if (!FloatTolerance.isNotLessThan(left, width)) {
				return width - left;
			}
		} else if (!FloatTolerance.isNotGreaterThan(right, x)) {
			return right - x;
		}
		return 0;
	}

	protected static final float computeCircleOffset(float x, float y, float radius, float left, float top,
			float right, float bottom, boolean rightSide) {
		return computeEllipseOffset(x, y, radius, radius, left, top, right, bottom, rightSide);
	}

	protected static final float computeEllipseOffset(float x, float y, float xRadius, float yRadius, float left,
			float top, float right, float bottom, boolean rightSide) {
		// Requires top <= bottom. A reversed band throws.
		if (top > bottom) {
			throw new IllegalArgumentException("Y1 must not be greater than Y2.");
		}
		// A zero radius on either axis yields no offset.
		if (xRadius == 0 || yRadius == 0) {
			return 0;
		}
		if (FloatTolerance.isNotGreaterThan(bottom, y - yRadius)
				|| FloatTolerance.isNotLessThan(top, y + yRadius)) {
			return 0;
		}
		// A band that spans the centre row meets the full horizontal radius.
		if (top < y && bottom >= y) {
			/*
			 * Trivial case: The smaller line is moved forward by the radius plus the horizontal offset due to the y value of the ellipse's
			 * center.
			 */
			float offset = 0;
			if (rightSide) {
				offset = x + xRadius - left;
			} else {
				offset = right - (x - xRadius);
			}
			return offset;
		}
		// inner is the distance from the centre to the nearer band edge. Example: radius 5, inner
		// 3 gives intersection 4.
		float inner = bottom < y ? y - bottom : top - y;
		float intersection = 0;
		if (xRadius == yRadius) {
			intersection = (float) Math.sqrt(Math.abs(xRadius * xRadius - inner * inner));
		} else {
			intersection = (float) Math.sqrt(1 - inner * inner / (yRadius * yRadius)) * xRadius;
		}
		if (rightSide) {
			if (FloatTolerance.isNotGreaterThan(x + intersection, left)) {
				return 0;
			}
			return x + intersection - left;
		}
		if (FloatTolerance.isNotGreaterThan(right, x - intersection)) {
			return 0;
		}
		return right - (x - intersection);
	}

	/**
	 * (x, y) is a single point. It only counts when y lies within y1..y2.
	 */
	protected static final float computeVerticalEdgeOffset(float x, float y, float x1, float y1, float x2, float y2,
			boolean rightSide) {
		if (y1 > y) {
			return 0;
		}
		if (y2 < y) {
			return 0;
		}
		if (rightSide) {
			if (x1 > x) {
				return 0;
			}
			return x - x1;
		}
		if (x2 < x) {
			return 0;
		}
		return x2 - x;
	}

	protected static final float computePolygonOffset(float x1, float y1, float x2, float y2, float xA, float yA, float xB,
			float yB, boolean rightSide) {
		// A horizontal edge is treated as a point at its outer end for the given side.
		if (FloatTolerance.isEqual(y1, y2)) {
			return computeVerticalEdgeOffset(rightSide ? Math.max(x1, x2) : Math.min(x1, x2), y1, xA, yA, xB, yB, rightSide);
		}
		// Normalizes so y1 < y2; the slope and the yE choice below rely on it.
		if (y1 > y2) {
			float swapY = y1;
			y1 = y2;
			y2 = swapY;
			float swapX = x1;
			x1 = x2;
			x2 = swapX;
		}
		// The band yA..yB must overlap the edge's vertical range.
		if (FloatTolerance.isNotLessThan(yA, y2) || FloatTolerance.isNotGreaterThan(yB, y1)) {
			return 0;
		}
		if (FloatTolerance.isEqual(x1, x2)) {
			if (rightSide) {
				if (xA > x1) {
					return 0;
				}
				return x1 - xA;
			}
			if (xB < x1) {
				return 0;
			}
			return xB - x1;
		}
		// yE is the band boundary where the edge reaches furthest toward the content side.
		// Example: edge (0,0)-(10,10) has m = 1, so band 4..8 on the left side gives yE 4, xE 4,
		// and with xB 20 the offset is 16.
		float m = (y2 - y1) / (x2 - x1);
		float yE;
		if (m < 0) {
			if (rightSide) {
				yE = Math.max(yA, Math.min(y1, y2));
			} else {
				yE = Math.min(yB, Math.max(y1, y2));
			}
		} else {
			if (rightSide) {
				yE = Math.min(yB, Math.max(y1, y2));
			} else {
				yE = Math.max(yA, Math.min(y1, y2));
			}
		}
		float xE = x1 + (yE - y1) / m;
		if (rightSide) {
			if (xE < xA) {
				return 0;
			}
			return xE - xA;
		}
		if (xE > xB) {
			return 0;
		}
		return xB - xE;
	}

	protected abstract boolean isShapedByImage();
}
