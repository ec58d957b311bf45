package com.dallator.eong.thesaurus;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.StringToolkit;
import com.dallator.util.breakiterator.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.text.BreakIterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * helper to locate word boundary points
 */
class WordLocator {

    private Thesaurus thesaurus;

    private ViewCharSequence sequence = null;

    private BreakIterator wordBreaker = null;

    public WordLocator(Thesaurus thesaurus) {
	// The sequence and break iterator are only set when an editor kit exists; every lookup checks
	// for a null sequence.
	this.thesaurus = thesaurus;
	XMLEditorKit kit = thesaurus.getEditorKit();
	if (kit != null) {
	    sequence = kit.getComponent().getViewCharSequence();
	    wordBreaker = BreakIteratorFactory.getWordInstance();
	}
    }

    /**
     * get the key of the element containing the point
     * @return String
     */
    String getElementKey(BoundaryPoint point) {
	if (point != null) {
	    // get parent element of text
	    Node n = point.getContainer();
	    if (n != null) {
		// A text node is replaced by its parent so language attributes are read from the enclosing
		// element.
		if (n.getNodeType() == Node.TEXT_NODE) {
		    n = n.getParentNode();
		}
		if (n != null && n.getNodeType() == Node.ELEMENT_NODE) {
		    return thesaurus.getLanguage3((Element) n);
		}
	    }
	}
	return null;
    }

    /**
     * Returns whether "none" language is specified at current position
     * @return boolean
     */
    boolean isNoneAt(BoundaryPoint point) {
	Node n = point.getContainer();
	if (n != null) {
	    if (n.getNodeType() == Node.TEXT_NODE) {
		n = n.getParentNode();
	    }
	    String value = thesaurus.getSpellcheckValue(n);
	    if (value != null) {
		// Only the exact value "none" disables checking; any other or missing value gives false.
		return value.equals("none");
	    }
	}
	return false;
    }

    /**
     * this method returns the word at the given boundary point
     */
    String getWordAt(BoundaryPoint point) {
	if (sequence != null && point != null) {
	    int wordOffset = getWordStartOffset(point);
	    if (isValidOffset(wordOffset)) {
		Span wordSpan = findWordFrom(sequence, wordOffset);
		if (wordSpan != null) {
		    // The word is cut from the start to the end of the first word found at or after the
		    // given start offset.
		    CharSequence word = sequence.subSequence(wordSpan.index, wordSpan.getEnd());
		    if (word != null) {
			return word.toString();
		    }
		}
	    }
	}
	return null;
    }

    /**
     * @param point the reference point to get the word offset for
     * @return the offset of the word at the reference point or the point itself if point is whitespace
     */
    int getWordStartOffset(BoundaryPoint point) {
	// -1 marks no sequence; an out-of-range offset is returned unchanged so callers must still
	// validate it.
	int result = -1;
	if (sequence != null) {
	    int off = sequence.getFirstIndexForBoundaryPoint(point);
	    result = off;
	    if (isValidOffset(off)) {
		Span span = StringToolkit.getCurrentWord(sequence, off, wordBreaker);
		if (span != null) {
		    result = span.index;
		}
	    }
	}
	return result;
    }
    
    /**
     * @param point the reference point
     * @return the start point of the word at the reference point or null if none
     */
    BoundaryPoint getNextWordPoint(BoundaryPoint point) {
        BoundaryPoint result = null;
        int pivotOffset = getWordStartOffset(point);
        if (pivotOffset > -1) {
            result = getWordStartPoint(pivotOffset);
        }
        return result;
    }

    /**
     * this method returns a span of a valid word from sequence starting at offset
     * @param sequence the seq to find the word within
     * @param offset the offset where to start searching
     * @return a span with index and count of the word or null if no valid span can be found
     */
    Span findWordFrom(ViewCharSequence sequence, int offset) {
        Span wordSpan = StringToolkit.getCurrentWord(sequence, offset, BreakIteratorFactory.getWordInstance());
        // Each step moves one character forward until a word is found or the end is reached, so at
        // the end the result may still be null.
        for (; wordSpan == null && offset < sequence.length();) {
            offset++;
            wordSpan = StringToolkit.getCurrentWord(sequence, offset, BreakIteratorFactory.getWordInstance());
        }
        return wordSpan;
    }
    
    /**
     * @param offset the offset to start a bound point shift after
     * @return the boundary point before the boundary point within containing offset
     */
    BoundaryPoint getWordStartPoint(int offset) {
	BoundaryPoint result = null;
	if (sequence != null) {
	    Span span = StringToolkit.getCurrentWord(sequence, offset, wordBreaker);
	    if (span != null) {
		result = sequence.getBoundaryPointBefore(span.index);
	    }
	}
	return result;
    }

    /**
     * @param offset the offset to start a bound point shift after
     * @return the boundary point before the end boundary point within containing offset
     */
    BoundaryPoint getWordEndPoint(int offset) {
	BoundaryPoint result = null;
	if (sequence != null) {
	    Span span = StringToolkit.getCurrentWord(sequence, offset, wordBreaker);
	    if (span != null) {
		result = sequence.getBoundaryPointBefore(span.getEnd());
	    }
	}
	return result;
    }

    /**
     * @param offset the offset where to start the lookup
     * @return offset of next word start or current offset if has no word
     */
    int nextWordOffset(int offset) {
        if (sequence != null) {
            return StringToolkit.getNextWord(sequence, offset, wordBreaker);
        }
        return -1;
    }

    /**
     * @param point the boundary point containing offset
     * @return the point before the start of the next word or null if there is none
     */
    BoundaryPoint getPreviousWordPoint(BoundaryPoint point) {
        if (sequence != null) {
            int offset = getWordStartOffset(point);
            offset = nextWordOffset(offset);
            // Offset 0 is treated as no next word, since it cannot come after any point.
            if (offset > 0) {
                return sequence.getBoundaryPointBefore(offset);
            }
        }
        return null;
    }

    /**
     * @param offset the offset where to start the lookup
     * @return offset of start of previous word hit or -1 if none
     */
    int previousWordOffset(int offset) {
        if (sequence != null) {
            return StringToolkit.getPreviousWord(sequence, offset, wordBreaker);
        }
        return -1;
    }

    /**
     * @param offset the offset where to start the lookup
     * @return the word close before reference offset or null if non found
     */
    BoundaryPoint getWordPointBefore(int offset) {
        if (sequence != null) {
            String s = sequence.toString();
            int previous = StringToolkit.getPreviousWord(s, offset, wordBreaker);
            Span span = StringToolkit.getCurrentWord(s, previous, wordBreaker);
            int result = previous;
            // A previous word starting one character before the offset yields the point after that
            // word start.
            if (result + 1 == offset) {
                return sequence.getBoundaryPointAfter(result);
            }
            if (span != null) {
                // Except at the sequence start, the returned point is at the end of the previous
                // word rather than its start.
                if (result != 0) {
                   result = span.getEnd();
                }
            }
            return sequence.getBoundaryPointBefore(result);
        }
        return null;
    }

    /**
     * @param offset the offset to be be checked for validity
     * @return true if offset lies within the sequence
     */
    private boolean isValidOffset(int offset) {
	// Valid offsets lie in the half-open range from 0 to the sequence length.
	return sequence != null ? offset >= 0 && offset < sequence.length() : false;
    }
}
