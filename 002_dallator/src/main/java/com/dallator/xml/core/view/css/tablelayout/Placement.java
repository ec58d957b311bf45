/*
 * Holds a laid-out area's position and bounds as mutable AWT objects, and the getters hand out the
 * live instances for in-place changes. moveTo reports whether the position changed. The coordinate
 * and size getters read the bounds, not the position.
 */
package com.dallator.xml.core.view.css.tablelayout;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Position and bounds of a laid-out area
 */
public final class Placement {

	private final Point position = new Point();

	private final Rectangle bounds = new Rectangle();
	

	public Rectangle getBounds() {
		return bounds;
	}

	
	public Point getPosition() {
		return position;
	}

	
	public final boolean moveTo(int x, int y) {
		if (x != position.x || y != position.y) {
			position.x = x;
			position.y = y;
			return true;
		} else {
			return false;
		}
	}
	
	
	int getX() {
		return bounds.x;
	}

	
	int getY() {
		return bounds.y;
	}
	
	
	public int getHeight() {
		return bounds.height;
	}

	
	public int getWidth() {
		return bounds.width;
	}
	
}
