/*
 * Paints a small icon left of a given point: a gray-shadowed white square with a black border,
 * holding a circle, a vertical line, a crossbar and an open arc. Every size scales from the line
 * width. paint keeps one BasicStroke for each width it sees and draws nothing when the width is
 * not positive. It restores the caller's stroke and color afterwards.
 */
package com.dallator.xml.core.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public class ToggleIconPainter {

	private BasicStroke stroke = null;
	private float lineWidth = 0;

	public ToggleIconPainter() {
	}

	public void paint(final Graphics2D g2d, final float leftx, final float topy, final float newLineWidth) {
		// A width of zero or less clears the cached stroke, so the check below returns without
		// drawing.
		if (newLineWidth <= 0) {
			reset();
		} else if (newLineWidth != lineWidth) {
			// The stroke is rebuilt only when the width changes, so repeated calls with the same
			// width reuse it.
			lineWidth = newLineWidth;
			stroke = new BasicStroke(newLineWidth);
		}
		if (stroke == null || stroke.getLineWidth() <= 0) {
			return;
		}
		final Color oldColor = g2d.getColor();

		Stroke oldStroke = null;
		if (stroke != null) {
			oldStroke = g2d.getStroke();
			g2d.setStroke(stroke);
		}

		final float w = 12 * lineWidth;
		final float h = 4 * lineWidth;
		final float offset = 2 * lineWidth;

		// The square ends h short of leftx. For width 1, w is 12 and the square spans leftx-16 to
		// leftx-4.
		final float x1 = leftx - w - h;
		final float y1 = topy;

		g2d.setColor(Color.GRAY);
		// The shadow is filled first so the white square covers it except for a strip offset down
		// and right.
		g2d.fill(new Rectangle2D.Float(x1 + offset, y1 + offset, w, w));
		g2d.setColor(Color.WHITE);
		g2d.fill(new Rectangle2D.Float(x1, y1, w, w));
		g2d.setColor(Color.BLACK);
		g2d.draw(new Rectangle2D.Float(x1, y1, w, w));


		// anchor symbol
		final float cx = x1 + (w / 2.f);
		float y = y1 + (2 * lineWidth);

		g2d.draw(new Ellipse2D.Float(cx - lineWidth, y, 2 * lineWidth, 2 * lineWidth)); // the top circle
		y = y + (2 * lineWidth);
		g2d.draw(new Line2D.Float(cx, y, cx, y1 + w - (2 * lineWidth))); // the connecting line
		g2d.draw(new Line2D.Float(cx - (2 * lineWidth), y + 1 * lineWidth, cx + (2 * lineWidth), y + 1 * lineWidth)); // the cross bar
		
		// the bottom arc
		final float sw = 8 * lineWidth;
		final float ex = x1 + (w / 2.f) - (sw / 2.f);
		final float ey = y1 + w - (2 * lineWidth) - sw;
		g2d.setColor(Color.BLACK);
		// The arc starts at 200 degrees and sweeps 140, ending at 340, so it traces the lower part
		// of the circle.
		g2d.draw(new Arc2D.Float(ex, ey, sw, sw, 200, 140, Arc2D.OPEN));

		if (oldStroke != null) {
			g2d.setStroke(oldStroke);
		}
		g2d.setColor(oldColor);
	}

	private void reset() {
		lineWidth = 0;
		stroke = null;
	}
}
