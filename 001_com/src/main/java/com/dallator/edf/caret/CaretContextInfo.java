package com.dallator.edf.caret;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.BoxViewBoundary;

import java.util.ArrayList;

/**
 * CaretContextInfo keeps the caret's dot or selection across an edit operation.
 * 
 */
public class CaretContextInfo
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
    public static final int CARET_UPDATE_KEEP_CURRENT = 1;

    /**
     * Default caret update equivalent to CARET_UPDATE_KEEP_CURRENT.
     */
    public static final int CARET_UPDATE_DEFAULT = CARET_UPDATE_KEEP_CURRENT;


    /**
     * Constant that indicates that the caret's dot shall not be adjusted.
     * (Only applied with CARET_UPDATE_KEEP_CURRENT).
     */
    public static final int DOT_ADJUSTMENT_NONE = 0;

    /**
     * Constant that indicates that the caret's dot shall be normalized
     * and adjusted forwards.
     * (Only applied with CARET_UPDATE_KEEP_CURRENT).
     */
    public static final int DOT_ADJUSTMENT_FORWARDS = 1;

    /**
     * Constant that indicates that the caret's dot shall be normalized
     * and adjusted backwards.
     * (Only applied with CARET_UPDATE_KEEP_CURRENT).
     */
    public static final int DOT_ADJUSTMENT_BACKWARDS = 2;


    // fields

    private int caretUpdate = CARET_UPDATE_KEEP_CURRENT;
    /**
     * Only consulted when a dot is collected under CARET_UPDATE_KEEP_CURRENT.
     */
    private int dotAdjustment = DOT_ADJUSTMENT_NONE;

    private Caret caret;
    private ArrayList boundaryContainerList;
    private SelectionDescriptor selectionDescriptor;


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

    public void setDotAdjustment(int pDotAdjustment) {
        dotAdjustment = pDotAdjustment;
    }

    public int getDotAdjustment() {
        return dotAdjustment;
    }


    // update caret

    /**
     * Perform initialization or cleanup of caret update depending on the value of caretUpdate
     * property. If no caret update should be performed, the operation's boundary container
     * list is cleared.
     * @param pEditOperation The edit operation object this caret update appears in.
     */
    public void prepareCaretUpdate(final EditOperation pEditOperation) {
        // Preparation only happens with KEEP_CURRENT and both a caret and an editor kit; otherwise
        // the operation gets a null boundary list, and performCaretUpdate does nothing because the
        // caret is null.
        if (pEditOperation != null) {
            final Caret caret = pEditOperation.getCaret();
            final XMLEditorKit editorKit = pEditOperation.getEditorKit();
            if ((caretUpdate == CARET_UPDATE_KEEP_CURRENT) && (caret != null) && (editorKit != null)) {
                this.caret = caret;
                boundaryContainerList = new ArrayList();
                selectionDescriptor = caret.getSelectionDescriptor();
                // A descriptor may hold a dot, a range list, or both; the collected containers are
                // handed to the operation so their positions are corrected by the edit.
                final BoxViewBoundary dot = selectionDescriptor.getDot();
                if (dot != null) { // collect a single dot
                    switch (dotAdjustment) {
                        case DOT_ADJUSTMENT_FORWARDS:
                            normalizeDot(caret, dot, false, editorKit);
                            break;

                        case DOT_ADJUSTMENT_BACKWARDS:
                            normalizeDot(caret, dot, true, editorKit);
                            break;

                    }
                    // Added after normalization, so the adjusted dot is the one the edit operation
                    // keeps up to date.
                    boundaryContainerList.add(dot);
                }
                final BoundaryContainer[] rangeList = selectionDescriptor.getRangeList();
                if (rangeList != null) { // collect range list
                    for (int index = 0; index < rangeList.length; index++) {
                        // Starts lean forwards and ends lean backwards, so a range does not grow
                        // over content inserted exactly at its edges.
                        rangeList[index].setStartForwards(true);
                        rangeList[index].setEndForwards(false);
                    }
                    boundaryContainerList.add(rangeList);
                    // With both present, restoring falls to the range list.
                    selectionDescriptor.setDot(null); // ensures that only one of dot or range list gets restored
                }
            }
            else {
                boundaryContainerList = null;
                this.caret = null;
            }
            pEditOperation.setBoundaryContainerList(boundaryContainerList);
        }
    }

    /**
     * Normalizes only when the caret has a dot block. The forwards flag is set inverted: a
     * backwards adjustment stores forwards=false, a forwards adjustment stores true.
     */
    private void normalizeDot(final Caret pCaret, final BoundaryPoint pDot, boolean pForwards, final XMLEditorKit pEditorKit) {
        final Block dotBlock = pCaret.getDotBlock();
        if (dotBlock != null) {
            pEditorKit.getInlineToolkit().normalizePosition(pDot, dotBlock, false);
        }
        pDot.setForwards(!pForwards);
    }

    /**
     * Perform the caret update on the specified edit operation object after the
     * edit operation has actually been performed on the document, and the position of
     * all ranges is up-to-date (corrected).
     * @param pEditOperation The operation whose DOM operation is already finished and which
     * shall get a chance to adjust the caret selection.
     */
    public void performCaretUpdate(final EditOperation pEditOperation) {
        if (pEditOperation != null) {
            // Only a prepared update has a caret and descriptor; an unprepared or already
            // performed one just clears the operation's boundary list.
            if ((caret != null) && (selectionDescriptor != null)) {
                if (caretUpdate == CARET_UPDATE_KEEP_CURRENT) {
                    try {
                        if (selectionDescriptor.hasRangeList()) {
                            switch (selectionDescriptor.getSelectionType()) {
                                // Selection type 1 restores a word selection from the start of the
                                // first range rather than reselecting the stored ranges.
                                case 1: // word selection
                                    caret.clear();
                                    caret.selectWord(selectionDescriptor.getRangeList()[0].getStartBoundaryPoint());
                                    break;

                                default:
                                    caret.clear();
                                    caret.select(selectionDescriptor.getRangeList());

                            }
                        }
                        else {
                            BoxViewBoundary dot = selectionDescriptor.getDot();
                            if (dot != null) {
                                caret.clear();
                                caret.move(dot.getContainer(), dot.getOffset());
                            }
                        }
                    }
                    finally {
                        selectionDescriptor = null;
                        boundaryContainerList = null;
                        caret = null;
                    }
                }
            }
            // Always detaches the boundary list so the operation stops tracking these containers.
            pEditOperation.setBoundaryContainerList(null);
        }
    }

}
