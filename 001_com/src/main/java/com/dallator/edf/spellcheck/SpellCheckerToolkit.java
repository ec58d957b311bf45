package com.dallator.edf.spellcheck;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.StringToolkit;
import com.dallator.util.breakiterator.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.text.BreakIterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>SpellCheckerToolkit</code> provides some additional methods
 * for the spell checker package.
 *
 */
class SpellCheckerToolkit{


	////////////////////////////////////////////////////////////////////////////////
	//                                        fields                              //
	////////////////////////////////////////////////////////////////////////////////

	private SpellChecker spellChecker;

	/**
	 * Stays null when the checker has no editor kit; every method then returns null, -1 or false.
	 */
	private ViewCharSequence charSequence = null;
	private BreakIterator breakIterator = null;


	////////////////////////////////////////////////////////////////////////////////
	//                                    constructors                            //
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Create a Toolkit for the specified <code>SpellChecker</code> instance.
	 *
	 * @param checker
	 */
	public SpellCheckerToolkit(SpellChecker checker) {
		this.spellChecker = checker;
		XMLEditorKit editorKit = this.spellChecker.getEditorKit();
		if (editorKit != null) {
			this.charSequence = editorKit.getComponent().getViewCharSequence();
			// A dedicated word iterator is kept here; findWordSpan creates its own each time
			// instead.
			this.breakIterator = BreakIteratorFactory.getWordInstance();
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//                                       public                               //
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * gets the language of the element at the specified position.
	 *
	 * @param dot the caret position, the language is nearest
	 * @return the language for current caret position location.
	 *         May be null.
	 */
	String getLanguageAt(BoundaryPoint dot) {
		if (dot != null) {
			Node node = dot.getContainer();
			if (node != null) {
				if (DOMToolkit.isTextOrCDATANode(node)) {
					// Text and CDATA nodes carry no language, so the lookup starts at their parent
					// element.
					node = node.getParentNode();
				}

				if (DOMToolkit.isElementNode(node)) {
					return this.spellChecker.getLanguage2((Element)node);
				}
			}
		}

		return null;
	}

	/**
	 * checks if for the specified boundary point the spell check is disabled.
	 *
	 * @return true, if the spell check is disabled for the boundary point; false otherwise
	 */
	boolean isSpellCheckDisabled(BoundaryPoint dot) {
		// The dot must be non-null here, unlike getLanguageAt, which tolerates null.
		Node node = dot.getContainer();
		if (node != null) {
			if (DOMToolkit.isTextOrCDATANode(node)) {
				node = node.getParentNode();
			}

			String spellCheckStyle = this.spellChecker.getSpellCheckStyle(node);
			if (spellCheckStyle != null) {
				// Only the value "none" disables checking; a missing property or any other value
				// leaves it enabled.
				return spellCheckStyle.equals(SpellChecker.CSS_VALUE_NONE);
			}
		}
		return false;
	}

	/**
	 * gets the word around the specified position in the displayed root.
	 *
	 * @param dot the position
	 * @return the word, may be null
	 */
	String getWordAt(BoundaryPoint dot) {
		if ((this.charSequence != null) && (dot != null)) {
			String retStr = null;

			int start = getWordStartIndex(dot);
			if (isValidIndex(start)) {
				// The span search may move forward past non-word characters, but the returned text
				// still starts at start.
				Span currentWord = findWordSpan(this.charSequence, start);

				if (currentWord != null) {
					CharSequence word = this.charSequence.subSequence(start, currentWord.getEnd());
					if (word != null) {
						retStr = word.toString();
					}
				}
			}

			return retStr;
		}

		return null;
	}

	/**
	 * calculates a word start index nearest to the caret position.
	 *
	 * @param dot
	 * @return the word start index
	 */
	int getWordStartIndex(BoundaryPoint dot) {
		if (this.charSequence != null) {
			// Out-of-range indexes are returned unchanged, so callers can get -1 or a value
			// outside the sequence.
			int index = this.charSequence.getFirstIndexForBoundaryPoint(dot);

			if (isValidIndex(index)) {
				Span currentWord = StringToolkit.getCurrentWord(this.charSequence,
																index,
																this.breakIterator);
				if (currentWord != null) {
					index = currentWord.index;
				}
			}

			return index;
		}

		return -1;
	}

	/**
	 * calculates a word start boundary nearest to the caret position.
	 *
	 * @param dot
	 * @return the boundary point of a word start
	 */
	BoundaryPoint getWordStartBoundary(BoundaryPoint dot) {
		int index = getWordStartIndex(dot);
		if (index > -1) {
			return getWordStartPoint(index);
		}

		return null;
	}

	/**
	 * tries to find a span (start and length) of the word around the specified index..
	 *
	 * @param c the sequence to examine
	 * @param index the start index
	 * @return the span around the index
	 */
	Span findWordSpan(ViewCharSequence c, int index) {
		Span span = StringToolkit.getCurrentWord(c,
												 index,
												 BreakIteratorFactory.getWordInstance());

		// Scans forward one character at a time until a word is found or the end is passed, so a
		// trailing gap of non-word characters returns null.
		while ((span == null) && (index < c.length())) {
			index++;
			span = StringToolkit.getCurrentWord(c,
												index,
												BreakIteratorFactory.getWordInstance());
		}

		return span;
	}


	/**
	 * returns a BoundaryPoint for the specified word start.
	 *
	 * @param wordStart
	 *  the start position for the word
	 * @return the determined boundary point, if any, else null
	 */
	BoundaryPoint getWordStartPoint(int wordStart) {
		if (this.charSequence != null) {
			Span currentWord = StringToolkit.getCurrentWord(this.charSequence, wordStart, this.breakIterator);
			if (currentWord != null) {
				return this.charSequence.getBoundaryPointBefore(currentWord.index);
			}
		}

		return null;
	}

	/**
	 * returns a BoundaryPoint for the specified word end.
	 *
	 * @param wordStart
	 *  a position inside the word
	 * @return the determined boundary point, if any, else null
	 */
	BoundaryPoint getWordEndPoint(int wordStart) {
		if (this.charSequence != null) {
			Span currentWord = StringToolkit.getCurrentWord(this.charSequence, wordStart, this.breakIterator);
			if (currentWord != null) {
				return this.charSequence.getBoundaryPointBefore(currentWord.getEnd());
			}
		}

		return null;
	}


	/**
	 * gets the index of the next word to the character sequence and the specified index.
	 *
	 * @param index the current index
	 * @return the start index of the next word, -1 if no character sequence is available
	 */
	int getNextWordIndex(int index) {
		if (this.charSequence != null) {
			return StringToolkit.getNextWord(this.charSequence, index, this.breakIterator);
		}

		return -1;
	}


	/**
	 * calculates the boundary of the word following the word at the caret position.
	 *
	 * @param dot
	 * @return the boundary point of the next word start
	 */
	BoundaryPoint getNextWordBoundary(BoundaryPoint dot) {
		if (this.charSequence != null) {
			int wordStart = getNextWordIndex(getWordStartIndex(dot));
			// A next word at index 0 is treated as not found, as well as -1.
			if (wordStart > 0) {
				return this.charSequence.getBoundaryPointBefore(wordStart);
			}
		}

		return null;
	}

	/**
	 * gets the index of the previous word to the character sequence and the specified index.
	 *
	 * @param index the current index of the char sequence.
	 * @return the start index of the previous word, -1 if no character sequence is available
	 */
	int getPreviousWordIndex(int index) {
		if (this.charSequence != null) {
			return StringToolkit.getPreviousWord(this.charSequence, index, this.breakIterator);
		}

		return -1;
	}

	/**
	 * calculates a word start boundary before the specified index.
	 *
	 * @param index
	 * @return the boundary point of a word start
	 */
	BoundaryPoint getPreviousWordBoundary(int index) {
		if (this.charSequence != null) {
			//----- determine the previous word -------

			String newStr = this.charSequence.toString();

			int previousWord = StringToolkit.getPreviousWord(newStr, index, this.breakIterator);
			BoundaryPoint prevWordPoint = null;
			Span currentWord = StringToolkit.getCurrentWord(newStr, previousWord, this.breakIterator);

			int wordEnd = previousWord;
			// When the previous word starts right before index, the point after it is returned
			// instead of a word end.
			if ((previousWord + 1) == index) { // successor of caret
				return this.charSequence.getBoundaryPointAfter(previousWord);
			}
			// A previous word found at index 0 keeps its start rather than its end as the
			// insertion point.
			if ((currentWord != null) && (wordEnd != 0)) { // if currentWord is not situated at the start position, the end position of the currentWord is new insertion point
				wordEnd = currentWord.getEnd();
			}

			prevWordPoint = this.charSequence.getBoundaryPointBefore(wordEnd);

			return prevWordPoint;
		}

		return null;
	}


	////////////////////////////////////////////////////////////////////////////////
	//                                     private methods                        //
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * check the index to be a valid position inside the char sequence.
	 *
	 * @param index the position of the char sequence to be checked
	 * @return true, if a valid index; otherwise false
	 */
	private boolean isValidIndex(int index) {
		if (this.charSequence != null) {
			// Valid means 0 to length - 1; the sequence length itself is excluded.
			return ((index >= 0) && (index < this.charSequence.length()));
		}

		return false;
	}

}
