package com.eltefen;

import java.util.Enumeration;

/**
	Interface for reading &amp; writing Thesaurus data
*/
interface MutableThesaurus extends Thesaurus2
{
	/**
		Indicates that a synonym is related to some word or words, throwing a StoreException if there are many conflicting definitions for the keyword or can't write to the file
	*/
	public void addSynonym( String category, String synonym ) throws StoreException;
	
	/**
		Returns all the categories in this thesaurus
		@return all the categories in this thesaurus
	*/
	public Enumeration getCategories();
	
	/**
		Removes a synonym for a word.  Throws StoreException if the path is wrong, or can't write to file.
		@param category the path of the synonym to be removed
		@param keyword the word to remove from the category
		@exception CategoryException if tried to remove a synonym from a path that was not defined in the thesaurus
		@exception NotFoundException if the word is not synonymous with the given path
		@exception StoreException if a problem occurrs in the underlying storage mechanism
	*/
	public void removeSynonym( String category, String keyword ) throws CategoryException, NotFoundException, StoreException;
	
	/**
		Adds an antonym category to a word category.  Throws StoreException if the path is wrong, or can't write to file.
		@param path the path of the category to be added
		@param antonym the path of the antonym of this category
		@exception CategoryException if tried to add the same category as an antonym twice
		@exception StoreException if a problem occurs in the underlying storage mechanism
	*/
	public void addAntonym( String path, String antonym ) throws CategoryException, StoreException;
}
