/*
 * Holds the border shapes in the order it was given and paints each one onto the Graphics in that
 * order.
 */
package com.dallator.xml.core.view.table2;

import com.dallator.xml.core.view.background.PaintShapes;

import java.awt.Graphics;

public class BorderPaintList {

	BorderPaintList(PaintShapes[] cells) {
		this.cells = cells;
	}

	private final PaintShapes[] cells;

	public void paint(Graphics g) {
		for (PaintShapes cell : cells) {
			cell.paint(g);
		}
	}
}
