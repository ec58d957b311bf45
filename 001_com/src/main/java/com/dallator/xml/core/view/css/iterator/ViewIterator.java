/*
 * Provides the shared filtering and look-ahead for view iterators. Subclasses supply raw nodes
 * through fetchNode, and fetchAccepted skips nodes or stops according to the filter. hasNext
 * prefetches one accepted node into pending, and the following getNext returns it.
 */
package com.dallator.xml.core.view.css.iterator;

import com.dallator.xml.core.view.css.BoxViewNode;

public abstract class ViewIterator implements ViewTreeIterator
{
	private ViewFilter filter;
	private boolean hasPending = false;
	private BoxViewNode pending = null;

	public ViewIterator(ViewFilter filter)
	{
		this.filter = filter;
	}

	abstract BoxViewNode fetchNode();

	private final BoxViewNode fetchAccepted()
	{
		for (;;) {
			BoxViewNode boxViewNode = fetchNode();
			//
			// check for final termination
			//
			if (boxViewNode == null)
				return null;
			//
			// check the specified filter at first
			// (1 skips the node, 0 accepts it, anything else ends the iteration)
			//
			short filterResult = filter.accept(boxViewNode);
			if (filterResult == 1) continue;
			return (filterResult == 0) ? boxViewNode : null;
		}
	}

	public final BoxViewNode getNext() 
	{
		if (hasPending) {
			BoxViewNode p = pending;
			pending = null;
			hasPending = false;
			return p;
		}
		return fetchAccepted();
	}

	public final boolean hasNext() 
	{
		// Repeated hasNext calls fetch only once. A null pending still counts as cached until
		// getNext clears it.
		if (! hasPending) {
			pending = fetchAccepted();
			hasPending = true;
		}
		return pending != null;
	}
}
