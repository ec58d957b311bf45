/*
 * Reports SAC parse warnings, errors and fatal errors by printing each exception's message with a
 * severity prefix to standard error; no method throws.
 */
package com.dallator.css.parser;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;

/** *
 * Default implementation for cascading ErrorHandler. *
 */
public class DefaultErrorHandler implements ErrorHandler {

	/**
	 * Shared switch for every instance; clearing it silences all handlers, including the shared
	 * default.
	 */
	public static boolean globalLog = true;
	
	/**
	 * Per-instance switch; a message prints only when both this and globalLog are true.
	 */
	public boolean log = true;
	
	/**
	 * Shared single instance, so clearing its log flag affects every caller using it.
	 */
	public static final DefaultErrorHandler defaultErrorHandler = new DefaultErrorHandler();
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.css.sac.ErrorHandler#warning(org.w3c.css.sac.CSSParseException)
	 */
	public void warning(CSSParseException exception)  throws CSSException {
		if (log && globalLog) System.err.println("Warning: " + exception.getMessage());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.css.sac.ErrorHandler#error(org.w3c.css.sac.CSSParseException)
	 */
	public void error(CSSParseException exception) throws CSSException {
		if (log && globalLog) System.err.println("Error: " + exception.getMessage());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.css.sac.ErrorHandler#fatalError(org.w3c.css.sac.CSSParseException)
	 */
	public void fatalError(CSSParseException exception) throws CSSException {
		if (log && globalLog) System.err.println("Fatal Error: " + exception.getMessage());
	}	


}
