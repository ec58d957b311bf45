/*
 * Caret handler for applying changes. After a ChangeApplier edit that reports a result position,
 * the caret moves to that position. In every other case the base class restores the selection it
 * saved.
 */
package com.dallator.edf.changes;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryPoint;

final class ChangeCaretOperation extends CaretSelectionOperation {
	public ChangeCaretOperation() {
	}

	// move the caret to the position given by a change applier
	@Override
	public void afterEdit(EditOperation editOperation) {
		if (editOperation instanceof ChangeApplier) {
			ChangeApplier changeApplier = (ChangeApplier)editOperation;
			BoundaryPoint position = changeApplier.getResultPosition();
			if (position != null) {
				Caret caret = editOperation.getCaret();
				if (caret != null) {
					caret.move(position);
					// Returning here skips the base afterEdit, so its saved selection is neither
					// applied nor cleared.
					return;
				}
			}
		}
		super.afterEdit(editOperation);
	}
}
