package com.dallator.css.parser;

import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.CSSParseException;
import com.dallator.w3c.css.sac.ErrorHandler;

/**
 * This class is used if an empty ErrorHandler needs to be passed to a SAC
 * parser. It does absolutely nothing.
 *
 */
public class EmptyErrorHandler implements ErrorHandler {

	/* (non-Javadoc)
     * @see org.w3c.css.sac.ErrorHandler#warning(org.w3c.css.sac.CSSParseException)
     */
    public void warning(CSSParseException exception) throws CSSException {
        // Do nothing

    }

    /* (non-Javadoc)
      * @see org.w3c.css.sac.ErrorHandler#error(org.w3c.css.sac.CSSParseException)
      */
    public void error(CSSParseException exception) throws CSSException {
        // Do nothing

    }

    /* (non-Javadoc)
     * @see org.w3c.css.sac.ErrorHandler#fatalError(org.w3c.css.sac.CSSParseException)
     */
    public void fatalError(CSSParseException exception) throws CSSException {
        // Do nothing

    }

}
