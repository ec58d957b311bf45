package com.dallator.eong.dialog.search;

import com.dallator.util.text.Span;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A search over installed text that reports hits as spans of start index and length.
 */
public interface TextSearch {

	/**
	 * Marks all found search strings in the buffer with specified attribute set.
	 */
	public void markAll(Map attributeSet, String search);

	/**
	 * Collects all search items in the internal buffer.
	 * 
	 * @return	a list with one entry per occurrence
	 */
	public List	findAll(String search);

	/**
	 * Collects occurrences of string to the specified collection of Spans.
	 */
	public void collectMatches(String search, boolean caseSensitive, boolean wholeWord, Collection collector);

	/**
	 * Collects occurrences of regular expression to the specified collection.
	 */
	public void collectRegexMatches(String regex, Collection collector);

	/**
	 * Finds next occurrence of regular expression from specified position onwards.
	 * @return the span of the found sequence of characters, or null if there is none
	 */
	public Span findRegexFrom(String regex, int beginIndex);
	
	/**
	 * Finds last occurrence of regular expression starting at or before the specified position.
	 * @return the span of the found sequence of characters, or null if there is none
	 */
	public Span findLastRegex(String regex, int beginIndex);

	/**
	 *	Searches for an occurrence of string.
	 *
	 *	@param	start	the position to start the search
	 *
	 *	@return	the index of the first occurrence of the search string,
	 *			<br \>or -1 if not found
	 *
	 *	@throws IllegalArgumentException
	 *			if no char sequence is installed
	 */
	public int indexOf(String search, int start, boolean caseSensitive , boolean wholeWord);

	/**
	 *	Searches for an occurrence of string, in reverse.
	 *	
	 *	@param	start	the position to start the search
	 *
	 *	@return	the index of the last occurrence of the search string in the document,
	 *			<br \>or -1 if not found
	 *
	 *	@throws IllegalArgumentException
	 *			if no char sequence is installed
	 */
	public int lastIndexOf(String search, int start, boolean caseSensitive, boolean wholeWord);
}
