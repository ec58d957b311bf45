package com.dallator.edf.caret;

import com.dallator.edf.editop.EditOperation;

/**
 * CaretUpdate defines the contract for updating the caret after
 * an editing operation has been performed.
 *
 */
public abstract class CaretUpdate {

    /**
     * Prepare caret update before the operation is performed on the document.
     * @param pEditOperation The edit operation...
     */
    public abstract void prepareCaretUpdate(EditOperation pEditOperation);

    /**
     * Perform caret update after the operation has been performed.
     * @param pEditOperation The edit operation...
     */
    public abstract void performCaretUpdate(EditOperation pEditOperation);

}
