/*
 * Mutable holder of one corner's x, y, width and height, used by RoundedClipShape.
 */
package com.dallator.xml.core.view.css.border;

final class CornerBox {
	float x, y, width, height;

	public CornerBox() {}
}
