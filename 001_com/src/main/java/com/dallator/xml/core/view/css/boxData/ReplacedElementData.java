package com.dallator.xml.core.view.css.boxData;

import java.awt.Color;

/**
 * Holds one optional color, which is null until set.
 */
public class ReplacedElementData {
	
	private Color color = null;

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}
	
}
