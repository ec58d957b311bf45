package com.dallator.edf.caret;

import com.dallator.xml.core.view.css.Box;

/**
 * The CaretLocator is part of the view interface of the caret operations and
 * responsible to compute a <code>CaretSelection</code> under a given position.
 * 
 */
public interface CaretLocator {

	/**
	 * Computes and returns a <code>CaretSelection</code> based on the given
	 * area.
	 * 
	 * @param x
	 *            the horizontal position of the event in pixels.
	 * @param y
	 *            the vertical position of the event in pixels.
	 * @param boxes
	 *            the box to locate the selection in
	 * @return a <code>CaretSelection</code> object
	 */
	CaretSelection locate(int x, int y, Box boxes);

}
