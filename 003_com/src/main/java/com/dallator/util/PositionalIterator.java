/*
 * Raw-type Iterator that also declares current(), replace(newValue) and previous() for reading,
 * replacing and stepping back.
 */
package com.dallator.util;

import java.util.Iterator;

public interface PositionalIterator extends Iterator {
	@Override
	boolean hasNext();
	@Override
	Object next();
	Object current();
	Object replace( Object newValue );
	Object previous();
	@Override
	void remove();
}
