/*
 * Package helpers for edits in the view text: replaceSpanWithName maps a span of view indexes to a
 * DOM boundary range, performs a Replacement with the given text and optional presentation name,
 * then moves the caret one step right; isSameBlock compares the blocks around two indexes.
 */
package com.dallator.edf.autocorrect.listener;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.Replacement;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

class TriggerListenerToolkit
{
	static void replaceSpan(XMLEditorKit editorKit, Span replacedSpan, String replacement)
	{
		replaceSpanWithName(editorKit, replacedSpan, replacement, null);
	}

	static void replaceSpanWithName(XMLEditorKit editorKit, Span replacedSpan, String replacement, String presentationName)
	{
		Caret caret = editorKit.getComponent().getCaret();
		ViewCharSequence viewCharSequence = editorKit.getComponent().getViewCharSequence();

		Replacement tagReplacement = new Replacement(editorKit);
		// A null or empty name leaves the Replacement's own presentation name in place.
		if ((presentationName != null) && (presentationName.length() > 0))
		{
			tagReplacement.setPresentationName(presentationName);
		}
		tagReplacement.setRange(viewCharSequence.getBoundaryContainer(replacedSpan.index, replacedSpan.getEnd()));
		tagReplacement.setNodeByString(replacement);
		tagReplacement.perform();
		
		caret.moveRight();

	}

	private static boolean isSameBlock(XMLEditorKit editorKit, int fromIndex, int toIndex)
	{
		boolean result;

		// Only neighbouring indexes are compared; for 5 and 6 the blocks are built, while 5 and 7
		// give false without any lookup.
		if (fromIndex + 1 != toIndex)
		{
			result = false;
		}
		else
		{
			ViewCharSequence viewCharSequence = editorKit.getComponent().getViewCharSequence();
			BoundaryPoint fromBP = viewCharSequence.getBoundaryPointBefore(fromIndex);
			BoundaryPoint toBP = viewCharSequence.getBoundaryPointBefore(toIndex);
			
			Block fromBlock = new Block(fromBP , editorKit);
			Block toBlock = new Block (toBP , editorKit);

			result = fromBlock.equals(toBlock);
		}

		return result;
	}
}
