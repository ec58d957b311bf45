package com.eltefen.util;

/**
	An object with an order of its own, for Sorter and Searcher
*/
public interface Sortable
{
	public int compareTo( Sortable s );
}
