package com.eltefen;

import java.util.Enumeration;

/**
	Interface for reading Thesaurus data
*/
public interface Thesaurus2
{
	/**
		Returns all the categories containing a word
	*/
	public Enumeration getCategoriesOf( String word );
	
	/**
		Returns the antonym to a category
	*/
	public String getAntonym( String category );
	
	/**
		Adds a word to a category, possibly adding to patterns and the best examples lists.
		@param category the category the word will belong to
		@param patterns A collection of patterns to learn as rules.
		@param examples A collection of examples to add.
	*/
	public void addCategory(String category, Scorer patterns, BoundedWordList examples );
	
	/**
		Returns all the words which belong to this category
		@param category the category to be looking for
		@return an enumeration of the words which belong to this category
	*/
	public Enumeration getSynonyms( String category );
}
