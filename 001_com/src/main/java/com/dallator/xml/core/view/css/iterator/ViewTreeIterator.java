/*
 * Declares a two-call iteration contract over box-view nodes, an always-empty NULL_ITERATOR, and
 * the direction codes that TreeIterator compares against.
 */
package com.dallator.xml.core.view.css.iterator;

import com.dallator.xml.core.view.css.BoxViewNode;

public interface ViewTreeIterator
{
	ViewTreeIterator NULL_ITERATOR = new ViewTreeIterator()
	{
		public final BoxViewNode getNext()
		{
			return null;
		}

		public final boolean hasNext()
		{
			return false;
		}
	};

	//----------------------------------------------------------------------------------
	
    short PREORDER_FWD = 1;
    short PREORDER_BWD = -1;
  
    //----------------------------------------------------------------------------------
    
    BoxViewNode getNext();

    boolean hasNext();
}
