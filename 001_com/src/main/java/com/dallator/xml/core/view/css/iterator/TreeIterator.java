/*
 * Steps from a start node through the box-view tree, one node per fetch, forward or backward;
 * ViewIterator applies the filter.
 */
package com.dallator.xml.core.view.css.iterator;

import com.dallator.xml.core.view.css.BoxViewNode;

public class TreeIterator extends ViewIterator
{
	private BoxViewNode current;
	private short direction;
	
	public TreeIterator(short direction, BoxViewNode current, ViewFilter filter)
	{
		super(filter);
		this.current = current;
		this.direction = direction;
	}
	
	BoxViewNode fetchNode()
	{
		// Any direction other than PREORDER_FWD walks backward. The start node itself is never
		// returned, only the nodes after it.
		if (direction == ViewTreeIterator.PREORDER_FWD)
			current = current.iterateNextBoxViewNode();
		else
			current = current.iteratePreviousBoxViewNode();
		return current;
	}
}
