/*
 * Replaces an expression with text from the subclass's getReplacement when a word-finished event
 * arrives. It first tries the text ending at the trigger sign, keeping any trailing whitespace,
 * and otherwise the finished word: first the whitespace-delimited run that ends with it, then the
 * event's own span. The language comes from the CSS document at the event's start, defaulting to
 * en, and each edit goes through the editor kit under either the set presentation name or a
 * generated one; the event is consumed only when an edit happened.
 */
package com.dallator.edf.autocorrect.listener;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.trigger.WordFinishedEvent;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class StringExpressionReplacer
	extends WordFinishedTriggerListener
{
	private static final String REPLACED_PREFIX = "Expression Replaced: \"";
	private static final String REPLACED_BY_INFIX = "\" by \"";
	private static final String QUOTE = "\"";
	private static final String DEFAULT_LANGUAGE = "en";
	private String presentationName;

	public StringExpressionReplacer(XMLEditorKit editorKit)
	{
		super(editorKit);
	}

	/**
	 * Scans back from startIndex - 1 for whitespace or NBSP and returns the index after it, or 0
	 * if none is found; index 0 itself is never tested. Example: in "a (c)" with startIndex 5, the
	 * space at 1 gives 2.
	 */
	private int findWordStart(int startIndex, ViewCharSequence viewCharSequence)
	{
		int result;

		result = 0;

		for (int i = startIndex - 1; i > 0; i--)
		{
			if (StringToolkit.isWhitespaceOrNBSP(viewCharSequence.charAt(i)))
			{
				result = i + 1;
				break;
			}
		}

		return result;
	}

	public final void handleEvent(WordFinishedEvent wordFinishedEvent)
	{
		Span wordSpan, triggerSignSpan;

		wordSpan = wordFinishedEvent.getSpan();
		triggerSignSpan = wordFinishedEvent.getSpanWithTriggerSign();

		// Either span is enough to proceed; each use below checks its own span for null.
		if ((wordSpan != null) || (triggerSignSpan != null))
		{
			BoundaryPoint origin = wordFinishedEvent.getStart();

			ViewCharSequence viewCharSequence = getEditorKit().getComponent().getViewCharSequence();

			String language = getLanguageAt(origin);

			boolean replacementDone = false;

			// The trigger-sign span is tried first, so an expression ending in the trigger
			// character wins; the bare word is tried only if that fails and is non-empty.
			if (triggerSignSpan != null)
			{
				replacementDone = replaceTriggeredSpan(triggerSignSpan, viewCharSequence, language);
			}

			if (!replacementDone && (wordSpan != null) && (wordSpan.count > 0))
			{
				replacementDone = replaceWordAtSpan(wordSpan, triggerSignSpan, viewCharSequence, language);
			}

			if (replacementDone)
			{
				wordFinishedEvent.setConsumed();
			}
		}
	}

	public boolean isConsuming()
	{
		return true;
	}

	protected abstract String getReplacement(String word, String language);

	public String getPresentationName()
	{
		String result;

		if (this.presentationName != null)
		{
			result = presentationName;
		}
		else
		{
			result = null;
		}

		return result;
	}

	public void setPresentationName(String presentationName)
	{
		this.presentationName = presentationName;
	}

	// private

	private boolean replaceTriggeredSpan(Span triggerSignSpan, ViewCharSequence viewCharSequence, String language)
	{
		boolean result;

		String wordWithTriggerSign, possibleReplacement;
		Span possiblyReplacedSpan;

		int wordStartIndex, replacementEndIndex, replacementStartIndex, possibleReplacementEndIndex;

		replacementEndIndex = triggerSignSpan.getEnd();
		possibleReplacementEndIndex = replacementEndIndex;

		// Steps back over trailing whitespace so the lookup text ends at the last visible
		// character; example: a span ending at 4 over (c) followed by a space yields 3.
		while (StringToolkit.isWhitespaceOrNBSP(viewCharSequence.charAt(possibleReplacementEndIndex - 1)))
		{
			possibleReplacementEndIndex--;
		}

		wordStartIndex = findWordStart(possibleReplacementEndIndex, viewCharSequence);
		wordWithTriggerSign = viewCharSequence.subSequence(wordStartIndex, possibleReplacementEndIndex).toString();

		possibleReplacement = getReplacement(wordWithTriggerSign, language);

		if (possibleReplacement != null)
		{
			replacementStartIndex = wordStartIndex;

			// The skipped whitespace is appended to both texts so the replaced span still reaches
			// replacementEndIndex and the whitespace is written back; example: (tm) plus a space
			// becomes the trade mark sign plus a space over five characters.
			if ((replacementEndIndex - possibleReplacementEndIndex) > 0)
			{
				String tailString = viewCharSequence.subSequence(possibleReplacementEndIndex, replacementEndIndex).toString();

				possibleReplacement = new StringBuffer().append(possibleReplacement).append(tailString).toString();
				wordWithTriggerSign = new StringBuffer().append(wordWithTriggerSign).append(tailString).toString();
			}

			possiblyReplacedSpan = new Span(replacementStartIndex, wordWithTriggerSign.length());

			replaceSpan(wordWithTriggerSign, possiblyReplacedSpan, possibleReplacement);

			result = true;
		}
		else
		{
			result = false;
		}

		return result;
	}

	private boolean replaceWordAtSpan(Span wordSpan, Span triggerSignSpan, ViewCharSequence viewCharSequence, String language)
	{
		boolean result;

		String originalWord, possibleReplacement;
		Span possiblyReplacedSpan;

		int wordStartIndex,replacementStartIndex, replacementEndIndex;

		replacementEndIndex = wordSpan.getEnd();
		// Searching back from the word's end, the run can start left of wordSpan.index when
		// non-whitespace precedes the span.
		wordStartIndex = findWordStart(replacementEndIndex, viewCharSequence);
		
		originalWord = viewCharSequence.subSequence(wordStartIndex, replacementEndIndex).toString();

		possibleReplacement = getReplacement(originalWord, language);

		if (possibleReplacement != null)
		{
			replacementStartIndex = wordStartIndex;

			possiblyReplacedSpan = new Span(replacementStartIndex, originalWord.length());

			replaceSpan(originalWord, possiblyReplacedSpan, possibleReplacement);

			result = true;
		}
		else 
		{
			// Fallback to the event's own span, tried only when it is shorter than the run already
			// looked up, since both end at the same index and equal lengths mean the same text.
			originalWord = viewCharSequence.subSequence(wordSpan.index, wordSpan.getEnd()).toString();

			if (originalWord.length()<viewCharSequence.subSequence(wordStartIndex, replacementEndIndex).toString().length())
			{
				possibleReplacement = getReplacement(originalWord, language);
	
				if (possibleReplacement != null)
				{
					replaceSpan(originalWord, wordSpan, possibleReplacement);
	
					result = true;
				}
				else
				{
					result = false;
				}
			}
			else
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * Wraps both texts in quotes after the fixed prefix, e.g. Expression Replaced: "teh" by "the".
	 */
	protected String createImplicitPresentationName(String original, String replacement)
	{
		String result;

		result = new StringBuffer()
			.append(REPLACED_PREFIX)
			.append(original)
			.append(REPLACED_BY_INFIX)
			.append(replacement)
			.append(QUOTE)
			.toString();

		return result;
	}

	private void replaceSpan(String original, Span possiblyReplacedSpan, String possibleReplacement)
	{
		// An explicit presentation name takes precedence over the generated one.
		if (presentationName != null)
		{
			getEditorKit().replaceString(possiblyReplacedSpan.index, possiblyReplacedSpan.getEnd(), possibleReplacement, presentationName, 1);
		}
		else
		{
			String replacementName = createImplicitPresentationName(original, possibleReplacement);
			getEditorKit().replaceString(possiblyReplacedSpan.index, possiblyReplacedSpan.getEnd(), possibleReplacement, replacementName, 1);
		}
	}

	private String getLanguageAt(BoundaryPoint position)
	{
		String result = DEFAULT_LANGUAGE;

		// Uses the container if it is an element, otherwise its parent element; with neither, or
		// no position, the result stays en.
		if (position != null)
		{
			Node node = position.getContainer();
			Element element = null;
			if (node instanceof Element)
			{
				element = (Element) node;
			}
			else if ((node.getParentNode() != null) && (node.getParentNode() instanceof Element))
			{
				element = (Element) node.getParentNode();
			}
			else
			{
				result = DEFAULT_LANGUAGE;
			}

			if (element != null)
			{
				result = getEditorKit().getComponent().getViewRoot().getCSSStyledDocument().getLanguageOfElement(element);
			}
		}
		else
		{
			result = DEFAULT_LANGUAGE;
		}

		return result;
	}
}
