package com.dallator.xml.core.view.css.text;

import com.dallator.util.StringToolkit;
import com.dallator.util.breakiterator.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;

import java.text.BreakIterator;

/**
 * This class provides helper methods for ViewCharSequence objects.
 * These helper methods are silently assuming that sequences are valid and everything is in sync.
 * It is responsibility of the client to ensure valid data.
 */
public class ViewCharSequenceTools {

	private ViewCharSequence sequence = null;
	private BreakIterator wordIterator = null;

	/**
	 * Each instance owns its own word iterator, so instances can be used independently without
	 * sharing iterator state.
	 */
	ViewCharSequenceTools(ViewCharSequence s) {
		sequence = s;
		wordIterator = BreakIteratorFactory.getWordInstance();
	}

	/**
	 * Returns the Word at a specific position.
	 * @param boundaryPoint The boundaryPoint at which to get the Word.
	 * @return the Word at the given boundaryPoint, or null if none was found.
	 */
	public String getWordAt(BoundaryPoint boundaryPoint) {
		if (boundaryPoint != null) {
			// The returned index may be the raw sequence index or -1, so it is range-checked
			// before use.
			int wordIndex = getWordStartIndex(boundaryPoint);
			// Make sure bounds are correct.
			if (isValidIndex(wordIndex)) {
				// getWordSpanAt skips whitespace forwards, so the span end can lie past a word
				// that starts at wordIndex.
				Span wordSpan = getWordSpanAt(wordIndex);
				if (wordSpan != null) {
					CharSequence word = sequence.subSequence(wordIndex, wordSpan.getEnd());
					if (word != null) {
						return word.toString();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the start index of a word at a specific position in the given sequence.
	 * @param boundaryPoint The boundaryPoint at which to get the word index in the ViewCharSequence.
	 * @return The start index of the word at the given boundaryPoint, or the sequence index of the
	 * boundaryPoint if no word was found.
	 */
	public int getWordStartIndex(BoundaryPoint boundaryPoint) {
		// If no word is found here, the raw sequence index is returned unchanged, including
		// negative values.
		int index = sequence.getFirstIndexForBoundaryPoint(boundaryPoint);
		// Make sure bound is correct.
		if (isValidIndex(index)) {
			Span wordSpan = StringToolkit.getCurrentWord(sequence, index, wordIterator);
			if (wordSpan != null) {
				index = wordSpan.index;
			}
		}
		return index;
	}

	/**
	 * Returns the BoundaryPoint denoting the start of the word, or null if it cannot be 
	 * found.
	 * @param p The BoundaryPoint containing the word.
	 * @return The BoundaryPoint denoting the start of the word.
	 */
	public BoundaryPoint getWordStartPoint(BoundaryPoint p) {
		int wordIndex = getWordStartIndex(p);
		// Only a non-negative index is resolved to a point; any negative result yields null.
		if (wordIndex > -1) {
			return getWordStart(wordIndex);
		}
		return null;
	}

	/**
	 * Returns a Span of the word at index, which might be moved forwards past
	 * whitespace, if there is any.
	 * @param index The index to which the Span should be retrieved.
	 * @return A Span with the current word index and length, or null if none was found.
	 */
	public Span getWordSpanAt(int index) {
		return getWordSpanAt(index, true);
	}

	/**
	 * With forward false the search starts one character before index, so index 0 always yields
	 * null; with forward true an index at or past the length yields null.
	 */
	public Span getWordSpanAt(int index, boolean forward) {
		if (forward) {
			int len = sequence.length();
			if (index < len) {
				// If the index is a whitespace, move it to the next word's index.
				while (index < len && StringToolkit.isWhitespaceOrNBSP(((AbstractViewCharSequence)sequence).charAt(index))) {
					index++;
				}
				return StringToolkit.getCurrentWord(sequence, index, wordIterator);
			}
		} else {
			if (index > 0) {
				index--;
				// The backward loop stops at 0 even if that character is whitespace.
				while (index > 0 && StringToolkit.isWhitespaceOrNBSP(((AbstractViewCharSequence)sequence).charAt(index))) {
					index--;
				}
				return StringToolkit.getCurrentWord(sequence, index, wordIterator);
			}
		}
		return null;
	}

	/**
	 * Tests whether the given span has an extended word span in the given ViewCharSequence.
	 * An extended word span is a word which is followed by one of the specified characters.
	 * @param span The Span representing the word.
	 * @param breakChars An array of chars (Unicode) to test the Span against.
	 * @return The index at which additional characters extend the span, or -1.
	 */
	public int getExtendedWordSpanEnd(Span span, char[] breakChars) {
		// The character tested is the one directly after the span, e.g. a span ending at 5 tests
		// position 5 and returns 6 on a match.
		int off = span.getEnd();
		// If the rest is long enough for at least one character...
		if (sequence.length() >= off + 1) {
			// ...test it.
			char c = sequence.charAt(off);
			for(int i = 0; i < breakChars.length; i++) {
				// If it matches, extend the span end.
				if(c == breakChars[i]) {
					return off + 1;
				}
			}
		}
		// Otherwise, return -1.
		return -1;
	}

	public BoundaryPoint getWordStart(int index) {
		Span w = StringToolkit.getCurrentWord(sequence, index, wordIterator);
		BoundaryPoint bp = null;
		if (w != null) {
			bp = sequence.getBoundaryPointBefore(w.index);
		}
		return bp;
	}

	public BoundaryPoint getWordEnd(int index) {
		Span w = StringToolkit.getCurrentWord(sequence, index, wordIterator);
		BoundaryPoint bp = null;
		if (w != null) {
			bp = sequence.getBoundaryPointBefore(w.getEnd());
		}
		return bp;
	}

	public int getNextWordStart(int index) {
		return StringToolkit.getNextWord(sequence, index, wordIterator);
	}

	public BoundaryPoint getNextWordStartPoint(BoundaryPoint bp) {
		int nwIndex = getWordStartIndex(bp);
		BoundaryPoint nnBp = null;
		nwIndex = getNextWordStart(nwIndex);
		// Zero is treated like "not found" here, so a next word starting at index 0 gives null.
		if (nwIndex > 0) {
			nnBp = sequence.getBoundaryPointBefore(nwIndex);
		}
		return nnBp;
	}

	public int getPrevWordStart(int index) {
		return StringToolkit.getPreviousWord(sequence, index, wordIterator);
	}

	public BoundaryPoint getPrevWordEndPoint(int index) {
		String txt = sequence.toString();
		// Word lookup runs on a String snapshot rather than the live sequence.
		int pwIndex = StringToolkit.getPreviousWord(txt, index, wordIterator);
		Span cword = StringToolkit.getCurrentWord(txt, pwIndex, wordIterator);
		BoundaryPoint pwBp = null;
		// For example, a previous word starting at 4 with index 5 takes the point after index 4.
		if (pwIndex + 1 == index) {
			// The previous word starts right before the index, so take the boundary point after it.
			return sequence.getBoundaryPointAfter(pwIndex);
		}
		// A previous word at index 0 uses its start rather than its end.
		if (cword != null && pwIndex != 0) {
			index = cword.getEnd();
		} else {
			index = pwIndex;
		}
		pwBp = sequence.getBoundaryPointBefore(index);
		return pwBp;
	}

	/**
	 * Tells if the index is in the current sequence's bound.
	 * @param index The index to test.
	 * @return true if the index is acceptable, false otherwise.
	 */
	private boolean isValidIndex(int index) {
		if (sequence != null) {
			return (index >= 0 && index < sequence.length());
		}
		// If the string is null, do not allow any operation, index does not matter.
		return false;
	}

	/**
	 * Returns the ViewCharSequence the instance refers to.
	 * @return The ViewCharSequence containing the data.
	 */
	public ViewCharSequence getSequence() {
		return sequence;
	}
}
