/*
 * Capitalises a finished word by rewriting just its first character through the editor kit as a
 * named edit, only when a subclass's needsCorrection agrees, and then consumes the event.
 */
package com.dallator.edf.autocorrect.listener;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.trigger.WordFinishedEvent;
import com.dallator.util.text.Span;

/**
* This class implements capitalisation of the first letter of a finished word.
* At time of capitalisation the needsCorrection-method is asked, so subclasses
* can decide which words are to be capitalised.
*
*/
public abstract class StartWordUpperCaseCorrector
	extends WordFinishedTriggerListener
{
	/**
	 * Name handed to replaceString for every capitalisation edit.
	 */
	private String presentationName;

	public StartWordUpperCaseCorrector(XMLEditorKit editorKit, String presentationName)
	{
		super(editorKit);

		this.presentationName = presentationName;
	}

	public void handleEvent(WordFinishedEvent triggerEvent)
	{
		if (needsCorrection(triggerEvent))
		{
			Span wordSpan = triggerEvent.getSpan();
			String word = getEditorKit().getComponent().getViewCharSequence().subSequence(wordSpan.index, wordSpan.getEnd()).toString();
			String actualUpperFirst = capitalizeFirst(word);
			// capitalizeFirst gives null when toUpperCase leaves the first character as it is, as
			// for a capital or a digit; then nothing is edited and the event is not consumed.
			if (actualUpperFirst != null)
			{
				replaceFirstLetter(word, wordSpan, actualUpperFirst);
				triggerEvent.setConsumed();
			}
		}
	}

	public boolean isConsuming()
	{
		return true;
	}

	protected abstract boolean needsCorrection(WordFinishedEvent wordFinishedEvent);

	private String capitalizeFirst(String string)
	{
	   StringBuffer stringBuffer = new StringBuffer(string);
	   // The word must be non-empty here.
	   char first = string.charAt(0);
	   char actualUpper = Character.toUpperCase(first);
	   if (first != actualUpper)
	   {
			stringBuffer.setCharAt(0, actualUpper);
			return stringBuffer.toString();
	   }
	   return null;
	}

	private void replaceFirstLetter(String word, Span wordSpan, String upperFirst)
	{
		int index = wordSpan.index;
		// Only the range from index to index + 1 is replaced, so the rest of the word is
		// untouched.
		getEditorKit().replaceString(index, index + 1, upperFirst.substring(0, 1), this.presentationName, 1);
	}
}
