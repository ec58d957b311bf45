/*
 * Declares a single no-argument update callback that returns nothing.
 */
package com.dallator.editor;

public interface Updatable {
	
	void update();

}
