package com.dallator.edf.editop;

import org.w3c.dom.ranges.Range;

/**
 * A test applied to ranges.
 */
public interface EditFilter {
	/**
	 * Tests a given range.
	 * @param rs the range to test
	 * @return the result of the test
	 */
	public boolean accepts(final Range rs);
	
}
