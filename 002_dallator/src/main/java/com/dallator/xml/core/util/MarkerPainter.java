/*
 * Draws a marker to the left of a rectangle: a white square with a black border over a grey offset
 * shadow, with a symbol inside. All sizes scale with the stroke width. The stroke is cached
 * between calls and rebuilt only when the width changes.
 */
package com.dallator.xml.core.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

public class MarkerPainter {

	private BasicStroke stroke = null;
	private int strokeWidth = 0;

	/**
	 * A width of zero or less drops the cached stroke, and nothing is drawn. The caller's color
	 * and stroke are restored after drawing.
	 */
	public void paint(final Graphics2D g, final Rectangle rectangle, final float pStrokeWidth) {

		if (pStrokeWidth <= 0) {
			reset();
		} else if (pStrokeWidth != strokeWidth) {
			// Geometry uses the truncated integer width, while the stroke keeps the exact float
			// width.
			strokeWidth = (int) pStrokeWidth;
			stroke = new BasicStroke(pStrokeWidth);
		}

		if (stroke != null && stroke.getLineWidth() > 0) {

			Color curColor = g.getColor();

			Stroke curStroke = null;

			if (stroke != null) {
				curStroke = g.getStroke();
				g.setStroke(stroke);
			}

			int lwn12 = 12 * strokeWidth;
			int lwn4 = 4 * strokeWidth;
			int lwn2 = 2 * strokeWidth;

			// The square is 12 widths wide and starts 16 widths left of the rectangle, leaving a
			// 4-width gap. For width 1 it spans x-16 to x-4, and its shadow is offset by 2.
			int rx = rectangle.x - lwn12 - lwn4;
			int ry = rectangle.y;

			// shadowed box left of the rectangle
			g.setColor(Color.GRAY);
			g.fillRect(rx + lwn2, ry + lwn2, lwn12, lwn12);
			g.setColor(Color.WHITE);
			g.fillRect(rx, ry, lwn12, lwn12);
			g.setColor(Color.BLACK);
			g.drawRect(rx, ry, lwn12, lwn12);

			// anchor symbol: ring, shank, stock and arms
			g.drawOval(rx + lwn12 / 2 - strokeWidth, ry + 2 * strokeWidth, 2 * strokeWidth, 2 * strokeWidth);
			g.drawLine(rx + lwn12 / 2, ry + 4 * strokeWidth, rx + lwn12 / 2, ry + lwn12 - 2 * strokeWidth);
			g.drawLine(rx + lwn12 / 2 - 2 * strokeWidth, ry + 4 * strokeWidth + (1) * strokeWidth, rx + lwn12 / 2 + 2 * strokeWidth, ry + 4 * strokeWidth + (1) * strokeWidth);
			g.setColor(Color.BLACK);
			g.drawArc(rx + lwn12 / 2 - lwn4, ry + lwn12 - 2 * strokeWidth - lwn4 * 2, lwn4 * 2, lwn4 * 2, 200, 140);

			if (curStroke != null) {
				g.setStroke(curStroke);
			}

			g.setColor(curColor);
		}
	}

	private void reset() {
		strokeWidth = 0;
		stroke = null;
	}

}// end class
