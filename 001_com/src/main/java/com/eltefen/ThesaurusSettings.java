package com.eltefen;

/**
	This class contains settings used globally within the Thesaurus classes.
*/
public class ThesaurusSettings
{
	/**
	Sets the size limit of thesaurus local stores
	*/
	public static void setLimit(int limit)
	{
		// Pushes the limit into the store group under counter key 1, and remembers it for later
		// reads.
		StoreGroup.setCounter(new Integer(1), new Integer(limit));
		ThesaurusSettings.limit = limit;
	}
	
	/**
		The limit last set with setLimit
	*/
	public static int limit;
}
