package com.eltefen.util;

import java.util.Arrays;

/**
	Sorts arrays of strings or of Sortable objects into ascending order
*/
public class Sorter
{
	public static void sort( Object[] items )
	{
		Arrays.sort(items, (a, b) -> compare(a, b));
	}

	static int compare( Object a, Object b )
	{
		if (a instanceof Sortable)
			return ((Sortable)a).compareTo((Sortable)b);
		return ((String)a).compareTo((String)b);
	}
}
