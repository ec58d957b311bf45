package com.dallator.editor;

import com.dallator.edf.caret.CaretState;
import com.dallator.edf.caret.CaretStateListener;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeWalker2;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.WhiteSpaceProcessor;
import com.dallator.xml.core.view.css.text.AbstractViewSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * This toolkit collects statistics about documents
 * and tracks the character count while the caret changes.
 * 
 * <b>NOTE</b><br>
 * A <code>PropertyChangeEvent</code> parameter in
 * a <code>PropertyChangeListener</code> can be used
 * to determine the object holding the property.
 */
public class DocumentStatisticsToolkit extends BaseToolkit {

	/** PropertyChange for character count. */
	public static final String CHARACTER_COUNT_PROPERTY = "characterCount";

	/**
	 * Value the count returns to whenever tracking stops.
	 */
	private static final int INITIAL_COUNT = 0;

	private int characterCount = INITIAL_COUNT;

	/**
	 * The same listener instances are added and removed, so removal in stopTracking matches the
	 * earlier add.
	 */
	private DocumentPropertyListener documentListener = new DocumentPropertyListener();

	private CaretMoveListener caretListener = new CaretMoveListener();

	/**
	 * Creates new tracker bound to the specified editor kit.
	 * @param editorKit
	 */
	DocumentStatisticsToolkit(XMLEditorKit editorKit) {
		super(editorKit);
		// track document changes to start/stop caret tracking
		getEditorKit().addPropertyChangeListener("document",
				documentListener);
	} //constructor

	private void startTracking() {
		// Throws if the kit has no caret.
		getCaret().addCaretListener(caretListener);
	} //startTracking

	private void stopTracking() {
		// avoid caret events until we have a new document..
		getCaret().removeCaretListener(caretListener);
		resetCount();
	} //stopTracking

	/**
	 * Updates the character count from the component's character sequence.
	 */
	private void refreshCount() {
		// Counts over the whole view sequence on each caret change, not just the changed part.
		AbstractViewSequence charSeq = (AbstractViewSequence) getComponent().getViewCharSequence();
		int numChars = charSeq.countCharacters();
		setCharacterCount(numChars);
	} //refreshCount
	
	private void fireIfChanged(String property, int oldv, int newv) {
		// Skips an event when the value is unchanged; the bean support would skip equal values
		// anyway.
		if (oldv!=newv) {
			firePropertyChange(property, oldv, newv);
		}
	} //fireIfChanged
	
	private void resetCount() {
		setCharacterCount(INITIAL_COUNT);
	} //resetCount

	private void setCharacterCount(int numChars) {
		int oldCharCount = this.characterCount;
		this.characterCount = numChars;
		fireIfChanged(CHARACTER_COUNT_PROPERTY, oldCharCount, this.characterCount);
	} //setCharacterCount

	/**
	 * Gives you the number of characters collected.
	 *
	 * @return Number of characters.
	 */
	public int getCharacterCount() {
		return characterCount;
	} //getCharacterCount
	
	/**
	 * Gives you all statistic information collected for this document.
	 *
	 * @return Statistics for all parts of the document.
	 */
	public Statistics getStatistics() {
		Node node = getEditorKit().getDocumentRoot();
		// Spans the whole document root, from offset 0 to its maximum offset.
		CaretRange range = new CaretRange(node, 0, node, BoundaryPoint.maxOffset(node));
		Statistics stat = computeStatistics(range);
		ComponentHost component = getComponent();
		// The page count comes only from the component and is never computed from a range.
		stat.setPageCount(component.getPageCount());
		return stat;
	}//getStatistics

	private Statistics collectStatistics(Range[] ranges) {
		Statistics result = new Statistics();
		for (int i = 0; i < ranges.length; i++) {
			result.add(computeStatistics(ranges[i]));
		}
		return result;
	}

	/**
	 * This is the heart of the statistics tool.
	 * Detects everything in a specific range and returns statistic.
	 * 
	 * @param range let's get the statistics for this
	 * @return Get ready for some statistics about characters etc.
	 */
	private Statistics computeStatistics(Range range) {
		//get our character sequence - note: only visible characters are handled..
		ViewCharSequence dataText = getComponent().getViewCharSequence().viewForRange(range);
		//Event gathering start..
		NodeWalker2 eventGatherer = new NodeWalker2(range);
		
		int charactersVisually = 0;
		int characters = 0;
		int images = 0;
		int words = 0;
		
		for (int ind = 0; ind < dataText.length(); ind++) {
			char chr = dataText.charAt(ind);
			// At index 0 the previous character is taken to be the character itself, as there is
			// no earlier one.
			char oldChar = ind>0 ? dataText.charAt(ind-1) : chr;
			
			//In any case
			boolean fWWSC = StringUtils.isWhitespaceOrNbsp(chr);
			boolean fWSC = StringUtils.charsEqual(chr,' ',false) ||  
				StringUtils.charsEqual(chr,'\u00A0',false);

			if (!fWWSC) { //White spaces are not counted..
				characters++;
				charactersVisually++;
			} else {
				if (fWSC) { //But there is a special case..
					//white space characters are counted - but only blank white spaces..
					charactersVisually++;
				}
			}

			//Are we on a image node (but not on the root element)?
			if (eventGatherer.peekNode()!=null) {
				Node currentNode = eventGatherer.nextNode();
				String nodeName = currentNode.getNodeName();
				if (DomUtil.isSelectable(currentNode)) {
					if (!nodeName.equalsIgnoreCase("body")) { //don't take the root element..
						if (nodeName.equalsIgnoreCase("img")) {
							images++;
						}
					}
				}
			}
			
			// word detection: a word starts on a non-blank character at the
			// start of the range or after a blank or carriage return, or on a
			// non-blank character directly after a line feed
			boolean fWordLeader;
			// Word start rules, for example "a b\nc" gives 3: 'a' at index 0, 'b' after a blank,
			// 'c' after a line feed. A leading blank never starts a word.
			if ((ind == 0) && (chr == ' ' || chr == '\u00A0')) {
				fWordLeader = false;
			} else if ((ind > 0) && (oldChar != ' ') && (oldChar != '\u00A0') && (oldChar != '\r')) {
				fWordLeader = (oldChar == '\n') && (chr != '\n') && (chr != ' ') && (chr != '\u00A0');
			} else {
				fWordLeader = (chr != '\n') && (chr != ' ') && (chr != '\u00A0') && (chr != '\r');
			}

			if (fWordLeader) words++;

		} //for

		//Walk the rest to get the total number of images
		while(eventGatherer.peekNode() != null){
			Node currentNode = eventGatherer.nextNode();
			if (DomUtil.isSelectable(currentNode)) {
				if (!currentNode.getNodeName().equalsIgnoreCase("body")) { //don't take the root element..
					String nodeName = currentNode.getNodeName();
					if (nodeName.equalsIgnoreCase("img")) {
						images++;
					}
				}
			}
		} //while
		//Build our Statistics object.
		Statistics statistic = new Statistics();
		//displayed characters - images
		statistic.setCharCount(charactersVisually-images, true);
		statistic.setCharCount(characters, false);
		statistic.setParagraphCount(countParagraphs(range, true));
		statistic.setImageCount(images);
		statistic.setWordCount(words);
		return statistic;
	}

	/**
	 * Computes statistics for a specific node.
	 * @param node
	 * @return statistics for the node
	 */
	private Statistics statisticsForNode(Node node){
		CaretRange cR = new CaretRange(node,
				                       0,
				                       node.getParentNode(),
				                       DomUtil.indexInParent(node.getParentNode())+1);

		return computeStatistics(cR);
	} //statisticsForNode
	
	private boolean hasVisibleText(CaretRange range) {
		ViewRoot root = getComponent().getViewRoot();
		ViewCharSequence charSequence = root.getViewCharSequence();
		ViewCharSequence viewForRange = charSequence.viewForRange(range);
		// Ranges that are empty or whitespace-only do not count as paragraphs.
		if (viewForRange.length() > 0) {
			String text = viewForRange.toString();
			return !WhiteSpaceProcessor.isAllWhitespace(text);
		} else {
			return false;
		}
	}

	private int countParagraphs(Range range, boolean visibleOnly) {
		XMLEditorKit docView = getEditorKit(); 
		int count = 0; 
		if (docView != null) {
			ArrayList paragraphs = new ArrayList<>();
			BlockToolkit blockToolkit = docView.getBlockToolkit();
			
			blockToolkit.collectParagraphs(range, paragraphs, false);
			
			if (visibleOnly) {
				for (int i = 0; i < paragraphs.size(); i+=1) {
					if (hasVisibleText((CaretRange)paragraphs.get(i))) {
						count += 1;
					}
				}
			} else {
				count = paragraphs.size();
			}
		}
		return count;
	}//countParagraphs

	// Listener on document changes.
	private class DocumentPropertyListener implements PropertyChangeListener {
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Document has changed. Stop listening to previous one,
			// start to listen to new one.		
			stopTracking();
			// A null new document only stops tracking; it leaves the count at zero.
			if (evt.getNewValue() != null) {
				startTracking();
			}
		}
	}

	// Listener on caret events.
	private class CaretMoveListener implements CaretStateListener {

		/**
		 * @see com.dallator.edf.caret.CaretStateListener#onCaretStateChanged(com.dallator.edf.caret.CaretState)
		 */
		@Override
		public void onCaretStateChanged(CaretState caretState) {
			refreshCount();
		}
	}
	
	/**
	 * Holds statistics content.
	 *
	 */	
	public static class Statistics {
		private int charsWithSpaces;
		private int charsWithoutSpaces;
		private int wordCount;
		private int paragraphCount;
		private int imageCount;
		private int pageCount;

		/**
		 * Get character count.
		 *
		 * @param includeWhiteSpace Set to true if you want the count including blanks.
		 * @return Characters.
		 */
		public int getCharCount(boolean includeWhiteSpace) {
			if (includeWhiteSpace)
				return charsWithSpaces;
			else
				return charsWithoutSpaces;
		}//getCharCount

		public int getWordCount(){
			return wordCount;
		}//getWordCount

		public int getParagraphCount(){
			return paragraphCount;
		}//getParagraphCount

		public int getImageCount(){
			return imageCount;
		}//getImageCount

		public int getPageCount2(){
			return pageCount;
		}//getPageCount2
		
		void setCharCount(int charCount, boolean addWhiteSpace){
			if (addWhiteSpace)
				this.charsWithSpaces = charCount;
			else
				this.charsWithoutSpaces = charCount;
		}//setCharCount

		void setWordCount(int wordCount){
			this.wordCount = wordCount;
		}//setWordCount

		void setParagraphCount(int paragraphCount){
			this.paragraphCount = paragraphCount;
		}//setParagraphCount

		void setImageCount(int imageCount){
			this.imageCount = imageCount;
		}//setImageCount

		void setPageCount(int pageCount){
			this.pageCount = pageCount;
		}//setPageCount

		/**
		 * Sums every field, page count included, so a combined result's page count is the sum of
		 * its parts.
		 */
		void add(Statistics statistics){
			setCharCount(statistics.getCharCount(true)	+ getCharCount(true), true);
			setCharCount(statistics.getCharCount(false)	+ getCharCount(false), false);
			setWordCount(statistics.getWordCount()		+ getWordCount());
			setParagraphCount(statistics.getParagraphCount() + getParagraphCount());
			setImageCount(statistics.getImageCount()	+ getImageCount());
			setPageCount(statistics.getPageCount2() + getPageCount2());
		}//add

	}
}
