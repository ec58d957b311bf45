/*
 * Paints an arrow pointing one of four ways, centred in a fixed-size icon box and drawn in the
 * component's foreground colour. The drawing itself is done by the shared ArrowPainter; this class
 * only works out the position and size of the arrow's box for each orientation.
 */
package com.dallator.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

import com.dallator.util.awt.ArrowPainter;

public class ArrowIcon implements Icon {

	/**
	 * Orientation codes. Any other value makes paintIcon draw nothing, since the switch has no
	 * default.
	 */
	public static final int UP = 0;
	public static final int DOWN = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;

	/**
	 * Ready-made icons 8 wide and 16 high, with an arrow box whose short side is 4.
	 */
	public static final ArrowIcon UP_ARROW = new ArrowIcon(8, 16, 4, UP);
	public static final ArrowIcon DOWN_ARROW = new ArrowIcon(8, 16, 4, DOWN);
	public static final ArrowIcon LEFT_ARROW = new ArrowIcon(8, 16, 4, LEFT);
	public static final ArrowIcon RIGHT_ARROW = new ArrowIcon(8, 16, 4, RIGHT);

	private int width;
	private int height;
	private int arrowSize;
	private int orientation;

	public ArrowIcon(int width, int height, int arrowSize, int orientation) {
		this.width = width;
		this.height = height;
		this.arrowSize = arrowSize;
		this.orientation = orientation;
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}

	public void paintIcon(Component component, Graphics g, int x, int y) {
		float ax = x;
		float ay = y;
		Color color = component.getForeground();
		if (!component.isEnabled()) {
			// A disabled component gets its foreground passed through the gray filter from
			// ScrollHelper.
			color = new Color(ScrollHelper.getGrayFilter().filterRGB(x, y, color.getRGB()));
		}
		switch (orientation) {
			case UP:
				// Centres a box arrowSize wide and twice as tall. The integer divisions happen
				// first, so for the 8 by 16 icon with arrowSize 4 the box starts at x+1.5 and y+4,
				// spanning y+4 to y+12.
				ax += width / 2 - arrowSize / 2 - 0.5f;
				ay += height / 2 - arrowSize;
				ArrowPainter.instance().paintUp((Graphics2D)g, ax, ay, arrowSize, arrowSize * 2.0f, color);
				break;
			case DOWN:
				ax += width / 2 - arrowSize / 2 - 0.5f;
				ay += height / 2 - arrowSize;
				ArrowPainter.instance().paintDown((Graphics2D)g, ax, ay, arrowSize, arrowSize * 2.0f, color);
				break;
			case LEFT:
				// Left and right turn the box on its side, twice arrowSize wide and arrowSize
				// tall. For the ready-made icons the box starts at x and y+5.5.
				ax += width / 2 - arrowSize;
				ay += height / 2 - arrowSize / 2 - 0.5f;
				ArrowPainter.instance().paintLeft((Graphics2D)g, ax, ay, arrowSize * 2.0f, arrowSize, color);
				break;
			case RIGHT:
				ax += width / 2 - arrowSize;
				ay += height / 2 - arrowSize / 2 - 0.5f;
				ArrowPainter.instance().paintRight((Graphics2D)g, ax, ay, arrowSize * 2.0f, arrowSize, color);
				break;
		}
	}
}
