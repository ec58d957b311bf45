package com.dallator.edf.editop;

import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretMoveOperation;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import javax.swing.ListModel;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Base class of edit operations that work on a selection. The selection is given
 * either as a single <code>Range</code> or as an array of <code>Range</code>s.
 */

public abstract class SelectionEditOp extends EditOperation {

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------

    public static final boolean ENABLED_FLAG = true;


    /**
     * KIND_BOTH equals KIND_START | KIND_END, so the kinds can be tested as bit flags.
     */
    public static final int KIND_NONE = 0;

    public static final int KIND_START = 1;

    public static final int KIND_END = 2;

    public static final int KIND_BOTH = 3;


    /**
     * Positions of a boundary relative to a node, ordered from before the start to after the end.
     */
    public static final int POS_BEFORE = 0;

    public static final int POS_START = 1;

    public static final int POS_END = 2;

    public static final int POS_AFTER = 3;


    public static final int LEVEL_NONE = 0;

    public static final int LEVEL_ONE = 1;

    public static final int LEVEL_TWO = 2;

    public static final int LEVEL_THREE = 3;

    /**
     * Default level is LEVEL_TWO.
     */
    public static final int DEFAULT_LEVEL = LEVEL_TWO;


    /** The currently selected <code>Range</code> */
    private Range selectedRange;
    /** The currently selected <code>Ranges</code> */
    private Range selectedRanges[];

    // ------------------------------------------------------------------------
    // Member Variables
    // ------------------------------------------------------------------------

    /**
     * Flag that specifies if the selection should be retained.
     */
    private boolean retainSelection = true;

    //link to provide access to behavioral mode for setting caret after op
    private CaretMoveOperation caretMode;



    // ------------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------------
    public SelectionEditOp(XMLEditorKit editorKit14, String name) {
        super(editorKit14, name);
    }



    // ------------------------------------------------------------------------
    // Property Access
    // ------------------------------------------------------------------------

    public abstract BoundaryPoint getFirstPosition();

    public abstract BoundaryPoint getLastPosition();

    /**
     * Sets the selected <code>Range</code> and clears the selected ranges.
     *
     * @param selectedRange Selected <code>Range</code> to be operated on
     */
    public void setSelectedRange(Range selectedRange) {
        selectedRanges = null;
        this.selectedRange = selectedRange;
    }

    /**
     * Sets the selected <code>Range</code> to a <code>CaretRange</code> around the given node.
     *
     * @param node node to be operated on
     */
    public void setSelectedNode(Node node) {
        setSelectedRange(new CaretRange(node));
    }

    /**
     * Sets the selected <code>Range</code>.  The range is computed using the offsets
     * into the document's view character sequence.
     *
     * @param from begin offset
     * @param to end offset
     */
    public void selectOffsets(int from, int to) {
        XMLDocumentView doc = getDocumentView();
        if (doc != null) {
            ViewCharSequence vcs = doc.getViewCharSequence();
            if (vcs != null) {
                setSelectedRange(vcs.rangeOf(from, to));
            }
        }
    }

    /**
     * Returns the selected <code>Range</code>.
     *
     * @return selectedRange selected <code>Range</code>
     */
    public Range getSelectedRange() {
        return selectedRange;
    }

    /**
     * Sets the selected <code>Ranges</code> and clears the selected range.
     *
     * @param selectedRanges selected <code>Ranges</code>
     */
    public void setSelectedRanges(Range selectedRanges[]) {
        selectedRange = null;
        this.selectedRanges = selectedRanges;
    }

    /**
     * Sets the selected <code>Ranges</code> using the contents of a <code>ListModel</code>.
     * The nodes in the model are the root nodes of the caret ranges that are created and
     * assigned to the selected ranges (See <code>setSelectedRanges</code>.).
     *
     * @param model a list of nodes upon which the edit operation will be performed
     *
     * @see #setSelectedRanges
     */
    public void setNodesFromModel(ListModel model) {
        CaretRange selRanges[] = null;
        if (model != null) {
            int size = model.getSize();
            if (size > 0) {
                //create temp list to store caret ranges
                selRanges = new CaretRange[size];
                for (int index = 0; index < size; ++index) {
                    selRanges[index] = new CaretRange((Node) model.getElementAt(index));
                }
            }
        }
        setSelectedRanges(selRanges);
    }

    /**
     * Sets the selected <code>Ranges</code> using the contents of a <code>ListModel</code>.
     * Each range in the model is converted by the editor kit into the range of its element
     * (See <code>setSelectedRanges</code>.).
     *
     * @param model a list of ranges upon which the edit operation will be performed
     *
     * @see #setSelectedRanges
     */
    public void setRangesFromModel(ListModel model) {
        CaretRange selRanges[] = null;
        if (model != null) {
            XMLEditorKit doc = getEditorKit();
            if (doc != null) {
                int size = model.getSize();
                if (size > 0) {
                    //create temp list to store caret ranges
                    selRanges = new CaretRange[size];
                    for (int index = 0; index < size; ++index) {
                        selRanges[index] = doc.getRangeForElement((Range) model.getElementAt(index));
                    }
                }
            }
        }
        setSelectedRanges(selRanges);
    }

    /**
     * Returns the selected <code>Ranges</code>.
     *
     * @return selectedRanges selected <code>Ranges</code>
     */
    public Range[] getSelectedRanges() {
        return selectedRanges;
    }



    /**
     * Sets whether the selection should be retained.
     *
     * @param flag op should retain or not retain the selection
     */
    public void setRetainSelection(boolean flag) {
        retainSelection = flag;
    }

    /**
     * Queries op as to whether it retains the selection or not.
     *
     * @return <code>true</code> selection retained, <code>false</code> selection not retained
     */
    public boolean isRetainSelection() {
        return retainSelection;
    }



    //add behavioral flags
    public void setCaretModeValue(int mode) {
        if (caretMode == null) {
            caretMode = new CaretMoveOperation();
        }
        caretMode.setMode(mode);
    }

    /**
     * Returns 2 when no mode was ever set.
     */
    public int getCaretModeValue() {
        if (caretMode != null) {
            return caretMode.getMode();
        }
        return 2;
    }


    @Override
    protected CaretEditObserver createCaretLink() {
        if (caretMode == null) {
            caretMode = new CaretMoveOperation();
        }
        return caretMode;
    }
}
