/*
 * Draws L-shaped marks at the four corners of the trim area (inner) or of the bleed area (outer)
 * of a page box. paint first checks isDrawable, then calls paintSegment once for each combination
 * of left or right and lower or upper. paintSegment builds a horizontal and a vertical segment
 * from the area edges, the start extent and the offset, then clips each one to the page area. It
 * draws each segment twice: first with the wide stroke in the secondary color, then with the thin
 * stroke in the primary color. The caller's stroke and color are given back afterwards.
 */
package com.dallator.xml.core.view.page;

import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LengthValue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.util.Objects;

/**
 * Paints the corner marks of a {@link PageBox} as lines drawn with a wide stroke in one color,
 * overlaid by a thin stroke in another color.
 */
final class DoubleBorderRenderer {

	private final PageBox region;
	private final boolean inner;
	private final Color primaryColor;
	private final Color secondaryColor;
	/**
	 * Width of the thin stroke; the wide stroke is three times this.
	 */
	private final float width;
	/**
	 * In inner mode a pixel or percent-like value is resolved against the bleed gap; in outer mode
	 * only a positive pixel value is used, and it is added to the bleed gap.
	 */
	private final LengthValue startLength;
	/**
	 * Used only when it is a non-negative pixel value; otherwise the trim gap on that side sets
	 * the length.
	 */
	private final LengthValue endLength;

	/**
	 * Creates a new DoubleBorderRenderer.
	 *
	 * @param region         The {@link PageBox}.
	 * @param inner          <code>true</code> to place the marks at the trim area, <code>false</code> to place them at the bleed area.
	 * @param primaryColor   The color of the thin stroke.
	 * @param secondaryColor The color of the wide stroke.
	 * @param width          The stroke width.
	 * @param startLength    The optional distance of the marks from the edge, may be <code>null</code>.
	 * @param endLength      The optional length of the marks, may be <code>null</code>.
	 */
	public DoubleBorderRenderer(PageBox region, boolean inner, Color primaryColor, Color secondaryColor, float width, LengthValue startLength, LengthValue endLength) {
		this.region = Objects.requireNonNull(region);
		this.inner = inner;
		this.primaryColor = Objects.requireNonNull(primaryColor);
		this.secondaryColor = Objects.requireNonNull(secondaryColor);
		this.width = width;
		this.startLength = startLength;
		this.endLength = endLength;
	}

	/**
	 * Needs a positive width and a page area larger than the reference area (trim for inner, bleed
	 * for outer) in at least one dimension. For example, a 200x300 page with a 200x300 trim area
	 * leaves no room, so nothing is drawn.
	 */
	public boolean isDrawable() {
		if (primaryColor == null || !FloatTolerance.isGreaterThan(width, 0)) {
			return false;
		}
		if (inner) {
			FloatRect page = region.getPageArea2();
			FloatRect trim = region.getTrimArea();
			return FloatTolerance.isGreaterThan(page.width, trim.width) || FloatTolerance.isGreaterThan(page.height, trim.height);
		} else {
			FloatRect page = region.getPageArea2();
			FloatRect trim = region.getBleedArea();
			return FloatTolerance.isGreaterThan(page.width, trim.width) || FloatTolerance.isGreaterThan(page.height, trim.height);
		}
	}

	/**
	 * Paints the marks of all four corners on the Graphics2D.
	 *
	 * @param g the graphics
	 */
	public void paint(Graphics2D g) {
		if (!isDrawable()) {
			return;
		}

		// store and restore stroke and color:
		Stroke oldStroke = g.getStroke();
		Color oldColor = g.getColor();

		// Each call sets its own stroke and color, so the four corners do not depend on the order
		// of these calls.
		paintSegment(g, true, true);
		paintSegment(g, true, false);
		paintSegment(g, false, true);
		paintSegment(g, false, false);

		g.setStroke(oldStroke);
		g.setColor(oldColor);
	}

	private void paintSegment(Graphics2D g, boolean lower, boolean left) {
		// The start point is always taken from the trim-area edges picked by left and lower.
		float edgeStartX = getEdgeStart(left, true);
		float edgeStartY = getEdgeEnd(lower, true);

		// The extents are negated on the left and lower sides, so the mark start moves in the
		// opposite direction there.
		float lengthX = getStartExtent(left);
		float lengthY = getEndExtent(lower);

		float offsetX = getOffset(true, left);
		float offsetY = getOffset(false, lower);

		float edgeEndX;
		float edgeEndY;
		// Inner marks sit on the trim-area edges; outer marks run along the bleed-area edges.
		if (inner) {
			edgeEndX = edgeStartX;
			edgeEndY = edgeStartY;
		} else {
			edgeEndX = getEdgeStart(left, false);
			edgeEndY = getEdgeEnd(lower, false);
		}

		// The mark starts one extent from the edge and runs a further offset in the same
		// direction. For example, on the left in inner mode with a trim edge at x=30, available
		// space 10 and offset 15: the start is 20 and the end is 5.
		float markStartX = edgeStartX + lengthX;
		float markEndX = markStartX + (left ? -offsetX : offsetX);
		float markStartY = edgeStartY + lengthY;
		float markEndY = markStartY + (lower ? -offsetY : offsetY);

		Line2D.Float horizontal = horizontalLine(markStartX, markEndX, edgeEndY, left);
		Line2D.Float vertical = verticalLine(edgeEndX, markStartY, markEndY, lower);

		// The wide secondary stroke must be drawn first; drawing it after the thin primary stroke
		// would cover the primary line.
		if (horizontal != null || vertical != null) {
			g.setStroke(thickStroke());
			g.setColor(secondaryColor);
			if (horizontal != null) {
				g.draw(horizontal);
			}
			if (vertical != null) {
				g.draw(vertical);
			}

			g.setStroke(thinStroke());
			g.setColor(primaryColor);
			if (horizontal != null) {
				g.draw(horizontal);
			}
			if (vertical != null) {
				g.draw(vertical);
			}
		}
	}

	/**
	 * A non-negative pixel end length is used as given; anything else falls back to the trim gap
	 * on that side.
	 */
	private float getOffset(boolean horizontal, boolean first) {
		if (endLength != null && endLength.isPixel() && endLength.value >= 0) {
			return endLength.value;
		}
		return region.getTrimGapX(horizontal, first);
	}

	private float getEdgeStart(boolean left, boolean trim) {
		return (trim ? region.getTrimArea() : region.getBleedArea()).getRight(left);
	}

	private float getEdgeEnd(boolean lower, boolean trim) {
		return (trim ? region.getTrimArea() : region.getBleedArea()).getBottom(lower);
	}

	private float getStartExtent(boolean left) {
		// Inner mode uses the resolved space, outer mode the bleed gap plus any pixel start
		// length.
		float result = inner ? getAvailableSpace(true, left) : getMinSpace(true, left);
		return left ? -result : result;
	}

	private float getEndExtent(boolean lower) {
		float result = inner ? getAvailableSpace(false, lower) : getMinSpace(false, lower);
		return lower ? -result : result;
	}

	/**
	 * A missing start length, or one that is neither pixel nor percent-like, means the whole bleed
	 * gap is used; the result is never negative.
	 */
	private float getAvailableSpace(boolean horizontal, boolean first) {
		float bleedGap = region.getBleedGapX(horizontal, first);
		float value;
		if (startLength == null || !startLength.isPixel() && !startLength.isPercentLike()) {
			value = bleedGap;
		} else {
			value = startLength.resolve(bleedGap);
		}
		return Math.max(value, 0f);
	}

	/**
	 * For example, a bleed gap of 8 with a start length of 3px gives 11; a zero or non-pixel start
	 * length gives 8.
	 */
	private float getMinSpace(boolean horizontal, boolean first) {
		float bleedGap = region.getBleedGapX(horizontal, first);
		float value;
		if (startLength == null || !startLength.isPixel() || !(startLength.value > 0)) {
			value = bleedGap;
		} else {
			value = bleedGap + startLength.value;
		}
		return Math.max(value, 0f);
	}

	/**
	 * Clips the end to the page edge and gives null when the start lies outside the page or the
	 * clipped length is zero within tolerance. For example, on the left with the page edge at 0, a
	 * start of 20 and an end of -5, the line runs from 20 to 0.
	 */
	private Line2D.Float horizontalLine(float startX, float endX, float y, boolean left) {
		if (left) {
			float pageLeft = region.getPageArea2().x;
			float clippedEndX = Math.max(endX, pageLeft);
			return FloatTolerance.isNotLessThan(startX, pageLeft) && !FloatTolerance.isEqual(startX, clippedEndX) ?
				new Line2D.Float(startX, y, clippedEndX, y) :
				null;
		} else {
			float pageRight = region.getPageArea2().getRight();
			float clippedEndX = Math.min(endX, pageRight);
			return FloatTolerance.isNotGreaterThan(startX, pageRight) && !FloatTolerance.isEqual(startX, clippedEndX) ?
				new Line2D.Float(startX, y, clippedEndX, y) :
				null;
		}
	}

	/**
	 * Same clipping as horizontalLine, along y: the lower side clips to the page area's y, the
	 * other side to its getBottom.
	 */
	private Line2D.Float verticalLine(float x, float startY, float endY, boolean lower) {
		if (lower) {
			float pageBottom = region.getPageArea2().y;
			float clippedEndY = Math.max(endY, pageBottom);
			return FloatTolerance.isNotLessThan(startY, pageBottom) && !FloatTolerance.isEqual(startY, clippedEndY) ?
				new Line2D.Float(x, startY, x, clippedEndY) :
				null;
		} else {
			float pageTop = region.getPageArea2().getBottom();
			float clippedEndY = Math.min(endY, pageTop);
			return FloatTolerance.isNotGreaterThan(startY, pageTop) && !FloatTolerance.isEqual(startY, clippedEndY) ?
				new Line2D.Float(x, startY, x, clippedEndY) :
				null;
		}
	}

	/**
	 * Butt caps end the lines exactly at the clipped coordinates, so they do not reach past the
	 * page edge.
	 */
	private BasicStroke thinStroke() {
		return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
	}

	private BasicStroke thickStroke() {
		return new BasicStroke(width * 3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
	}

}
