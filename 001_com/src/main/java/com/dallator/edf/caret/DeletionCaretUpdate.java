package com.dallator.edf.caret;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.editop.AbstractDeletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

/**
 * DeletionCaretUpdate defines the caret position after deletion.
 *
 */
public class DeletionCaretUpdate
extends CaretUpdate {

    // constants

    /**
     * Constant for no caret update.
     */
    public static final int CARET_UPDATE_NONE = 0;

    /**
     * Constant for attempting to keep the caret in the editor as-is.
     * After the operation executes, the caret will be set to the same
     * dot or selection as before the operation.<br>
     * <i>A note on selections:</i> this operation will put back <b>all</b>
     * selections present in the operations' editor kit caret, whether
     * they are contiguous or not.
     */
    public static final int CARET_UPDATE_KEEP = 1;

    /**
     * Constant for placing the caret at the collapsed start
     * position of the deletion.
     */
    public static final int CARET_UPDATE_COLLAPSED_START = 2;

    /**
     * Constant for placing the caret at the collapsed end
     * position of the deletion.
     */
    public static final int CARET_UPDATE_COLLAPSED_END = 3;

    /**
     * Currently, CARET_UPDATE_COLLAPSED_START.
     */
    public static final int CARET_UPDATE_DEFAULT = CARET_UPDATE_COLLAPSED_START;


    // fields

    private int caretUpdate = CARET_UPDATE_DEFAULT;
    /**
     * Created lazily and reused across operations, only in KEEP mode.
     */
    private CaretContextInfo contextInfo;


    // constructor(s)

    public DeletionCaretUpdate() {}

    /**
     * The value is taken as one of the CARET_UPDATE_... constants and not validated; unknown
     * values move nothing.
     */
    public DeletionCaretUpdate(int pFlags) {
        caretUpdate = pFlags;
    }


    // properties

    /**
     * Set how the caret is to be updated.
     * @param pCaretUpdate One of the CARET_UPDATE_... constants.
     */
    public void setCaretUpdate(int pCaretUpdate) {
        caretUpdate = pCaretUpdate;
    }

    public int getCaretUpdate() {
        return caretUpdate;
    }


    // update caret

    /**
     * Prepare the caret update. Only CARET_UPDATE_KEEP needs preparation, which
     * is delegated to a CaretContextInfo.
     * @param pEditOperation The edit operation object this caret update appears in.
     */
    public void prepareCaretUpdate(final EditOperation pEditOperation) {
        // The collapsed modes need no preparation because they read their positions from the
        // deletion after it runs.
        if (caretUpdate == CARET_UPDATE_KEEP) {
            if (contextInfo == null) {
                contextInfo = new CaretContextInfo();
            }
            contextInfo.prepareCaretUpdate(pEditOperation);
        }
    }

    /**
     * Perform the caret update on the specified edit operation object after the
     * edit operation has actually been performed on the document, and the position of
     * all ranges is up-to-date (corrected).
     * @param pEditOperation The operation whose DOM operation is already finished and which
     * shall get a chance to adjust the caret selection.
     */
    public void performCaretUpdate(final EditOperation pEditOperation) {
        if (caretUpdate == CARET_UPDATE_KEEP) {
            // No context means prepareCaretUpdate was never called in KEEP mode, so nothing is
            // restored.
            if (contextInfo != null) {
                contextInfo.performCaretUpdate(pEditOperation);
            }
        }
        else {
            // Repositioning only applies to AbstractDeletion operations; other operation types
            // leave the caret unchanged.
            if (pEditOperation instanceof AbstractDeletion) {
                Caret caret = pEditOperation.getCaret();
                if ((caret != null) && (caretUpdate != CARET_UPDATE_NONE)) {
                    AbstractDeletion deletion = (AbstractDeletion) pEditOperation;
                    switch (caretUpdate) {
                        case CARET_UPDATE_COLLAPSED_START:
                            caret.move(resolveEditablePoint(deletion.getCollapsedStartPosition(), deletion.getEditorKit()));
                            break;

                        case CARET_UPDATE_COLLAPSED_END:
                            caret.move(resolveEditablePoint(deletion.getCollapsedEndPosition(), deletion.getEditorKit()));
                            break;

                        case CARET_UPDATE_NONE:
                        default: // do nothing!
                    }
                }
            }
        }
    }

    /**
     * Prefers the start of the next editable element, then the end of the previous one; the point
     * is returned unchanged in a block without inline content or with no editable neighbour. A
     * null point gives null.
     */
    private BoundaryPoint resolveEditablePoint(BoundaryPoint pPoint, XMLEditorKit pEditorKit) {
        if (pPoint != null) {
            Block block = pEditorKit.getBlockToolkit().determineBlock(pPoint);
            if (block.hasInlineContent()) {
                BoundaryContainer range = block.getNextEditableElement(pPoint);
                if (range != null) { // attempt to move dot forwards
                    return range.getStartBoundaryPoint();
                }
                else { // attempt to move dot backwards
                    range = block.getPreviousEditableElement(pPoint);
                    if (range != null) {
                        return range.getEndBoundaryPoint();
                    }
                }
            }
            return pPoint; // otherwise return original point
        }
        return null;
    }

}
