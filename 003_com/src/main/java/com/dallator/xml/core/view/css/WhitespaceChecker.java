package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.css.block.TextHelper;

import org.w3c.dom.Node;

/**
 * Checks whether a text formatting box holds only blank text.
 */
public class WhitespaceChecker
{
	public boolean isBlankText(InlineBox box)
	{
		/*
		 * Blank means: the text is empty or a single no-break, narrow no-break,
		 * figure space or Mongolian vowel separator character, and both line
		 * checks of the box hold.
		 */
		if (box.isTextFormattingContext())
		{
			// Text must be laid out first so text data and line start and end flags are current.
			TextHelper.layoutText(box);
			String content = box.getTextData().getLayoutText();
			int len = content.length();
			if (
			(len == 0 ||
			(len == 1 &&
			"\u00a0\u202f\u2007\u180e".indexOf(content.charAt(0)) >= 0)
			) &&
			box.isAfterForcedLineBreak() &&
			box.isBeforeForcedLineBreak()
			)
			{
				return !isIgnoredNode(box.getTextData().getCharacterData());
			}
		}

		return false;
	}

	public boolean isIgnoredNode(Node textNode)
	{
		// The base class ignores no node; subclasses may override this to exclude nodes.
		return false;
	}
}
