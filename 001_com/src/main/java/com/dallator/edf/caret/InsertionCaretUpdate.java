/*
 * Places the caret after an insertion or replacement edit. In KEEP mode the work goes to a
 * CaretContextInfo, which records the caret before the edit and restores it afterwards. Every
 * other mode needs no preparation. After the edit it takes the node range of an AbstractInsertion
 * or Replacement and either moves the dot or selects within that range. The mode is chosen by the
 * caretUpdate value; NONE or any value without a matching case leaves the caret untouched.
 */
package com.dallator.edf.caret;

import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.Replacement;

import org.w3c.dom.ranges.Range;

/**
 * InsertionCaretUpdate defines the caret position after insertion or replacement.
 *
 */
public class InsertionCaretUpdate
        extends CaretUpdate {

    // constants

    public static final int CARET_UPDATE_NONE = 0;

    /**
     * Delegates to CaretContextInfo in both prepare and perform.
     */
    public static final int CARET_UPDATE_KEEP = 1;

    /**
     * Passes true, true as the two flags to getCaretDot.
     */
    public static final int CARET_UPDATE_DOT_START = 2;

    /**
     * Passes false, true to getCaretDot.
     */
    public static final int CARET_UPDATE_DOT_END = 3;

    /**
     * Passes true, false to getCaretDot.
     */
    public static final int CARET_UPDATE_DOT_PREVIOUS = 4;

    /**
     * Passes false, false to getCaretDot.
     */
    public static final int CARET_UPDATE_DOT_NEXT = 5;

    /**
     * Passes true as the last flag to getSelection.
     */
    public static final int CARET_UPDATE_SELECTION_START = 6;

    /**
     * Passes false as the last flag to getSelection.
     */
    public static final int CARET_UPDATE_SELECTION_END = 7;

    public static final int CARET_UPDATE_DEFAULT = CARET_UPDATE_DOT_NEXT;


    // fields

    private int caretUpdate = CARET_UPDATE_DEFAULT;
    /**
     * Created on the first KEEP preparation and reused by later edits.
     */
    private CaretContextInfo contextInfo;


    // constructor(s)

    public InsertionCaretUpdate() {
    }

    public InsertionCaretUpdate(int pFlags) {
        caretUpdate = pFlags;
    }


    // properties

    public void setCaretUpdate(int pCaretUpdate) {
        caretUpdate = pCaretUpdate;
    }

    public int getCaretUpdate() {
        return caretUpdate;
    }


    // update caret

    public void prepareCaretUpdate(final EditOperation pEditOperation) {
        // Other modes read the operation's range only after the edit, so they need no preparation.
        if (caretUpdate == CARET_UPDATE_KEEP) {
            if (contextInfo == null) {
                contextInfo = new CaretContextInfo();
            }
            contextInfo.prepareCaretUpdate(pEditOperation);
        }
    }

    public void performCaretUpdate(final EditOperation pEditOperation) {
        // If KEEP is set but no preparation ever ran, contextInfo is null and the caret is not
        // touched.
        if (caretUpdate == CARET_UPDATE_KEEP) {
            if (contextInfo != null) {
                contextInfo.performCaretUpdate(pEditOperation);
            }
        }
        else if (pEditOperation instanceof AbstractInsertion) {
            moveCaretToRange(
                    pEditOperation.getCaret(),
                    ((AbstractInsertion) pEditOperation).getNodeRange()
            );
        }
        else if (pEditOperation instanceof Replacement) {
            moveCaretToRange(
                    pEditOperation.getCaret(),
                    ((Replacement) pEditOperation).getNodeRange()
            );
        }
    }

    private void moveCaretToRange(final Caret pCaret, final Range pRange) {
        // A missing caret, a missing range or NONE mode does nothing.
        if ((pCaret != null) && (caretUpdate != CARET_UPDATE_NONE) && (pRange != null)) {
            final SelectionManager selectionManager = pCaret.getSelectionManager();
            switch (caretUpdate) {
                case CARET_UPDATE_DOT_START:
                    // START and PREVIOUS pass true as the first flag; START and END pass true as
                    // the second. Each move passes true as its second argument.
                    pCaret.move(
                            selectionManager.getCaretDot(
                                    pRange.getStartContainer(), pRange.getStartOffset(),
                                    pRange.getEndContainer(), pRange.getEndOffset(),
                                    true, true
                            ), true
                    );
                    break;

                case CARET_UPDATE_DOT_END:
                    pCaret.move(
                            selectionManager.getCaretDot(
                                    pRange.getStartContainer(), pRange.getStartOffset(),
                                    pRange.getEndContainer(), pRange.getEndOffset(),
                                    false, true
                            ), true
                    );
                    break;

                case CARET_UPDATE_DOT_PREVIOUS:
                    pCaret.move(
                            selectionManager.getCaretDot(
                                    pRange.getStartContainer(), pRange.getStartOffset(),
                                    pRange.getEndContainer(), pRange.getEndOffset(),
                                    true, false
                            ), true
                    );
                    break;

                case CARET_UPDATE_DOT_NEXT:
                    pCaret.move(
                            selectionManager.getCaretDot(
                                    pRange.getStartContainer(), pRange.getStartOffset(),
                                    pRange.getEndContainer(), pRange.getEndOffset(),
                                    false, false
                            ), true
                    );
                    break;

                case CARET_UPDATE_SELECTION_START:
                    // The selection starts from the same range; only the final flag differs from
                    // the END case.
                    pCaret.select(
                            selectionManager.getSelection(
                                    pRange.getStartContainer(), pRange.getStartOffset(),
                                    pRange.getEndContainer(), pRange.getEndOffset(),
                                    true
                            )
                    );
                    break;

                case CARET_UPDATE_SELECTION_END:
                    pCaret.select(
                            selectionManager.getSelection(
                                    pRange.getStartContainer(), pRange.getStartOffset(),
                                    pRange.getEndContainer(), pRange.getEndOffset(),
                                    false
                            )
                    );
                    break;

                // Values outside the listed constants fall through here without moving the caret.
                default:
                    // do nothing
            }
        }
    }

}
