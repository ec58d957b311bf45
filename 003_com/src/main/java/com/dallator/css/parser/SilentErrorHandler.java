/*
 * Every ErrorHandler callback is an empty method, so each reported problem is discarded with no
 * output and no exception.
 */
package com.dallator.css.parser;

import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.CSSParseException;
import com.dallator.w3c.css.sac.ErrorHandler;

/**
 * Ignores all parsing issues.
 */
public class SilentErrorHandler implements ErrorHandler {

	public void error(CSSParseException e) throws CSSException {
	}

	public void fatalError(CSSParseException e) throws CSSException {
	}

	public void warning(CSSParseException e) throws CSSException {
	}

}
