package com.eltefen;

/**
	Rates how well a keyword matches an entry; a score above zero lets the keyword into a
	BoundedWordList.
*/
public interface Scorer
{
	public int score( String entry, String keyword );
}
