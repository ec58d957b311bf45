/*
 * Paints a small arrow pointing left, right, up or down, centred in a fixed-size icon box. Drawing
 * is handed to the shared Painter. A disabled component gets its foreground colour passed through
 * the gray filter from SwingToolkit.
 */
package com.dallator.util.swing;

import com.dallator.util.awt.Painter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * An simple icon showing an arrow.
 */
public class ArrowIcon implements Icon {

	// --Class contants-----------------


	/**
	 * Arrow orientation.
	 */
	public static final int TYPE_LEFT = 0;
	public static final int TYPE_RIGHT = 1;
	public static final int TYPE_UP = 2;
	public static final int TYPE_DOWN = 3;

	/**
	 * Arrow icons.
	 */
	public static final ArrowIcon ARROW_LEFT_ICON = new ArrowIcon(8, 16, 4, TYPE_LEFT);
	public static final ArrowIcon ARROW_RIGHT_ICON = new ArrowIcon(8, 16, 4, TYPE_RIGHT);
	public static final ArrowIcon ARROW_UP_ICON = new ArrowIcon(8, 16, 4, TYPE_UP);
	public static final ArrowIcon ARROW_DOWN_ICON = new ArrowIcon(8, 16, 4, TYPE_DOWN);


	// --Member variables---------------


	/**
	 * Icon size.
	 */
	private int width;
	private int height;

	/**
	 * Arrow size.
	 */
	private int arrowSize;

	/**
	 * Arrow type.
	 */
	private int direction;
	
	
	// --Constructors-------------------


	/**
	 * Creates a new instance of ArrowIcon.
	 */
	public ArrowIcon(int nWidth, int nHeight, int nArrowSize, int nDirection) {
		width = nWidth;
		height = nHeight;
		arrowSize = nArrowSize;
		direction = nDirection;
	}


	// --Public methods-----------------


	/**
	 * @return The icon's width in pixels.
	 */
	public int getIconWidth() {
		return width;
	}

	/**
	 * @return The icon's heigth in pixels.
	 */
	public int getIconHeight() {
		return height;
	}

	/**
	 * Draw the icon at the specified location.
	 */
	public void paintIcon(Component component, Graphics g, int x, int y) {
		// Centres the arrow's box with integer halving before the float offset. For TYPE_LEFT with
		// 8x16 and size 4: fx = x + 4 - 2 - 0.5 = x + 1.5, fy = y + 8 - 4 = y + 4, box 4 by 8. For
		// TYPE_UP with the same sizes: fx = x + 4 - 4 = x, fy = y + 8 - 2 - 0.5 = y + 5.5, box 8
		// by 4.
		float fx = x;
		float fy = y;
		float gw;
		float gh;
		
		Color color = component.getForeground();
		if (!component.isEnabled()) {
			color = new Color(SwingToolkit.getGrayFilter().filterRGB(x, y, color.getRGB()));
		}
		
		// A direction other than the four constants matches no case and paints nothing.
		switch (direction) {

			case TYPE_LEFT:
				fx += width / 2 - arrowSize / 2 - 0.5f;
				fy += height / 2 - arrowSize;
				gw = arrowSize;
				gh = arrowSize * 2;
				Painter.getPainter().drawArrowLeft((Graphics2D)g, fx, fy, gw, gh, color);
				break;

			case TYPE_RIGHT:
				fx += width / 2 - arrowSize / 2 - 0.5f;
				fy += height / 2 - arrowSize;
				gw = arrowSize;
				gh = arrowSize * 2;
				Painter.getPainter().drawArrowRight((Graphics2D)g, fx, fy, gw, gh, color);
				break;

			case TYPE_UP:
				fx += width / 2 - arrowSize;
				fy += height / 2 - arrowSize / 2 - 0.5f;
				gw = arrowSize * 2;
				gh = arrowSize;
				Painter.getPainter().drawArrowUp((Graphics2D)g, fx, fy, gw, gh, color);
				break;

			case TYPE_DOWN:
				fx += width / 2 - arrowSize;
				fy += height / 2 - arrowSize / 2 - 0.5f;
				gw = arrowSize * 2;
				gh = arrowSize;
				Painter.getPainter().drawArrowDown((Graphics2D)g, fx, fy, gw, gh, color);
				break;
		}		
	}

}
