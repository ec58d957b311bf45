/*
 * Builds a clip outline for a rectangle whose four corners may be rounded. Each corner's x and y
 * mark where its curve meets the horizontal and vertical edges. buildClipShape draws the outline
 * clockwise from the top-left, using a quarter-ellipse curve for each active corner and a square
 * corner otherwise, and returns a plain rectangle from BorderShapes when no corner is active.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.AwtUtils;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

public class RoundedClipShape {

	public final CornerBox topLeft = new CornerBox();
	public final CornerBox topRight = new CornerBox();
	public final CornerBox bottomLeft = new CornerBox();
	public final CornerBox bottomRight = new CornerBox();

	public Shape buildClipShape(float minX, float minY, float maxX, float maxY, BorderShapes borderShapes) {
		// A corner is active only when its point lies strictly inside the bounds on both axes;
		// e.g. with bounds 0..100, topLeft at (10, 10) is rounded, while a topLeft.x of 0 leaves
		// that corner square.
		boolean tl = topLeft.x > minX && topLeft.y > minY;
		boolean tr = topRight.x < maxX && topRight.y > minY;
		boolean br = bottomRight.x < maxX && bottomRight.y < maxY;
		boolean bl = bottomLeft.x > minX && bottomLeft.y < maxY;
		if (tl || tr || br || bl) {
			// Must create clip shape if there is at least one active corner
			GeneralPath cs = new GeneralPath();
			if (tl) {
				cs.moveTo(minX, topLeft.y);
				AwtUtils.appendQuarterEllipseCurve(minX, topLeft.y, topLeft.x, minY, true, cs);
			} else {
				cs.moveTo(minX, minY);
			}
			if (tr) {
				cs.lineTo(topRight.x, minY);
				AwtUtils.appendQuarterEllipseCurve(topRight.x, minY, maxX, topRight.y, false, cs);
			} else {
				cs.lineTo(maxX, minY);
			}
			if (br) {
				cs.lineTo(maxX, bottomRight.y);
				AwtUtils.appendQuarterEllipseCurve(maxX, bottomRight.y, bottomRight.x, maxY, true, cs);
			} else {
				cs.lineTo(maxX, maxY);
			}
			if (bl) {
				cs.lineTo(bottomLeft.x, maxY);
				AwtUtils.appendQuarterEllipseCurve(bottomLeft.x, maxY, minX, bottomLeft.y, false, cs);
			} else {
				cs.lineTo(minX, maxY);
			}
			cs.closePath();
			return cs;
		} else {
			// If no corner is active, we only require a rectangle
			return borderShapes.normalizedRect(minX, minY, maxX, maxY);
		}
	}

	/**
	 * Builds a new instance and copies every field of each corner, so the copy shares no CornerBox
	 * with this one; width and height are copied as well, though buildClipShape reads only x and
	 * y.
	 */
	@Override
	protected RoundedClipShape clone() {
		RoundedClipShape clone = new RoundedClipShape();
		clone.topLeft.x = topLeft.x;
		clone.topLeft.y = topLeft.y;
		clone.topLeft.width = topLeft.width;
		clone.topLeft.height = topLeft.height;
		clone.topRight.x = topRight.x;
		clone.topRight.y = topRight.y;
		clone.topRight.width = topRight.width;
		clone.topRight.height = topRight.height;
		clone.bottomLeft.x = bottomLeft.x;
		clone.bottomLeft.y = bottomLeft.y;
		clone.bottomLeft.width = bottomLeft.width;
		clone.bottomLeft.height = bottomLeft.height;
		clone.bottomRight.x = bottomRight.x;
		clone.bottomRight.y = bottomRight.y;
		clone.bottomRight.width = bottomRight.width;
		clone.bottomRight.height = bottomRight.height;
		return clone;
	}

}
