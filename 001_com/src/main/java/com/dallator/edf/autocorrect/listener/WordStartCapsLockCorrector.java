/*
 * Repairs a finished word that starts with two capitals followed by lower case by lowering its
 * second letter, replacing the word together with the trigger text after it as one named edit and
 * consuming the event; words that fail the test are left alone and the event unconsumed.
 */
package com.dallator.edf.autocorrect.listener;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.trigger.WordFinishedEvent;
import com.dallator.util.StringToolkit;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

/**
* This class fixes word that begin with two capital letters like ABout
* to About
*
*/
public class WordStartCapsLockCorrector
	extends WordFinishedTriggerListener
{
	public WordStartCapsLockCorrector(XMLEditorKit editorKit)
	{
		super(editorKit);
	}

	public void handleEvent(WordFinishedEvent wordFinishedEvent)
	{
		Span wordSpan, wordSpanWithTriggerSign;

		wordSpan = wordFinishedEvent.getSpan();

		ViewCharSequence viewCharSequence = getEditorKit().getComponent().getViewCharSequence();
		String originalWord = viewCharSequence.subSequence(wordSpan.index, wordSpan.getEnd()).toString();

		if (isCapsLockWord(originalWord))
		{
			String restOfWord;

			// The text between the word's end and the trigger span's end, such as the typed space,
			// is appended to the corrected word so that range keeps it; THe plus a space becomes
			// The plus a space.
			wordSpanWithTriggerSign = wordFinishedEvent.getSpanWithTriggerSign();

			restOfWord = viewCharSequence.substring(wordSpan.getEnd(), wordSpanWithTriggerSign.getEnd());

			restOfWord = toTitleCase(originalWord) + restOfWord;

			replaceWord(originalWord, wordSpanWithTriggerSign, restOfWord);

			wordFinishedEvent.setConsumed();
		}
	}

	public boolean isConsuming()
	{
		return true;
	}

	private boolean isCapsLockWord(String word)
	{
		boolean result;

		// Needs more than two characters, no character matched by the non-letter filter according
		// to StringToolkit.containsType, capitals at 0 and 1, and lower case at 2; later
		// characters are checked in toTitleCase.
		result =
			(word.length() > 2)
				&&
			(
				!StringToolkit.containsType(word, new StringToolkit.Filter()
                {
	                public boolean accept(char ch)
	                {
		                return !Character.isLetter(ch);
	                }
                })
            )
                &&
            (Character.isUpperCase(word.charAt(0)))
				&&
            (Character.isUpperCase(word.charAt(1)))
				&&
            (Character.isLowerCase(word.charAt(2)));

		return result;
	}

	/**
	 * Lowers the second letter of a word that starts with two capital letters
	 * followed only by lower case letters (e.g.: ABout becomes About).
	 *
	 * @param input
	 * @return the corrected word, or the input if no correction applies.
	 */
	private String toTitleCase(String input)
	{
		if (input.length() > 2)
		{
			char first, second;

			first = input.charAt(0);
			second = input.charAt(1);
			boolean titleCase = true;

			// Stops at the first character that is not lower case; for ABout, positions 2 to 4 are
			// all lower case, so the result is About.
			for (int n = 2; (n < input.length()) && titleCase; n++)
			{
				titleCase = Character.isLowerCase(input.charAt(n));
			}

			if (Character.isUpperCase(first) && Character.isUpperCase(second) && titleCase)
			{
				StringBuffer buffer = new StringBuffer();
				buffer.append(first);
				buffer.append(Character.toLowerCase(second));
				buffer.append(input.substring(2, input.length()));
				input = buffer.toString();
			}
		}

		return input;
	}

	private void replaceWord(String originalWord, Span wordSpan, String modifiedWord)
	{
		String replacementName;

		// The modified text includes the appended trigger text, so the name reads, e.g., Word
		// Start Corrected: "THe" to "The " with the space.
		replacementName = new StringBuffer("Word Start Corrected: \"")
							.append(originalWord)
							.append("\" to \"")
							.append(modifiedWord)
							.append("\"")
							.toString();
		getEditorKit().replaceString(wordSpan.index, wordSpan.getEnd(), modifiedWord, replacementName, 1);
	}
}
