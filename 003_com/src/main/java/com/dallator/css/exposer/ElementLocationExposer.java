package com.dallator.css.exposer;

/**
 * Exposer interface for the source location of an element.<br>
 * <br>
 * Provides access to some otherwise package private or protected methods.<br>
 */

public interface ElementLocationExposer {

	/**
	 * Returns the source location line of this element.
	 */
	int getSourceLocationLine();

	/**
	 * Returns the source location column of this element.
	 */
	int getSourceLocationColumn();

}
