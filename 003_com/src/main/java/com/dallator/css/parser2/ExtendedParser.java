package com.dallator.css.parser2;

import com.dallator.w3c.css.sac.Parser;

/**
 * An extension to the basic SAC parser definition.
 *
 */
public interface ExtendedParser extends Parser {
    /**
     * Set the recovery mode of the parser.
     * 
     * @param recovering mode of the parser
     */
    public void setRecovering(boolean recovering);

    /**
     * Check the recovery mode of the parser.
     * 
     * @return recovering mode of the parser
     */
    public boolean isRecovering();
}
