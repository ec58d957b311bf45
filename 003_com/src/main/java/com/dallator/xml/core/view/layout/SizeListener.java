/*
 * Receives page width and height on update and on reset; the MODE constants are plain ints, two of
 * them equal to 3.
 */
package com.dallator.xml.core.view.layout;

public interface SizeListener {
	final int MODE_ONE = 1;
	final int MODE_TWO = 2;
	final int MODE_THREE = 3;
	final int MODE_ZERO = 0;
	final int MODE_ALT_THREE = 3;

	void notifyUpdate(int pageWidth, int pageHeight);

	void notifyReset(int pageWidth, int pageHeight);
}
