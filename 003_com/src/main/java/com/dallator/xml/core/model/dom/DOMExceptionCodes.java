/*
 * Two short codes used to build DOMException instances, such as TYPE_MISMATCH_ERR.
 */
package com.dallator.xml.core.model.dom;

public interface DOMExceptionCodes
{
    public final static short VALIDATION_ERR = 16;
	public final static short TYPE_MISMATCH_ERR = 17;
}
