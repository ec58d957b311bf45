package com.eltefen.util;

import java.util.Vector;

/**
	Binary search in sorted lists of strings or of Sortable objects
*/
public class Searcher
{
	/**
		Returns the index of the item, or a negative number if the sorted array does not hold it
	*/
	public static int indexOf( Object[] items, Object item )
	{
		int low = 0;
		int high = items.length - 1;
		while (low <= high)
		{
			int middle = (low + high) >>> 1;
			int order = Sorter.compare(items[middle], item);
			if (order < 0)
				low = middle + 1;
			else if (order > 0)
				high = middle - 1;
			else
				return middle;
		}
		return -(low + 1);
	}

	/**
		Returns the index of the item, or a negative number if the sorted vector does not hold it
	*/
	public static int indexOf( Vector items, Object item )
	{
		return indexOf(items.toArray(), item);
	}
}
