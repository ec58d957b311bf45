/*
 * Finds the word just before the caret in the editor component's view character sequence, and
 * returns it as a span, as text, or as the boundary point before it. getCurrentWordSpan maps the
 * caret dot to a sequence index and steps back one character. It finds the previous word's start
 * from there, then the word at that start. The other two methods build on it and return null
 * whenever it finds no word. All calls reuse one word break iterator.
 */
package com.dallator.edf.autocorrect.trigger;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.StringToolkit;
import com.dallator.util.breakiterator.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.text.BreakIterator;

class AutoCorrectToolkit {

	private XMLEditorKit editorKit;
	private BreakIterator wordBreakIterator;

	public AutoCorrectToolkit(XMLEditorKit editorKit) {
		this.editorKit = editorKit;
		wordBreakIterator = BreakIteratorFactory.getWordInstance();
	}

	Span getCurrentWordSpan() {
		ViewCharSequence viewCharSequence = getViewCharSequence2();
		int firstIndexForBoundaryPoint = viewCharSequence
				.getFirstIndexForBoundaryPoint(editorKit.getComponent()
						.getCaret().getDot());
		// The search starts one index before the caret's first index, at the last character left
		// of the dot.
		int newWordStart = StringToolkit.getPreviousWord(viewCharSequence,
				firstIndexForBoundaryPoint - 1, wordBreakIterator);
		return StringToolkit.getCurrentWord(viewCharSequence, newWordStart,
				wordBreakIterator);
	}

	String getCurrentWord() {
		String string = null;
		Span span = getCurrentWordSpan();
		if (span != null) {
			string = getViewCharSequence2().subSequence(span.index, span.getEnd())
					.toString();
		}
		return string;
	}

	BoundaryPoint getBoundaryPointBeforeWord() {
		BoundaryPoint boundaryPoint = null;
		Span span = getCurrentWordSpan();
		if (span != null) {
			boundaryPoint = getViewCharSequence2().getBoundaryPointBefore(
					span.index);
		}
		return boundaryPoint;
	}

	private ViewCharSequence getViewCharSequence2() {
		return editorKit.getComponent().getViewCharSequence();
	}

}
