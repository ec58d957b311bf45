package com.dallator.eong.dialog.search;

import com.dallator.util.StringToolkit;
import com.dallator.util.swing.FindPanel;
import com.dallator.util.text.Span;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every search method needs setText() first; otherwise checkText() throws
 * IllegalArgumentException.
 */
public class TextSearcher implements TextSearch {

	SearchableText text = null;

	/**
	 * Installs new content to search in.
	 */
	public void setText(SearchableText text) {
		this.text = text;
	}

	/**
	 * Checks if the char sequence to search in is installed.
	 */
	private void checkText() {
		if(text == null)
			throw new IllegalArgumentException("char sequence is not installed");
	}

	/**
	 * Marks all occurrences of string in the internal char sequence with specified attribute set.
	 */
	public void markAll(Map attributeSet, String search) {

		if(search == null) 
			throw new IllegalArgumentException("argument can't be null");

		checkText();

		ArrayList<Span> spans = new ArrayList<Span>();

		// markAll and findAll always search case-insensitively and do not require whole words.
		collectMatches(search, false, false, spans);

		Iterator<Span> iterator = spans.iterator();
		while(iterator.hasNext()) {
			Span span = iterator.next();
			text.markSpan(span, attributeSet);
		}

	}

	/**
	 * Finds all occurrences of string in the internal char sequence.
	 */
	public List findAll(String search) {

		checkText();

		ArrayList<Span> spans = new ArrayList<Span>();

		collectMatches(search, false, false, spans);

		ArrayList<Collection> result = new ArrayList<Collection>();

		Iterator<Span> iterator = spans.iterator();
		while(iterator.hasNext()) {
			Span textSpan = iterator.next();
			// Each result holds the text under one match, in the order the matches were found.
			Collection collection = text.substring2(textSpan.index, textSpan.count);
			result.add(collection);
		}

		return result;
	}


	/**
	 * Collects occurrences of string in the internal char sequence to the specified collection of spans.
	 * Spans are instances of <i>Span</i> class.
	 */
	public void collectMatches(String search, boolean caseSensitive, boolean wholeWord, Collection collector) {

		checkText();

		if(search == null) throw new IllegalArgumentException("argument can't be null");

		// abort search if we have no where to store
		if(collector == null)
			return;

		int startIndex = 0;
		int endIndex = 0;

		int lastIndex = 0;
		// The next search starts at the end of the previous match, so matches never overlap: "aa"
		// in "aaaa" gives spans (0,2) and (2,2).
		while (lastIndex <= text.length()) {
			endIndex = indexOf(search, lastIndex, caseSensitive, wholeWord);
			if(0 > endIndex) {
				// no further occurrences found
				break;
			}
			startIndex = endIndex;
			endIndex = startIndex + search.length();
			collector.add(new Span(startIndex, endIndex-startIndex));
			lastIndex = endIndex;
		}
	}

	/**
	 * Searches for next occurrence of string.
	 * @return returns -1 if not found
	 */
	public int indexOf(String search, int beginIndex, boolean caseSensitive, boolean wholeWord) {

		checkText();

		// A negative start is treated as 0.
		if(beginIndex < 0)
			beginIndex = 0;
		int nextIndex = StringToolkit.indexOf(text, beginIndex, search, caseSensitive);

		if(wholeWord) {
			// After a hit that is not a whole word, the search resumes one character past it, so
			// overlapping candidates are still tried.
			while(0 <= nextIndex && !isWholeWord(search, nextIndex, text)) {
				nextIndex = StringToolkit.indexOf(text, ++nextIndex, search, caseSensitive);
			}
		}

		return nextIndex;
	}

	/**
	 * Searches for previous occurrence of string.
	 */
	public int lastIndexOf(String search, int beginIndex, boolean caseSensitive , boolean wholeword) {

		checkText();

		// default start position is the end
		if(beginIndex > (text.length() - search.length())) {
			beginIndex = text.length() - search.length();
		}
		int nextIndex = StringToolkit.lastIndexOf(text, beginIndex, search, caseSensitive);

		if(wholeword) {
			while(0 <= nextIndex && (!isWholeWord(search, nextIndex, text))) {
				// start the next search one before the last hit,
				// so we don't end up in the same occurrence
				nextIndex = StringToolkit.lastIndexOf(text, --nextIndex, search, caseSensitive);
			}
		}
		return nextIndex;
	}

	/**
	 * Checks if found string is at word boundaries
	 */
	private boolean isWholeWord(String search, int nextIndex, FindPanel.EditableCharSequence text ) {

		int searchLength = search.length();
		int textLength = text.length();

		// A match that would run past the end of the text is never a whole word.
		boolean lengthCheck = textLength < (nextIndex + searchLength);
		if(lengthCheck) return false;
		if(0 > nextIndex) return false;

		char c;
		Pattern pattern = null;
		// The start is a boundary at offset 0, or after a whitespace or punctuation character.
		if((0 != nextIndex) &&
				!Character.isWhitespace(c = text.charAt(nextIndex-1)) &&
				!((pattern = Pattern.compile("[\\p{Punct}]")).matcher(Character.toString(c)).matches())
				) {
			// char before is not a white space or other punctuation mark 
			// ==> not at word boundary
			return false;
		}

		// The end is a boundary at the end of the text, or before a whitespace or punctuation
		// character. The pattern compiled above is reused when present.
		if((textLength != nextIndex+searchLength) &&
				!Character.isWhitespace(c = text.charAt(nextIndex+searchLength)) &&
				(pattern != null || (pattern = Pattern.compile("[\\p{Punct}]")) != null) &&
				!pattern.matcher(Character.toString(c)).matches()
				) {
			// char behind is not a white space or other punctuation mark
			// ==> not at word boundary
			return false;
		}

		// found match
		return true;	
	}

	/**
	 * Collects occurrences of regular expression in the internal char sequence to the specified collection.
	 */
	public void collectRegexMatches(String regex, Collection collector) {

		checkText();

		if(regex == null) 
			throw new IllegalArgumentException("argument can't be null");

		// abort search if we have no where to store
		if(collector == null)
			return;

		// With MULTILINE, ^ and $ match at every line start and end. Zero-length matches are added
		// as spans with count 0.
		Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);//MULTILINE: \A \z instead of ^ $
		Matcher matcher = pattern.matcher(text);
		while(matcher.find()) {
			int startIndex = matcher.start();
			collector.add(new Span(startIndex, matcher.end() - startIndex));
		}
	}

	/**
	 * Searches for the next occurrence of regular expression in the internal char sequence.
	 * The specified index <code>fromIndex</code> marks the beginning of searching.
	 * @return the span of the found sequence of characters, or null if there is none
	 */
	public Span findRegexFrom(String regex, int fromIndex) {

		checkText();

		if(regex == null || fromIndex < 0)
			throw new IllegalArgumentException();

		try {
			Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);//MULTILINE: \A \z instead of ^ $
			Matcher matcher = pattern.matcher(text);
			// find(fromIndex) resets the matcher and scans from that index. An index past the end,
			// like an invalid regex, ends up in the catch and returns null.
			if(!matcher.find(fromIndex))
				return null;
			int startIndex = matcher.start();

			return new Span(startIndex, matcher.end() - startIndex);

		}
		catch (Exception e) {
			return null;
		}


	}
	
	/**
	 * Searches for the last (= next before) occurrence of regular expression in the internal char sequence.
	 * The specified index <code>fromIndex</code> marks the beginning of searching.
	 * The regex starts before the fromIndex or at the fromIndex.
	 * @return the span of the found sequence of characters, or null if there is none
	 */
	public Span findLastRegex(String regex, int fromIndex) {

		checkText();

		if(regex == null || fromIndex < 0)
			throw new IllegalArgumentException();

		// width holds the start position and height the length of the match
		Rectangle lastLocation = null;

		try {
			Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);//MULTILINE: \A \z instead of ^ $
			Matcher matcher = pattern.matcher(text);
			
			// Scans from the start of the text and keeps the last match beginning at or before
			// fromIndex. It stops at the first match that starts later.
			while(matcher.find()) {
				int startIndex = matcher.start();
				if(startIndex > fromIndex)
					break;
				if (null != lastLocation)
					lastLocation.setSize(startIndex, matcher.end() - startIndex);
				else lastLocation = new Rectangle(startIndex, matcher.end() - startIndex);
			}

		}
		catch (Exception e) {
			// an invalid regex finds nothing
		}	
			Span span = null;
			if (null != lastLocation)
				span = new Span(lastLocation.width, lastLocation.height);

			return span;
		
	}

}
