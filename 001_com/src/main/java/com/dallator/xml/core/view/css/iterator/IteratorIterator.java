/*
 * Feeds the elements of a plain Iterator, cast to BoxViewNode, into the filtering done by
 * ViewIterator.
 */
package com.dallator.xml.core.view.css.iterator;

import com.dallator.xml.core.view.css.BoxViewNode;

import java.util.Iterator;

public class IteratorIterator extends ViewIterator
{
	private Iterator iterator;

	public IteratorIterator(Iterator it, ViewFilter filter)
	{
		super(filter);
		iterator = it;
	}

	BoxViewNode fetchNode()
	{
		// A null element ends iteration early, because ViewIterator reads null as the end.
		return iterator.hasNext() ? (BoxViewNode) iterator.next() : null;
	}
}
