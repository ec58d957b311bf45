/*
 * Moves an edge of an insertion range within a block so that a single space next to it is absorbed
 * or left out. Each decision uses the block ranges one step before and after each end of the
 * range. Nothing changes unless the inline toolkit finds content within the range.
 */
package com.dallator.edf.inline;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.util.dom.CaretRange;

import org.w3c.dom.ranges.Range;

public final class InlineSpaceTrimmer {

	private XMLEditorKit editorKit;

	public InlineSpaceTrimmer( XMLEditorKit editorKit) {
		this.editorKit = editorKit;
	}

	public void setEditorKit( XMLEditorKit editorKit) { this.editorKit = editorKit; }

	public XMLEditorKit getEditorKit() { return editorKit; }

	public void trimSpacesAroundRange( BlockRange block, Range insertion) {
		InlineToolkit tk = editorKit.getInlineToolkit();
		// adjust range to word boundaries if not already at word boundary
		if (tk.contains( block, insertion, InlineToolkit.contentChecker, false)) {
			CaretRange r;
			// x1 and x2 lie just before and after the start, x3 and x4 just before and after the
			// end.
			CaretRange x1 = block.getRangeBackward( insertion.getStartContainer(), insertion.getStartOffset());
			CaretRange x2 = block.getRangeForward( insertion.getStartContainer(), insertion.getStartOffset());
			CaretRange x3 = block.getRangeBackward( insertion.getEndContainer(), insertion.getEndOffset());
			CaretRange x4 = block.getRangeForward( insertion.getEndContainer(), insertion.getEndOffset());
			// In "a word b" with the range on "word", the end moves past the single space after
			// it, because a space precedes the range.
			if (tk.isSpaceOrNBSP( x4, true)) {
				r = block.getRangeForward( x4.getEndContainer(), x4.getEndOffset());
				if (r == null || !tk.isSpaceOrNBSP( r, true)) {
					// only trim at the start of a line or after a space
					if (x1 == null || tk.isSpaceOrNBSP( x1, true)
					|| editorKit.isLineBreakElement( x1)) {
						insertion.setEnd( x4.getEndContainer(), x4.getEndOffset());
					}
				}
			}
			else if (tk.isSpaceOrNBSP( x1, true)) {
				// The space before the range must be single; a second space before it leaves the
				// range as it is.
				r = block.getRangeBackward( x1.getStartContainer(), x1.getStartOffset());
				if (r == null || !tk.isSpaceOrNBSP( r, true)) {
					// only trim if a space or punctuation follows
					if (tk.isSpaceOrNBSP( x4, true) || tk.isPunctuation( x4)) {
						insertion.setStart( x1.getStartContainer(), x1.getStartOffset());
					}
				}
			}
			else if (x1 != null && x4 != null && x2 != null && x3 != null
					&& !x2.intersects( (Range)x3)) {
				// When the range starts and ends with its own space between letters or digits
				// outside it, as " new " between "a" and "b", the start moves past the leading
				// space, giving "new ".
				if (tk.isLetterOrDigit( x1) && tk.isSpaceOrNBSP( x2, true) && tk.isSpaceOrNBSP( x3, true) && tk.isLetterOrDigit( x4)) {
					insertion.setStart( x2.getEndContainer(), x2.getEndOffset());
				}
			}
		}
	}

}
