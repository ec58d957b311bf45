package com.dallator.edf.editop;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A test for ranges with given start and end nodes.
 */
public interface RangeMatcher {
	/**
	 * Checks the span of a given range.
	 * @param rs the range to check
	 * @param startNode start node
	 * @param startOffset start node offset
	 * @param endNode end node
	 * @param endOffset end node offset
	 * @return the result of the check
	 */
	public boolean acceptsSpan(final Range rs, final Node startNode, final int startOffset, final Node endNode, final int endOffset);
	
}
