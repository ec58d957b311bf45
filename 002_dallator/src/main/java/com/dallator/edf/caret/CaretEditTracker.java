package com.dallator.edf.caret;

import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.PositionedEditOperation;
import com.dallator.edf.editop.ReplacementEditOp;

import org.w3c.dom.ranges.Range;

/**
 * <p>This is a special edit holder implementation that tracks
 * edits and adjusts the caret accordingly based on the 
 * parameter <code>mode</code> (see constants in this class).
 * </p><p>
 * {@link #beforeEdit(EditOperation)} and
 * {@link #afterEdit(EditOperation)} provide pre-/post-edit support.
 * Based on the given mode, this implementation moves or selects the
 * caret at the range of each edit.</p>
 *
 */
public class CaretEditTracker extends CaretEditObserver {

    //---------------------------------------
    // Constants


    /**
     * In this mode no automatic updates will be done.
     */
    public static final int MODE_NONE = 0;

    /**
     * In this mode no automatic updates will be done
     * and edits are passed on to an internal recorder.
     */
    public static final int MODE_RECORD = 1;

    /**
     * <code>afterEdit()</code> moves the caret, inclusive at both
     * boundaries of the edited range.
     */
    public static final int MODE_MOVE_INCLUSIVE_BOTH = 2;

    /**
     * <code>afterEdit()</code> moves the caret, inclusive at the end
     * boundary of the edited range.
     */
    public static final int MODE_MOVE_INCLUSIVE_END = 3;

    /**
     * <code>afterEdit()</code> moves the caret, inclusive at the start
     * boundary of the edited range.
     */
    public static final int MODE_MOVE_INCLUSIVE_START = 4;

    /**
     * <code>afterEdit()</code> moves the caret, exclusive at both
     * boundaries of the edited range.
     */
    public static final int MODE_MOVE_EXCLUSIVE = 5;

    /**
     * <code>afterEdit()</code> selects the edited range inclusively
     * instead of moving the caret.
     */
    public static final int MODE_SELECT_INCLUSIVE = 6;

    /**
     * <code>afterEdit()</code> selects the edited range exclusively
     * instead of moving the caret.
     */
    public static final int MODE_SELECT_EXCLUSIVE = 7;

    /**
     * The default mode.
     */
    public static final int DEFAULT_MODE = MODE_MOVE_EXCLUSIVE;

    //---------------------------------------
    // Members


    /**
     * the operation mode
     */
    private int mode = DEFAULT_MODE;

    /**
     * the one and only internal edit operation for
     * recording
     */
    private CaretSelectionOperation recorder;

    //---------------------------------------
    // Methods

    /**
     * Constructs an instance using the default mode {@link #DEFAULT_MODE}.
     */
    public CaretEditTracker() {
        super();
    }

    /**
     * Constructs an instance operating in the given mode.
     *
     * @param mode a constant denoting the mode to operate with
     * @see #MODE_MOVE_EXCLUSIVE
     * @see #MODE_MOVE_INCLUSIVE_BOTH
     */
    public CaretEditTracker(int mode) {
        this.mode = mode;
    }

    /**
     * @param mode a constant denoting the mode to operate with
     * @see #MODE_MOVE_EXCLUSIVE
     * @see #MODE_MOVE_INCLUSIVE_BOTH
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * @return a constant denoting the mode to operate with
     */
    public int getMode() {
        return mode;
    }

    /**
     * {@inheritDoc}
     * This will allocate the recorder object if
     * mode is set to {@link #MODE_RECORD}.
     *
     * @see #MODE_RECORD
     */
    public void beforeEdit(EditOperation edit) {
        // The recorder is created lazily on the first edit in record mode and reused after.
        if (mode == MODE_RECORD) {
            if (recorder == null) {
                recorder = new CaretSelectionOperation();
            }
            recorder.beforeEdit(edit);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void afterEdit(EditOperation edit) {
        if (mode == MODE_RECORD) {
            // An afterEdit without a prior beforeEdit in record mode is ignored.
            if (recorder != null) {
                recorder.afterEdit(edit);
            }
        } else if (edit instanceof PositionedEditOperation) {
            PositionedEditOperation posEdit = (PositionedEditOperation) edit;
            Range range = posEdit.computeBlockRange();
            applyRangeSelection(edit.getCaret(), range);
        } else if (edit instanceof ReplacementEditOp){
            Range range = ((ReplacementEditOp) edit).getStartMarker();
            applyRangeSelection(edit.getCaret(), range);
        }
    }

    private void applyRangeSelection(Caret caret, Range range) {
        // MODE_NONE and MODE_RECORD leave the caret alone; record mode never gets here, and
        // unknown modes fall to default.
        if (caret != null && mode != MODE_NONE && range != null) {
            final CaretNavigator2 sman = caret.getSelectionManager();
            switch (mode) {
                case MODE_MOVE_EXCLUSIVE :
                    // The two flags choose inclusiveness at start and end; move modes collapse the
                    // caret, select modes cover the range.
                    caret.move(sman.resolveCaretBetween(range.getStartContainer(), range.getStartOffset(),
                                                        range.getEndContainer(), range.getEndOffset(),
                                                        false, false),
                               true);
                    break;
                case MODE_MOVE_INCLUSIVE_BOTH :
                    caret.move(sman.resolveCaretBetween(range.getStartContainer(), range.getStartOffset(),
                                                        range.getEndContainer(), range.getEndOffset(),
                                                        true, true),
                               true);
                    break;
                case MODE_MOVE_INCLUSIVE_END :
                    caret.move(sman.resolveCaretBetween(range.getStartContainer(), range.getStartOffset(),
                                                        range.getEndContainer(), range.getEndOffset(),
                                                        false, true),
                               true);
                    break;
                case MODE_MOVE_INCLUSIVE_START :
                    caret.move(sman.resolveCaretBetween(range.getStartContainer(), range.getStartOffset(),
                                                        range.getEndContainer(), range.getEndOffset(),
                                                        true, false),
                               true);
                    break;
                case MODE_SELECT_EXCLUSIVE:
                    caret.select(sman.selectionBetweenNodes(range.getStartContainer(), range.getStartOffset(),
                                                            range.getEndContainer(), range.getEndOffset(),
                                                            false));
                    break;
                case MODE_SELECT_INCLUSIVE:
                    caret.select(sman.selectionBetweenNodes(range.getStartContainer(), range.getStartOffset(),
                                                            range.getEndContainer(), range.getEndOffset(),
                                                            true));
                    break;
                default:
                    break;
            }
        }
    }

}
