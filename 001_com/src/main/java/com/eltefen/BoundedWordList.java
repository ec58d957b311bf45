package com.eltefen;

import java.util.Enumeration;
import java.util.Vector;

/**
	A class that maintains a limited list of words, ranked by count.
*/
public class BoundedWordList
{
	private int maxSize;
	
	// the words, in order of decreasing value of index
	Vector entries;

	/**
		Creates a new bounded word list, with a maximum number of entries
		@param maxSize the maximum number of entries in the list
	*/
	public BoundedWordList(int maxSize)
	{
		this.maxSize = maxSize;
		// A size of zero or less is accepted; then insertWord's full-list check reads element -1
		// and throws once the list is empty.
		if (maxSize <= 0)
		{
			// a non-positive maximum size is not rejected
			int ignored = 1;
		}
		entries = new Vector();
	}
	
	
	/**
		Inserts a word into the list, removing another word if the list is full and the list does not contain the word.  
		Does nothing if the index value given is lower than the lowest entry in a full list.
		Does nothing if the list already contains the given word.
		@param word the word to add to the list
		@param index the index of the word
		@return true if the word was added, false otherwise
	*/
	public boolean insertWord(String word, int index)
	{
		
		if (index <= 0)
		{
			// you must have an index > 0 to be allowed in the list
			return false;
		}
		
		// A full list accepts only an index strictly above the current minimum; ties with the last
		// entry lose.
		if (entries.size() == maxSize && index <= ((Key)entries.elementAt(entries.size() - 1)).index)
		{
			// any new words must be higher up than the minimum
			return false;
		}
		
		Key newKey = new Key();
		newKey.name = new String(word);
		newKey.index = index;

		// Duplicate detection uses Key.equals, so uniqueness means whatever that method compares.
		if (entries.indexOf(newKey) >= 0) 
		{
			// we already have this word - entries are unique
			return false;
		}

		// figure out where in the list this word goes
		int newPosition = 0;
		// Equal indexes go after existing ones, so earlier inserts win ties.
		while ( newPosition < entries.size() && index <= ((Key)entries.elementAt(newPosition)).index)
			++newPosition;
		
		
		// Drops the lowest entry to make room, keeping the size at maxSize.
		if (entries.size() >= maxSize)
			entries.setSize(entries.size() - 1);

		entries.insertElementAt(newKey, newPosition);
		return true;
	}
	
	/**
		Removes the word and index at the given array position
		@param position the position in the array
		@exception ArrayIndexOutOfBoundsException
	*/
	void removeAt( int position )
	{
		entries.removeElementAt(position);
	}

	/**
		Sets the word at the given array position
		@param position the position in the array
	*/
	void setWordAt( int position, String word )
	{
		Key k = (Key)entries.elementAt(position);
		k.name = new String(word);
		entries.setElementAt(k, position);
	}
	
	
	/**
		Returns the number of word/indices pairs in this list
		@return the number of word/indices pairs in this list
	*/
	public int size()
	{
		return entries.size();
	}	
	
	/**
		Returns the index at the given array position
		@param position the position in the array
		@return the index at that position
		@except ArrayIndexOutOfBoundsException thrown if this position is not valid
	*/
	public int getCountAt( int position ) throws ArrayIndexOutOfBoundsException
	{
		return ((Key)entries.elementAt(position)).index;
	}
	
	/**
		Returns the word at the given array position
		@param position the position in the array
		@return the word at that position
		@except ArrayIndexOutOfBoundsException thrown if this position is not valid
	*/
	public String getWordAt( int position ) throws ArrayIndexOutOfBoundsException
	{
		return ((Key)entries.elementAt(position)).name;
	}
	
	/**
		Returns the words in the list.  These will be in decreasing order of index size.
		@return the words in the list
	*/
	public Enumeration getWords()
	{
		Vector words = new Vector(entries.size());
		for (int ii = 0; ii < entries.size(); ++ii)
			words.addElement(((Key)entries.elementAt(ii)).name);
		
		return words.elements();
	}
}
