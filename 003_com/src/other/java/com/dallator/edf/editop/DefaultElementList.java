/*
 * Holds a fixed set of elements together with a selection descriptor, filled once by a constructor
 * from another element list, a collection or an array. The elements are copied into a new array,
 * so elements added to or removed from the source afterwards are not reflected here.
 */
package com.dallator.edf.editop;

import com.dallator.edf.caret.SelectionDescriptor;

import java.util.Collection;
import java.util.Iterator;

public class DefaultElementList extends AbstractElementList
{
	/**
	 * Stays null when the source is null or empty; getSize then reports 0 and getElementAt returns
	 * null for any index instead of throwing.
	 */
	private Object elements[];
	private SelectionDescriptor selectionDescriptor;

	public DefaultElementList(ElementList aList)
	{
		if (aList != null) {
			int tempSize = aList.getSize();
			if (tempSize > 0) {
				elements = new Object [tempSize];
				for (int i = 0; i < tempSize; i++) {
					elements [i] = aList.getElementAt(i);
				}
			}
			selectionDescriptor = aList.getSelectionDescriptor();
		}
	}

	public DefaultElementList(Collection aCollection, SelectionDescriptor aDescriptor)
	{
		if (aCollection != null && !aCollection.isEmpty()) {
			Iterator tempIterator = aCollection.iterator();
			// The array is sized from size() before iterating, so the collection must hold exactly
			// that many elements while it is copied.
			elements = new Object [aCollection.size()];
			int i = 0;
			while (tempIterator.hasNext()) {
				elements [i++] = tempIterator.next();
			}
		}
		selectionDescriptor = aDescriptor;
	}

	public DefaultElementList(Object aElements[], SelectionDescriptor aDescriptor)
	{
		if (aElements != null) {
			int tempSize = aElements.length;
			if (tempSize > 0) {
				elements = new Object [tempSize];
				for (int i = 0; i < tempSize; i++) {
					elements [i] = aElements [i];
				}
			}
		}
		selectionDescriptor = aDescriptor;
	}

	@Override
	public int getSize()
	{
		if (elements != null) {
			return elements.length;
		}
		else {
			return 0;
		}
	}

	@Override
	public Object getElementAt(int aIndex)
	{
		if (elements != null) {
			return elements[aIndex];
		}
		else {
			return null;
		}
	}

	@Override
	public SelectionDescriptor getSelectionDescriptor()
	{
		return selectionDescriptor;
	}
}
