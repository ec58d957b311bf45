/*
 * Decides which finished words get a capital first letter: the word must be non-empty and wholly
 * lower case, and the answer then comes from StringToolkit.isSentenceEnd at the word's start
 * index; the superclass does the edit.
 */
package com.dallator.edf.autocorrect.listener;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.trigger.WordFinishedEvent;
import com.dallator.util.StringToolkit;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

public class SentenceStartWordUppercaseCorrector
	extends StartWordUpperCaseCorrector
{
	private static final String PRESENTATION_NAME = "Sentence Start Word Correction";

	public SentenceStartWordUppercaseCorrector(XMLEditorKit editorKit)
	{
		super(editorKit, PRESENTATION_NAME);

	}

	protected boolean needsCorrection(WordFinishedEvent wordFinishedEvent)
	{
		boolean result = false;

		Span wordSpan = wordFinishedEvent.getSpan();
		ViewCharSequence viewCharSequence = getEditorKit().getComponent().getViewCharSequence();
		String word = viewCharSequence.subSequence(wordSpan.index, wordSpan.getEnd()).toString();

		if (word.length() == 0)
		{
			return result;
		}

		// One character that is not lower case, such as a digit or a capital, rules the word out.
		for (int i = word.length() - 1; i >= 0; i--)
		{
			if (!Character.isLowerCase(word.charAt(i)))
			{
				return result;
			}
		}

		result = StringToolkit.isSentenceEnd(viewCharSequence, wordSpan.index);

		return result;
	}
}
