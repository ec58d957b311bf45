/*
 * Prints each warning, error and fatal error to standard error with a level prefix, but only while
 * both the shared switch and this instance's printing flag are true.
 */
package com.dallator.css.parser;

import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.CSSParseException;
import com.dallator.w3c.css.sac.ErrorHandler;

/**
 * Reports parsing issues via {@link System#err} messages.
 */
public class ConsoleErrorHandler implements ErrorHandler {

	/**
	 * A static switch shared by every instance, DEFAULT included, so setting it false silences all
	 * of them at once.
	 */
	public static boolean enabled = true;

	public boolean printing = true;

	public static final ConsoleErrorHandler DEFAULT = new ConsoleErrorHandler();

	public void warning(CSSParseException e) throws CSSException {
		if (printing && enabled) {
			System.err.println("Warning: " + e.getMessage());
		}
	}

	public void error(CSSParseException e) throws CSSException {
		if (printing && enabled) {
			System.err.println("Error: " + e.getMessage());
		}
	}

	public void fatalError(CSSParseException e) throws CSSException {
		if (printing && enabled) {
			System.err.println("Fatal Error: " + e.getMessage());
		}
	}

}
