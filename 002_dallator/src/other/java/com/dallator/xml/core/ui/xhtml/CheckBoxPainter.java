/*
 * Draws a checkbox into a Graphics2D without any Swing component: a silver inner fill, a bevelled
 * border of four trapezoids shaded from the white color through the view root's painter, and a
 * filled check-mark path when checked. Colors, border width, size overrides and the checked state
 * are set first. computeSize must then fix width and height before paint, which draws at the
 * origin using them. The shape factory and painter come from the formatter's view root at
 * construction.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.util.awt.ArrowPainter;
import com.dallator.xml.core.view.css.Edge;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.PathFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

public class CheckBoxPainter {
	private Color blackColor;
	private Color silverColor;
	private Color whiteColor;

	public void setSilverColor(Color silverColor) {
		this.silverColor = silverColor;
	}

	public void setWhiteColor(Color whiteColor) {
		this.whiteColor = whiteColor;
		// Setting white also recolors all four sides of borderColors.
		borderColors.setAll(whiteColor);
	}

	public void setBlackColor(Color blackColor) {
		this.blackColor = blackColor;
	}

	public static final int DEFAULT_BORDER = 2;

	private int borderWidth = DEFAULT_BORDER;
	private Edge borderEdges = new Edge((short) 0);
	/**
	 * The fraction of width and height inset around the check mark, never less than borderWidth +
	 * 1.
	 */
	private float edgeRatio = 0.1f;

	/**
	 * A value of -1 means no override, and computeSize falls back to the default size.
	 */
	private int widthOverride = -1;
	private int heightOverride = -1;
	private int defaultWidth = DEFAULT_WIDTH;
	private int defaultHeight = DEFAULT_HEIGHT;
	private boolean checked;
	private int width;
	private int height;

	private BorderColors borderColors = new BorderColors();
	private ArrowPainter painter;
	private PathFactory shapeFactory;

	public void setBorderWidth(int width) {
		borderWidth = width;
		borderEdges.setUniform(width);
	}

	public void setEdgeRatio(float edgeRatio) {
		this.edgeRatio = edgeRatio;
	}

	public void setWidthOverride(int widthOverride) {
		this.widthOverride = widthOverride;
	}

	public int getWidthOverride() {
		return widthOverride;
	}

	public void setHeightOverride(int heightOverride) {
		this.heightOverride = heightOverride;
	}

	public int getHeightOverride() {
		return heightOverride;
	}

	public void setDefaultWidth(int defaultWidth) {
		this.defaultWidth = defaultWidth;
	}

	public void setDefaultHeight(int defaultHeight) {
		this.defaultHeight = defaultHeight;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public CheckBoxPainter(FormElementFormatter formatter) {
		shapeFactory = formatter.getBoxView().getViewRoot().getShapeFactory();
		painter = formatter.getBoxView().getViewRoot().getPainter();
		setBlackColor(formatter.getBlack());
		setSilverColor(formatter.getSilver());
		setWhiteColor(formatter.getWhite());
	}

	public void computeSize() {
		// For example, override -1 with a default of 15 gives 15, while override 20 gives 20.
		width = (widthOverride != -1) ? widthOverride : defaultWidth;
		height = (heightOverride != -1) ? heightOverride : defaultHeight;
	}

	public void paint(Graphics2D g) {
		if (silverColor != null) {
			g.setColor(silverColor);
			// The fill excludes the border band; with width 15 and border 2 it covers 11x11
			// starting at (2,2).
			g.fillRect(borderWidth, borderWidth, width - borderWidth * 2, height - borderWidth * 2);
		}

		// Top and left use the painter's top-left shade of white and bottom and right the
		// bottom-right shade, forming a bevel; a zero border skips it.
		if (whiteColor != null && borderWidth > 0) {
			g.setColor(painter.getTopLeftColor(whiteColor));
			// Top trapezoid
			g.fill(shapeFactory.trapezoidHorizontal(0, width, borderWidth, width - borderWidth, 0, borderWidth));
			g.fill(shapeFactory.trapezoidVertical(0, borderWidth, 0, borderWidth, height, height - borderWidth));

			g.setColor(painter.getBottomRightColor(whiteColor));
			g.fill(shapeFactory.trapezoidHorizontal(borderWidth, width - borderWidth, 0, width, height - borderWidth, height));
			g.fill(shapeFactory.trapezoidVertical(width - borderWidth, width, borderWidth, 0, height - borderWidth, height));
		}

		if (blackColor != null && checked) {
			g.setColor(blackColor);
			// cmRight, computed from height, is the vertical inset. For example, at 15x15 with
			// ratio 0.1 and border 2: round(1.5) = 2, max(3, 2) = 3, giving a 9x9 mark at (3,3).
			int cmLeft = Math.max(borderWidth + 1, Math.round(width * edgeRatio));
			int cmRight = Math.max(borderWidth + 1, Math.round(height * edgeRatio));
			paintCheckMark(g, cmLeft, cmRight, width - cmLeft * 2, height - cmRight * 2);
		}
	}

	private GeneralPath checkPath;

	private void paintCheckMark(Graphics2D g, int cx, int cy, int width, int height) {
		// The check mark is laid out on an 11 x 11 grid
		float dx = width / 11f;
		float dy = height / 11f;

		// The path is kept between paints and reset before each use.
		if (checkPath == null) {
			checkPath = new GeneralPath();
		}
		checkPath.reset();
		// Six points trace a thick tick: the short arm runs from (2,4) to (4,6), the long arm to
		// (9,1) and (11,3), then back down through (4,10) to (0,6).
		checkPath.moveTo(cx + 2f * dx, cy + 4f * dy);
		checkPath.lineTo(cx + 4f * dx, cy + 6f * dy);
		checkPath.lineTo(cx + 9f * dx, cy + 1f * dy);
		checkPath.lineTo(cx + 11f * dx, cy + 3f * dy);
		checkPath.lineTo(cx + 4f * dx, cy + 10f * dy);
		checkPath.lineTo(cx + 0f * dx, cy + 6f * dy);
		checkPath.closePath();

		g.fill(checkPath);
	}

	public static final int DEFAULT_WIDTH = 15;
	public static final int DEFAULT_HEIGHT = 15;

}
