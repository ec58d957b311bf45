package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.AWTToolkit;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Builds the fill shapes for border sides, as plain rectangles, trapezoids or rows of dashes and
 * dots, honouring the rectangle detection and splitting flags.
 */
public class ShapeFactory {

//---------------------------------------------------------------------
//Members
	private boolean detectRectangles = true;
	private boolean splitRectangles;

	private final BorderFactory borderFactory;

//---------------------------------------------------------------------
//Construction
	public ShapeFactory(BorderFactory borderFactory) {
		this.borderFactory = borderFactory;
	}

//---------------------------------------------------------------------
//Implementation
	public void setDetectRectangles(boolean detectRectangles) {
		this.detectRectangles = detectRectangles;
	}

	public boolean getDetectRectangles() {
		return detectRectangles;
	}

	public void setSplitRectangles(boolean splitRectangles) {
		this.splitRectangles = splitRectangles;
	}

	public boolean getSplitRectangles() {
		return splitRectangles;
	}

	/**
	 * Creates a rectangle, or a general path made of two parts if
	 * rectangle splitting is enabled.
	 *
	 * @return a rectangle or general path according to the request
	 */
	public Shape createRectangle (float left, float top, float right, float bottom) {
		// When splitting, the rectangle becomes two quadrilaterals whose shared edge is slanted
		// across the middle of the longer side; with splitting off a single Rectangle2D is
		// returned.
		if ( splitRectangles ) {
			float width = right - left;
			float height = bottom - top;
			if ( width >= height ) {
				float half = width / 2f;

				// The slant spans half the shorter side, centred on the long side's midpoint.
				// Example: left 0, width 100, height 20 gives half 50, quad 5, so the cut runs
				// from x 45 at the top to x 55 at the bottom.
				float quad = height / 4f;
				float quadLeft = left + half - quad;
				float quadRight = left + half + quad;

				GeneralPath rect = new GeneralPath();
				// left part
				rect.moveTo (left, top);
				rect.lineTo (quadLeft, top);
				rect.lineTo (quadRight, bottom);
				rect.lineTo (left, bottom);
				rect.closePath();
				// right part
				rect.moveTo(quadLeft, top);
				rect.lineTo(right, top);
				rect.lineTo(right, bottom);
				rect.lineTo(quadRight, bottom);
				rect.closePath();

				return rect;
			}
			else {
				float half = height / 2f;

				// Same split turned upright: width 20 and height 100 from top 0 give a cut from y
				// 45 on the right to y 55 on the left.
				float quad = width / 4f;
				float quadTop = top + half - quad;
				float quadBottom = top + half + quad;

				GeneralPath rect = new GeneralPath();
				// upper part
				rect.moveTo (left, top);
				rect.lineTo (right, top);
				rect.lineTo (right, quadTop);
				rect.lineTo (left, quadBottom);
				rect.closePath();
				// lower part
				rect.moveTo(left, quadBottom);
				rect.lineTo(right, quadTop);
				rect.lineTo(right, bottom);
				rect.lineTo(left, bottom);
				rect.closePath();

				return rect;
			}
		}
		else {
			// Right and bottom are edges, so width and height are differences; a negative
			// difference yields an empty Rectangle2D.
			return new Rectangle2D.Float (left, top, right - left, bottom - top);
		}
	}

	/**
	 *
	 * @param leftTop x-pos of the top-left corner
	 * @param rightTop x-pos of the top-right corner
	 * @param leftBottom x-pos of the bottom-left corner
	 * @param rightBottom x-pos of the bottom-right corner
	 * @param y1 y-pos of the top
	 * @param y2 y-pos of the bottom
	 */
	public Shape createHorizontalTrapezoid(float leftTop, float rightTop, float leftBottom, float rightBottom, float y1, float y2) {
		if ( detectRectangles ) {
			// Exact float equality is used, so corners that differ only by rounding still produce
			// a trapezoid path.
			if ( leftTop == leftBottom && rightTop == rightBottom ) {
				// check for plane rectangle
				return createRectangle (leftTop, y1, rightTop, y2);
			}
		}

		GeneralPath trapezoid = new GeneralPath();
		trapezoid.moveTo(leftTop, y1);
		trapezoid.lineTo(rightTop, y1);
		trapezoid.lineTo(rightBottom, y2);
		trapezoid.lineTo(leftBottom, y2);
		trapezoid.closePath();

		return trapezoid;
	}

	/**
	 *
	 * @param x1 x-pos of the left
	 * @param x2 x-pos of the right
	 * @param leftTop y-pos of the top-left corner
	 * @param rightTop y-pos of the top-right corner
	 * @param leftBottom y-pos of the bottom-left corner
	 * @param rightBottom y-pos of the bottom-right corner
	 */
	public Shape createVerticalTrapezoid(float x1, float x2, float leftTop, float rightTop, float leftBottom, float rightBottom) {
		if ( detectRectangles ) {
			// Here the top pair and bottom pair must match, which is the vertical counterpart of
			// the horizontal check.
			if ( leftTop == rightTop && leftBottom == rightBottom ) {
				// check for plane rectangle
				return createRectangle (x1, leftTop, x2, leftBottom);
			}
		}

		GeneralPath trapezoid = new GeneralPath();
		trapezoid.moveTo(x1, leftTop);
		trapezoid.lineTo(x2, rightTop);
		trapezoid.lineTo(x2, rightBottom);
		trapezoid.lineTo(x1, leftBottom);
		trapezoid.closePath();
		return trapezoid;
	}

	public Shape createHorizontalDashRectangle(float left, float top, float right, float bottom, int radWidth, float thickness) {
		final float totalWidth = right - left;
		// The dash length is four times the thickness fraction of the total width, snapped to
		// device pixels.
		float dashWidth = borderFactory.roundToDevicePixels(totalWidth * thickness * 4f, borderFactory.scaleX, true);

		// fall back to a plain rectangle if no dash fits
		if ( totalWidth > dashWidth && dashWidth > 0) {
			GeneralPath border = new GeneralPath();

			// One dash per 8 units of radWidth, with at least two so the divisor below, iterations
			// - 1, is never zero.
			int iterations = radWidth / 8;

			if (iterations < 2)
				iterations = 2;

			for (int i = 0; i < iterations; i++) {
				// Dashes are spread evenly so the first starts at left and the last ends at right.
				// Example: width 100, dash 10 and 4 dashes start at 0, 30, 60 and 90.
				float x = borderFactory.roundToDevicePixels(left + i * (totalWidth - dashWidth) / (iterations - 1), borderFactory.scaleX, false);

				border.moveTo(x, top);
				border.lineTo(x + dashWidth, top);
				border.lineTo(x + dashWidth, bottom);
				border.lineTo(x, bottom);
				border.closePath();
			}
			return border;
		}
		else
			return createRectangle(left, top, right, bottom);
	}

	public Shape createVerticalDashRectangle(float left, float top, float right, float bottom, int radHeight, float thickness) {
		final float totalHeight = bottom - top;
		float dashHeight = borderFactory.roundToDevicePixels(totalHeight * thickness * 4f, borderFactory.scaleY, true);

		// fall back to a plain rectangle if no dash fits
		if ( totalHeight > dashHeight && dashHeight > 0 ) {
			GeneralPath border = new GeneralPath();

			// One dash per 8 units of radHeight, at least two, so the step divides by iterations -
			// 1 safely.
			int iterations = radHeight / 8;

			if (iterations < 2)
				iterations = 2;

			for (int i = 0; i < iterations; i++) {
				float y = borderFactory.roundToDevicePixels(top + i * (totalHeight - dashHeight) / (iterations - 1), borderFactory.scaleY, false);

				border.moveTo(left, y);
				border.lineTo(right, y);
				border.lineTo(right, y + dashHeight);
				border.lineTo(left, y + dashHeight);
				border.closePath();
			}
			return border;
		}
		else
			return createRectangle(left, top, right, bottom);
	}

	public Shape createHorizontalDotRectangle(float left, float top, float right, float bottom, int radWidth, float thickness) {
		final float totalWidth = right - left;
		float dotWidth = borderFactory.roundToDevicePixels(totalWidth * thickness, borderFactory.scaleX, true);

		// fall back to a plain rectangle if no dot fits
		if ( totalWidth > dotWidth && dotWidth > 0 ) {
			GeneralPath border = new GeneralPath();

			float totalHeight = bottom - top;
			// Half the band height, which is the vertical radius of each dot.
			float dotHeight = totalHeight / 2f;

			float snappedDotWidth = borderFactory.roundToDevicePixels(dotWidth, borderFactory.scaleX, true);

			// Dots are packed closer than dashes: one per 3 units of radWidth, still at least two.
			int iterations = radWidth / 3;

			if (iterations < 2)
				iterations = 2;

			for (int i = 0; i < iterations; i++) {
				float x = borderFactory.roundToDevicePixels(left + i * (totalWidth - dotWidth) / (iterations - 1), borderFactory.scaleX, false);

				// Each dot is four arcs through its left, top, right and bottom midpoints, closing
				// back at the left midpoint.
				border.moveTo(x, top + dotHeight);
				AWTToolkit.circleArcTo(x, top + dotHeight, x + snappedDotWidth / 2f, top, true, border);
				AWTToolkit.circleArcTo(x + snappedDotWidth / 2f, top, x + snappedDotWidth, top
						+ dotHeight, false, border);
				AWTToolkit.circleArcTo(x
						+ snappedDotWidth, top + dotHeight, x + snappedDotWidth / 2f, top
						+ totalHeight, true, border);
				AWTToolkit.circleArcTo(x + snappedDotWidth / 2f, top + totalHeight, x, top
						+ dotHeight, false, border);
				border.closePath();
			}
			return border;
		}
		else
			return createRectangle(left, top, right, bottom);
	}

	public Shape createVerticalDotRectangle(float left, float top, float right, float bottom, int radHeight, float thickness) {
		final float totalHeight = bottom - top;
		float dotHeight = borderFactory.roundToDevicePixels(totalHeight * thickness, borderFactory.scaleY, true);

		// fall back to a plain rectangle if no dot fits
		if ( totalHeight > dotHeight && dotHeight > 0 ) {
			GeneralPath border = new GeneralPath();

			float dotWidth = right - left;
			// Despite its name this is half the band width, the horizontal radius of each dot.
			float totalWidth = dotWidth / 2f;

			float snappedDotHeight = borderFactory.roundToDevicePixels(dotHeight, borderFactory.scaleY, true);

			// One dot per 3 units of radHeight, at least two.
			int iterations = radHeight / 3;

			if (iterations < 2)
				iterations = 2;

			for (int i = 0; i < iterations; i++) {
				float y = borderFactory.roundToDevicePixels(top + i * (totalHeight - dotHeight) / (iterations - 1), borderFactory.scaleY, false);

				border.moveTo(left, y + snappedDotHeight / 2f);
				AWTToolkit.circleArcTo(left, y + snappedDotHeight / 2f, left + totalWidth, y, true, border);
				AWTToolkit.circleArcTo(left + totalWidth, y, left
						+ dotWidth, y + snappedDotHeight / 2f, false, border);
				AWTToolkit.circleArcTo(left
						+ dotWidth, y + snappedDotHeight / 2f, left + totalWidth, y
						+ snappedDotHeight, true, border);
				AWTToolkit.circleArcTo(left
						+ totalWidth, y + snappedDotHeight, left, y + snappedDotHeight / 2f, false, border);
				border.closePath();
			}
			return border;
		}
		else
			return createRectangle(left, top, right, bottom);
	}
}
