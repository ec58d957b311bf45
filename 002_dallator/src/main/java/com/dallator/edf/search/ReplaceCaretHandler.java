/*
 * After a string replacement edit, selects the range it last replaced in that edit's caret; for
 * any other edit, or when there is no last range or no caret, the inherited caret update runs
 * instead.
 */
package com.dallator.edf.search;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.EditOperation;

import org.w3c.dom.ranges.Range;

/**
 * Selects the last replaced range after the edit is done.
 */
final class ReplaceCaretHandler extends CaretSelectionOperation
{

    @Override
    public void updateCaret(EditOperation edit)
    {
        if (edit instanceof StringReplaceEdit)
        {
            Range replacement = ((StringReplaceEdit) edit).getLastRange();
            if (replacement != null)
            {
                Caret caret = edit.getCaret();
                if (caret != null)
                {
                    caret.select(replacement);
                    return;
                }
            }
        }
        super.updateCaret(edit);
    }

}
