package com.dallator.pdfreactor.overlay;

/**
 * Generic interface for outputting overlay information on top of rendered
 * content.
 */
public interface Overlay {

	/**
	 * Draws this overlay onto the graphics it was built with; does nothing when that graphics or
	 * the target area is missing.
	 */
	void draw();

}
