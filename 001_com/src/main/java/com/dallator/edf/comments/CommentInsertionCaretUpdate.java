/*
 * Caret policy for comment insertion: nothing is prepared beforehand, and afterwards the caret
 * moves to a boundary point built on the end marker of the comment just inserted.
 */
package com.dallator.edf.comments;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.NodeRange;

final class CommentInsertionCaretUpdate extends CaretUpdate
{
	//
	// --- CaretUpdate ---
	//

	/*
	 * @see CaretUpdate#prepareCaretUpdate(EditOperation)
	 */
	public void prepareCaretUpdate(EditOperation editOperation)
	{
	}

	/*
	 * @see CaretUpdate#performCaretUpdate(EditOperation)
	 */
	public void performCaretUpdate(EditOperation editOperation)
	{
		// Other operation types, a missing caret, or a run that created no comment leave the caret
		// where it is.
		if (editOperation instanceof CommentInsertion)
		{
			final CommentInsertion commentInsertion =
				(CommentInsertion)editOperation;
			final Caret caret = editOperation.getCaret();
			final NodeRange newComment = commentInsertion.getNewComment();
			if (caret != null && newComment != null)
			{
				caret.move(
					BoundaryPoint.create(newComment.getEnd(), false));
			}
		}
	}
}
