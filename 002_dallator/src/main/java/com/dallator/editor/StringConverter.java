package com.dallator.editor;

/**
 * Converts strings and receives a pending string value.
 */
public interface StringConverter {

	/** Takes a string argument and returns a converted string. */
	String convert(String arg);
	
	/** Takes a string value. */
	void accept(String pendingValue);
	
}
