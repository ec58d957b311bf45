package com.dallator.edf.spellcheck;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

/**
 * Walks the words of a range in document order and stops at each misspelled one, for the spell
 * checker dialog. The position is the start of the misspelled word found last.
 */
public class SpellCheckWalker {

	private final SpellChecker spellChecker;

	private final BoundaryContainer range;

	private BoundaryPoint position;

	/** End of the misspelled word found last; the next search starts there. */
	private BoundaryPoint wordEnd;

	private String currentWord;

	public SpellCheckWalker(SpellChecker spellChecker, BoundaryContainer range) {
		this.spellChecker = spellChecker;
		this.range = range;
		setPositionToStart();
	}

	public BoundaryPoint getPosition() {
		return position;
	}

	public void setPosition(BoundaryPoint point) {
		position = point == null ? null : new BoundaryPoint(point);
		wordEnd = null;
		currentWord = null;
	}

	public void setPositionToStart() {
		setPosition(range.getStartBoundaryPoint());
	}

	/**
	 * Returns the misspelled word found last, or null if the last search found none.
	 */
	public String getCurrentWord() {
		return currentWord;
	}

	/**
	 * Moves to the next misspelled word of the range and returns its start, or null (and no
	 * current word) when the rest of the range has none.
	 */
	public BoundaryPoint getNextWrongWord() {
		currentWord = null;
		ViewCharSequence sequence = spellChecker.getViewCharSequence();
		SpellCheckEngine engine = spellChecker.getSpellCheckEngine2();
		if (sequence == null || engine == null || position == null) {
			return null;
		}
		BoundaryPoint from = wordEnd != null ? wordEnd : position;
		BoundaryPoint point = from;
		while (point != null && before(point, range.getEndBoundaryPoint())) {
			Word word = new Word(point, sequence);
			word.init();
			BoundaryPoint next;
			if (word.isAnalyzed()) {
				BoundaryPoint start = word.getStartPoint();
				// a word that begins before the search start was checked before
				if (!before(start, from) && isWrong(word, engine)) {
					position = new BoundaryPoint(start);
					wordEnd = new BoundaryPoint(word.getEndPoint());
					currentWord = word.getWordString();
					return position;
				}
				next = ((AbstractViewCharSequence) sequence).getTools().getNextWordStartPoint(word.getEndPoint());
			} else {
				next = ((AbstractViewCharSequence) sequence).getTools().getNextWordStartPoint(point);
			}
			if (next == null || !before(point, next)) {
				break;
			}
			point = next;
		}
		return null;
	}

	private boolean isWrong(Word word, SpellCheckEngine engine) {
		if (spellChecker.getToolkit().isSpellCheckDisabled(word.getStartPoint())) {
			return false;
		}
		IgnoreMarkerHandler ignoreHandler = spellChecker.getIgnoreMarkerHandler();
		if (ignoreHandler != null && ignoreHandler.isIgnoredWord(word)) {
			return false;
		}
		String language = spellChecker.getToolkit().getLanguageAt(word.getStartPoint());
		if (!engine.isMisspelledWord(word.getWordString(), language)) {
			return false;
		}
		String extended = word.getWordStringExtended(spellChecker.getExtendCharacters());
		return extended == null || engine.isMisspelledWord(extended, language);
	}

	private static boolean before(BoundaryPoint point1, BoundaryPoint point2) {
		return BoundaryPoint.compareBoundaryPoints(point1, point2) == -1;
	}
}
