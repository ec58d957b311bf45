/*
 * Orders word records by comparing their word strings, ignoring label and ii.
 */
package com.eltefen;

import com.eltefen.util.Sortable;

class SortableWord implements Sortable
{
	String word, label;
	int[] ii;
	
	public int compareTo(Sortable s)
	{
		// Comparing with any other Sortable type throws ClassCastException here.
		SortableWord so = (SortableWord)s;
		return word.compareTo(so.word);
	}
}
