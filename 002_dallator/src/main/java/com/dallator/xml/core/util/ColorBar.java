/*
 * Lays out and paints a strip of colored square cells on a black background beside a page cell.
 * Callers set the position, colors and resolution, then call updateLayout to size the cells from
 * the CSS lengths, then computePosition to place the strip against a region and cell, then paint.
 * updateLayout must run before computePosition and paint because it creates cellRect and barRect,
 * and colors must be non-null by then. paint draws nothing while the palette has no loaded colors.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.CssLength;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class ColorBar {

	// constants --------------------------------------------------------------

	private static final CSSValueImpl DEFAULT_MARGIN = new CSSValueImpl("0.5cm");
	
	/**
	 * Margin and border sizes are converted to device units by CssLength with the current dpi and
	 * zoom each time updateLayout runs.
	 */
	private static final CSSValueImpl DEFAULT_BORDER = new CSSValueImpl("0.75pt");

	/**
	 * Indexed by the POSITION_ constants, which list the positions in the same order.
	 */
	public static final String[] COLORBAR_IDS = {
			"-ro-colorbar-top-left",
			"-ro-colorbar-top-right",
			"-ro-colorbar-bottom-left",
			"-ro-colorbar-bottom-right",
			"-ro-colorbar-left-top",
			"-ro-colorbar-left-bottom",
			"-ro-colorbar-right-top",
			"-ro-colorbar-right-bottom"
	};

	/**
	 * The first word names the side of the cell the bar sits on, the second the end of the region
	 * it is pushed toward; e.g. TOP_LEFT puts the bar above the cell at the region's left edge.
	 */
	public static final short POSITION_TOP_LEFT = 0;
	public static final short POSITION_TOP_RIGHT = 1;
	public static final short POSITION_BOTTOM_LEFT = 2;
	public static final short POSITION_BOTTOM_RIGHT = 3;
	public static final short POSITION_LEFT_TOP = 4;
	public static final short POSITION_LEFT_BOTTOM = 5;
	public static final short POSITION_RIGHT_TOP = 6;
	public static final short POSITION_RIGHT_BOTTOM = 7;
	
	// fields -----------------------------------------------------------------
	
	private CssLength cellStyle;
	private CssLength borderStyle;
	
	private short position;
	private Color[] colors;
	
	private float borderWidth;
	private float barHeight;
	private float barWidth;
	private Rectangle2D.Float cellRect;
	private Rectangle2D.Float barRect;
	private float cellSize;
	private float barX;
	private float barY;
	private int dpi;
	private float zoom;
	/**
	 * True for the top and bottom positions, where the cells run along x; false for the left and
	 * right positions, where they stack along y.
	 */
	private boolean vertical;
	private ColorPalette palette;
	
	// interface --------------------------------------------------------------

	public ColorBar(final ColorPalette palette) {
		super();
		this.palette = palette;
	}
	
	public void setPosition(final short position) {
		this.position = position;
	}
	
	public void setColors(final Color[] colors) {
		this.colors = colors;
	}
	
	public void setResolution(final int dpi, final float zoom) {
		this.dpi = dpi;
		this.zoom = zoom;
	}
	
	public void updateLayout() {
		if (cellStyle == null) {
			cellStyle = new CssLength();
		}
		// Recomputed on each call, so a resolution change from setResolution takes effect at the
		// next updateLayout.
		cellStyle.setLength(DEFAULT_MARGIN, dpi, zoom);
		switch (position) {
			case POSITION_LEFT_TOP:
			case POSITION_LEFT_BOTTOM:
			case POSITION_RIGHT_TOP:
			case POSITION_RIGHT_BOTTOM: {
				vertical = false;
				break;
			}
			default: {
				vertical = true;
				break;
			}
		}
		if (borderStyle == null) {
			borderStyle = new CssLength();
		}
		borderStyle.setLength(DEFAULT_BORDER, dpi, zoom);
		
		borderWidth = borderStyle.getLength();
		// A cell is the margin length minus a border on each side, so cell plus two borders equals
		// the margin; a margin of 20 with a border of 1 gives a cellSize of 18.
		cellSize = cellStyle.getLength() - 2 * borderWidth;
		if (vertical) {
			// n cells need n+1 borders around and between them; 4 colors with margin 20 and border
			// 1 give 5*1 + 4*18 = 77 wide and 18 + 2 = 20 high.
			barWidth = (colors.length + 1) * borderWidth + colors.length * cellSize;
			barHeight = cellSize + 2 * borderWidth;
		} else {
			barWidth = cellSize + 2 * borderWidth;
			barHeight = (colors.length + 1) * borderWidth + colors.length * cellSize;
		}
		// Both rectangles start at the origin; computePosition moves them into place.
		cellRect = new Rectangle2D.Float(0, 0, cellSize, cellSize);
		barRect = new Rectangle2D.Float(0, 0, barWidth, barHeight);
		
	}
	
	public void computePosition(final Rectangle region, final Rectangle cell) {
		// The gap between bar and cell or region edge is a third of the margin length; with margin
		// 20, TOP positions give barY = cell.y - barHeight - 6.67.
		float spacing = getSpacing();
		switch (position) { // vertical component
			case POSITION_TOP_LEFT:
			case POSITION_TOP_RIGHT: {
				barY = cell.y - barHeight - spacing / 3;
				break;
			}
			case POSITION_BOTTOM_LEFT:
			case POSITION_BOTTOM_RIGHT: {
				barY = cell.y + cell.height + spacing / 3;
				break;
			}
			case POSITION_LEFT_TOP:
			case POSITION_RIGHT_TOP: {
				barY = region.y + spacing / 3;
				break;
			}
			case POSITION_LEFT_BOTTOM:
			case POSITION_RIGHT_BOTTOM: {
				barY = region.y + region.height - barHeight - spacing / 3;
				break;
			}
		}
		switch (position) { // horizontal component
			case POSITION_TOP_LEFT:
			case POSITION_BOTTOM_LEFT: {
				barX = region.x + spacing / 3;
				break;
			}
			case POSITION_TOP_RIGHT:
			case POSITION_BOTTOM_RIGHT: {
				barX = region.x + region.width - barWidth - spacing / 3;
				break;
			}
			case POSITION_LEFT_TOP:
			case POSITION_LEFT_BOTTOM: {
				barX = cell.x - barWidth - spacing / 3;
				break;
			}
			case POSITION_RIGHT_TOP:
			case POSITION_RIGHT_BOTTOM: {
				barX = cell.x + cell.width + spacing/3;
				break;
			}
		}
		// Only the cross-axis coordinate of cellRect is fixed here; the running coordinate is set
		// for each cell inside paint.
		if (vertical) {
			cellRect.y = barY + borderWidth;
		} else {
			cellRect.x = barX + borderWidth;
		}
		barRect.x = barX;
		barRect.y = barY;
	}
	
	/**
	 * Returns 0 before the first updateLayout.
	 */
	public float getSpacing() {
		if (cellStyle != null) {
			return cellStyle.getLength();
		}
		return 0;
	}
	
	public float getBarWidth() {
		return barWidth;
	}
	
	public void paint(final Graphics2D g) {
		if (palette == null || !palette.hasColors()) {
			// no drawing possible
			return;
		}
		Color saveColor = g.getColor();
		
		// The whole bar is filled black first, so the borderWidth gaps around the cells show as
		// black borders.
		g.setColor(palette.getBlackColor());
		g.fill(barRect);
		if (vertical) {
			float x = barX + borderWidth;
			for (int i=0; i<colors.length; i++) {
				cellRect.x = x;
				Color cellColor = colors[i];
				// A null entry leaves that cell black.
				if (cellColor != null) {
					g.setColor(cellColor);
					g.fill(cellRect);
				}
				// Advancing by cell plus one border keeps each cell between two border strips;
				// with cellSize 18 and border 1 the cells start at barX+1, barX+20, barX+39.
				x += cellSize + borderWidth;
			}
		} else {
			float y = barY + borderWidth;
			for (int i=0; i<colors.length; i++) {
				cellRect.y = y;
				Color cellColor = colors[i];
				if (cellColor != null) {
					g.setColor(cellColor);
					g.fill(cellRect);
				}
				y += cellSize + borderWidth;
			}
		}
		
		g.setColor(saveColor);
	}
	
}
