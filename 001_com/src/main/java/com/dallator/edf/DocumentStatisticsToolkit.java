/*
 * Keeps a live character count and computes full document statistics on demand. A listener on the
 * editor kit's "document" property moves a caret listener: on each document change the old caret
 * listener is removed and the count is reset to zero, and it is re-added if a new document exists.
 * Each caret update then recounts from the view character sequence and fires a "characterCount"
 * property change only when the value differs. getStatistics scans the whole root range for
 * characters, words, images and paragraphs, then adds the component's page count.
 */
package com.dallator.edf;

import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeIterator;
import com.dallator.xml.core.view.css.WhiteSpaceManager;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class DocumentStatisticsToolkit extends BaseToolkit
{
	public static final String CHARACTER_COUNT_PROPERTY_NAME 	= "characterCount";
	
	/**
	 * Count reported while no document is attached; detaching resets to it.
	 */
	private static final int UNUSED_COUNT 						= 0;
	

    private int characterCount 									= UNUSED_COUNT;

    private DocumentLoadListener documentLoadListener 			= new DocumentLoadListener();
    
    private CaretChangeListener caretChangeListener 			= new CaretChangeListener();

    
    DocumentStatisticsToolkit(XMLEditorKit editorKit)
	{
    	super(editorKit);
		// Registered in the constructor so the caret listener follows every later document change.
		getEditorKit().addPropertyChangeListener("document", documentLoadListener);
	}
	
    private void attachCaretListener()
	{
    	getCaret().addCaretListener(caretChangeListener);
	}
	
	private void detachCaretListener()
	{
    	getCaret().removeCaretListener(caretChangeListener);
    	// Resetting fires a change to zero if a count had been shown.
    	resetCharacterCount();
	}
	
	private void updateCharacterCount()
	{
    	// Takes the character length of the whole view sequence; a sequence that is not an
    	// AbstractViewCharSequence throws ClassCastException here.
    	setCharacterCount(((AbstractViewCharSequence) getComponent().getViewCharSequence()).getCharacterLength());
	}
	
	private void fireIfChanged(String propertyName, int oldValue, int value)
	{
		// Unchanged values fire nothing, so caret moves without edits notify no listener.
		if (oldValue != value)
		{
			firePropertyChange(propertyName, oldValue, value);
		}
	}
	
   	private void resetCharacterCount()
	{
    	setCharacterCount(UNUSED_COUNT);
	}
	
	private void setCharacterCount(int count)
	{
		int oldValue = characterCount;
		characterCount = count;
		
		fireIfChanged(CHARACTER_COUNT_PROPERTY_NAME, oldValue, characterCount);
	}
	
	/**
     * Gets the character count of the text in the editor.
     * 
     * @return	The character count.
     */
    public int getCharacterCount()
    {
    	return characterCount;
    }
    
	public DocumentStatistics getStatistics()
	{
		Node root = getEditorKit().getDocumentRoot();
		
		// The range spans the root from offset 0 to BoundaryPoint.getMaxOffset(root), so the whole
		// document is counted.
		DocumentStatistics stats 	= computeStatistics(new BoundaryContainer(root, 0, root, BoundaryPoint.getMaxOffset(root)));
		stats.setPageCount(getComponent().getPageCount());
		return stats;
	}
	
	/**
	 * Each range is counted on its own and summed with add, so a word split between two ranges is
	 * counted in each.
	 */
	private DocumentStatistics collectStatistics(Range[] ranges) 
	{
		DocumentStatistics stats = new DocumentStatistics();
		for (int i = 0; i < ranges.length; i++) {
			stats.add(computeStatistics(ranges[i]));
		}
		return stats;
	}

	
	private DocumentStatistics computeStatistics(Range range) 
	{
	    // The node iterator is advanced once per character, in step with the view subsequence of
	    // the same range.
	    ViewCharSequence viewCharSequence 	= getComponent().getViewCharSequence().viewSubSequence(range);
	    RangeIterator iterator 				= new RangeIterator(range);
	    int charCountWithSpaces				= 0;
	    int charCountWithoutSpaces			= 0;
	    int wordCount						= 0;
	    int imageCount						= 0;
	    
	    
	    for (int i = 0; i < viewCharSequence.length(); i++) {
	    	char now = viewCharSequence.charAt(i);
	    	// At index 0 there is no previous character, so before is set to the current one.
	    	char before = i > 0 ? viewCharSequence.charAt(i - 1) : now; 
	    	
	    	// Non-whitespace counts in both totals; among whitespace only a plain space and a
	    	// non-breaking space count with spaces, and other whitespace counts in neither.
	    	if (!StringToolkit.isWhitespaceOrNBSP(now)) {
	    		charCountWithoutSpaces++;
	    		charCountWithSpaces++;
	    	} else if (StringToolkit.characterEquals(now, ' ', false) || StringToolkit.characterEquals(now, '\u00a0', false)) {
	    		charCountWithSpaces++;
	    	}
	    	
	    	// Element nodes the iterator yields are checked for img; body is excluded.
	    	if (iterator.next() != null) {
	    		final Node node = iterator.getNode();
	    		final String nodeName = node.getNodeName();
	    		
	    		if (DOMToolkit.isElementNode(node) && !nodeName.equalsIgnoreCase("body")) {
		    		if (nodeName.equalsIgnoreCase("img")) {
		    			imageCount++;
		    		}
	    		}
	    		
	    	}
	    	
	    	// A word is counted where a non-separator follows a space, NBSP, carriage return or
	    	// newline, or starts the range. For "ab cd", 'a' (index 0) and 'c' (after a space)
	    	// count, giving 2; for "a\nb", 'b' counts after the newline. A tab is not a separator,
	    	// so "a\tb" is one word.
	    	final boolean countWord;
	    	if (i == 0 && (now == ' ' || now == '\u00a0')) {
	    		countWord = false;
	    	} else if (i > 0 && before != ' ' && before != '\u00a0' && before != '\r') {
	    		if (before == '\n' && now != '\n' && now != ' ' && now != '\u00a0') {
	    			countWord = true;
	    		} else {
	    			countWord = false;
	    		}
	    	} else if (now != '\n' && now != ' ' && now != '\u00a0' && now != '\r') {
	    		countWord = true;
	    	} else {
	    		countWord = false;
	    	}
	    	if (countWord) {
	    		wordCount++;
	    	}
	    }

	    // Nodes left after the last character are drained so images at the end are still counted.
	    while (iterator.next() != null) {
    		final Node node = iterator.getNode();
    		
    		if (DOMToolkit.isElementNode(node) && !node.getNodeName().equalsIgnoreCase("body")) {
	    		if (node.getNodeName().equalsIgnoreCase("img")) {
	    			imageCount++;
	    		}
    		}
    	}
	    
	    DocumentStatistics statistics = new DocumentStatistics();
	    // One is subtracted per image from the with-spaces count only: 10 characters and 2 images
	    // give 8, while the without-spaces count stays 10.
	    statistics.setCharacterCount(charCountWithSpaces - imageCount, true);
	    statistics.setCharacterCount(charCountWithoutSpaces, false);
	    // Paragraphs are counted only if they hold text other than whitespace.
	    statistics.setParagraphCount(countParagraphs(range, true));
	    statistics.setImageCount(imageCount);
	    statistics.setWordCount(wordCount);
	    
	    return statistics;
	}
	
	private DocumentStatistics statisticsForNode(Node node)
	{
		return computeStatistics(new BoundaryContainer(node, 0, node.getParentNode(), DOMToolkit.indexOf(node.getParentNode()) + 1));
	}
	
	private boolean hasVisibleText(BoundaryContainer container)
	{
		// An empty subsequence or a whitespace-only one counts as having no visible text.
		ViewCharSequence viewCharSequence = getComponent().getViewCharSequence().viewSubSequence(container);
		if (viewCharSequence.length() > 0)
		{
			String string = viewCharSequence.toString();
			return !WhiteSpaceManager.containsWhiteSpaceOnly(string);
		}
		return false;
	}
    
    private int countParagraphs(Range range, boolean withoutWhiteSpaces)
    {
    	int count = 0;
    	XMLEditorKit editorKit = getEditorKit();
    	// Without an editor kit the paragraph count is 0.
    	if (editorKit != null)
    	{
    		ArrayList recipient = new ArrayList();
    		// The recipient is filled with BoundaryContainer entries, which the loop below casts.
    		editorKit.getBlockToolkit().collectParagraphs(range, recipient, false);
    		
    		if (withoutWhiteSpaces)
    		{
    			for (int i = 0; i < recipient.size(); i++)
    			{
    				if (hasVisibleText((BoundaryContainer) recipient.get(i)))
    				{
    					count++;
    				}
    			}
    		}
    		else
    		{
    			// With the flag false, every collected paragraph counts, even whitespace-only
    			// ones.
    			count = recipient.size();
    		}   		
    	}
    	return count;
   	}
    
    
    private class DocumentLoadListener implements PropertyChangeListener
    {
		/**
		 * @see java.beans.PropertyChangeListener#propertyChange(PropertyChangeEvent)
		 */
		public void propertyChange(PropertyChangeEvent evt)
		{
			// The listener is always detached first, so it is never registered twice across
			// document changes.
			detachCaretListener();
			
			// A null new value means no document, and the caret listener stays detached.
			if (evt.getNewValue() != null)
			{
				attachCaretListener();
			}
		}
    }
    
    private class CaretChangeListener implements CaretListener
    {
		/**
		 * @see com.dallator.edf.caret.CaretListener#caretUpdate(CaretEvent)
		 */
		public void caretUpdate(CaretEvent event)
		{
			// Every caret update recounts the whole view sequence.
			updateCharacterCount();
		}
    }

	/**
	 * Holds one statistics result. Its setters are package-private, so only code in this package
	 * fills it, and add merges another result field by field.
	 */
	public static class DocumentStatistics 
	{
		private int characterCountWithSpaces;
		private int characterCountWithoutSpaces;
		private int wordCount;
		private int paragraphCount;
		private int imageCount;
		private int pageCount;
		
		public int getCharacterCount(boolean withSpaces)
		{
			if (withSpaces) {
				return characterCountWithSpaces;
			} else {
				return characterCountWithoutSpaces;
			}
		}

		/**
		 * @return The wordCount.
		 */
		public int getWordCount()
		{
			return wordCount;
		}
		
		/**
		 * @return The paragraphCount.
		 */
		public int getParagraphCount()
		{
			return paragraphCount;
		}

		/**
		 * @return The imageCount.
		 */
		public int getImageCount()
		{
			return imageCount;
		}
		
		
		public int getPageCount()
		{
			return pageCount;
		}
		
		/**
		 * @param characterCount The characterCount to set.
		 */
		void setCharacterCount(int characterCount, boolean withSpaces)
		{
			if (withSpaces) {
				this.characterCountWithSpaces = characterCount;
			} else {
				this.characterCountWithoutSpaces = characterCount;
			}
		}

		/**
		 * @param wordCount The wordCount to set.
		 */
		void setWordCount(int wordCount)
		{
			this.wordCount = wordCount;
		}
		
		/**
		 * @param paragraphCount The paragraphCount to set.
		 */
		void setParagraphCount(int paragraphCount)
		{
			this.paragraphCount = paragraphCount;
		}
		
		/**
		 * @param imageCount The imageCount to set.
		 */
		void setImageCount(int imageCount)
		{
			this.imageCount = imageCount;
		}

		/**
		 * @param pageCount The pageCount to set.
		 */
		void setPageCount(int pageCount)
		{
			this.pageCount = pageCount;
		}

		/**
		 * Sums every field, page count included; for example 3 words plus 4 words gives 7.
		 */
		void add(DocumentStatistics stats)
		{
			setCharacterCount(stats.getCharacterCount(true) + getCharacterCount(true), true);
			setCharacterCount(stats.getCharacterCount(false) + getCharacterCount(false), false);
			setWordCount(stats.getWordCount() + getWordCount());
			setParagraphCount(stats.getParagraphCount() + getParagraphCount());
			setImageCount(stats.getImageCount() + getImageCount());
			setPageCount(stats.getPageCount() + getPageCount());
		}
	}
}
