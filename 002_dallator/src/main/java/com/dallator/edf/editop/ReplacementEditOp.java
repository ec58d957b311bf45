package com.dallator.edf.editop;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.IterationMode;
import com.dallator.editor.ResizeFlags;
import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretEditTracker;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.NodeRangeSource;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * ReplacementEditOp replaces the content of one or more ranges with a node.
 * The node is inserted at the first range by an InsertionOperation2; afterwards
 * the remaining selected content is removed by an ElementDeleteOperation.
 *
 * @see InsertionOperation2
 * @see ElementDeleteOperation
 */

public class ReplacementEditOp extends EditOperation {

    // ------------------------------------------------------------------------
    // Classes
    // ------------------------------------------------------------------------

    /**
     * ReplacementPlan holds the analysis of a range with respect to the replacement node.
     */
    static final class ReplacementPlan {

        // ----- Information -----

        /** Range context of the replacement node */
        public RangeSpan context;

        /** Kind of the node to be inserted */
        public int nodeKind;


        // ----- Decision Outcome -----

        /** Scope of the insertion */
        public int scope;
    }


    // ------------------------------------------------------------------------
    // Inner Constants
    // ------------------------------------------------------------------------

    private static final int SCOPE_NONE = 0;
    private static final int SCOPE_INLINE = 1;
    private static final int SCOPE_BLOCK = 2;
    private static final int SCOPE_CONTAINER = 3;


    // ------------------------------------------------------------------------
    // Class Constants
    // ------------------------------------------------------------------------

    public static final int DEFAULT_SCOPE = SCOPE_BLOCK;


    // ------------------------------------------------------------------------
    // Instance Fields
    // ------------------------------------------------------------------------

    /** Node to be inserted in place of the ranges */
    private Node replacementNode;

    /** The explicitly set single <code>Range</code> */
    private Range singleRange;

    /** The explicitly set <code>Ranges</code> */
    private Range ranges[];

    private boolean keepRange, selectResult;

    private BlockNavigator insertionHandler;


    // ----- Text container merge level -----

    private int startLevel = DEFAULT_SCOPE;
    private int endLevel = DEFAULT_SCOPE;


    // ----- Output -----

    private CaretRange startMarker, endMarker;


    // ----- Internal -----

    private XMLEditorKit editorKit14;
    private InsertionOperation2 insertOp;
    private ElementDeleteOperation cleanupOp;
    private ArrayList<Object> editList;

    //link to provide access to behavioral mode for setting caret after op
    private CaretEditTracker caretState;


    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------

    public ReplacementEditOp() {
        this(null);
    }

    public ReplacementEditOp(XMLEditorKit editorKit14) {
        super(editorKit14, "Replacement");
    }



    // -------------------------------------------------------------------------
    // Accessing
    // -------------------------------------------------------------------------

    /**
     * Sets the single <code>Range</code> to be replaced and clears the ranges.
     *
     * @param range <code>Range</code> to be operated on
     */
    public void setSingleRange(Range range) {
        singleRange = range;
        this.ranges = null;
    }

    /**
     * Sets the single <code>Range</code>.  The range is computed using the offsets
     * into the document's view character sequence.
     *
     * @param from begin offset
     * @param length length of range
     */
    public void setRangeFromOffsets(int from, int length) {
        XMLEditorKit kit = getEditorKit();
        if (kit != null) {
            XMLDocumentView doc = kit.getComponent();
            if (doc != null) {
                ViewCharSequence vcs = doc.getViewCharSequence();
                if (vcs != null) {
                    setSingleRange(vcs.rangeOf(from, from + length));
                }
            }
        }
    }

    /**
     * Returns the single <code>Range</code> to be replaced.
     *
     * @return the single <code>Range</code>
     */
    public Range getSingleRange() {
        return singleRange;
    }

    public void setRanges(Range ranges[]) {
        this.ranges = ranges;
        singleRange = null;
    }

    public Range[] getRanges() {
        return ranges;
    }

    /**
     * Sets the replacement node.
     *
     * @param replacementNode node to replace the range
     */
    public void setReplacementNode(Node replacementNode) {
        this.replacementNode = replacementNode;
    }

    /**
     * Turns a string into a text node to be used as a replacement node.
     *
     * @param text string to become the replacement text
     *
     * @return <code>Node</code> to replace the range with or <code>null</code> if there
     *   is no editor kit
     */
    public Node setReplacementText(String text) {
        Node target;
        XMLEditorKit doc = getEditorKit();
        if (doc != null) {
            target = doc.createTextNode(text);
        }
        else {
            target = null;
        }
        replacementNode = target;
        return target;
    }

    /**
     * Returns the replacement node.
     *
     * @return <code>Node</code> that will replace the ranges or <code>null</code> if none set
     */
    public Node getReplacementNode() {
        return replacementNode;
    }


    // ----- Options -----

    public void setSelectResult(boolean selectResult) {
        this.selectResult = selectResult;
    }
    public boolean isSelectResult() {
        return selectResult;
    }

    public void setKeepRange(boolean keepRange) {
        this.keepRange = keepRange;
    }

    public boolean isKeepRange() {
        return keepRange;
    }

    public void setInsertionHandler(BlockNavigator handler) {
        this.insertionHandler = handler;
    }

    public BlockNavigator getInsertionHandler() {
        return insertionHandler;
    }

    public void setStartLevel(int level) {
        startLevel = level;
    }

    public int getStartLevel() {
        return startLevel;
    }

    public void setEndLevel(int level) {
        endLevel = level;
    }

    public int getEndLevel() {
        return endLevel;
    }


    // ----- Output Accessors -----

    @Override
    public void setEditorKit(XMLEditorKit editorKit14) {
        super.setEditorKit(editorKit14);
        if (insertOp != null) {
            insertOp.setEditorKit(editorKit14);
        }
        if (cleanupOp != null) {
            cleanupOp.setEditorKit(editorKit14);
        }
    }

    /**
     * Returns a copy of the start marker of the last replacement.
     *
     * @return CaretRange or <code>null</code>
     */
    public CaretRange getStartMarker() {
        if (startMarker != null) {
            return (CaretRange) startMarker.cloneRange();
        }
        return null;
    }

    /**
     * Returns a copy of the end marker of the last replacement.
     *
     * @return CaretRange or <code>null</code>
     */
    public CaretRange getEndMarker() {
        if (endMarker != null) {
            return (CaretRange) endMarker.cloneRange();
        }
        return null;
    }



    // -------------------------------------------------------------------------
    // Inner
    // -------------------------------------------------------------------------

    /**
     * executes the replace operation if all required elements are present.
     * Required are:
     * <ul>
     * <li>a replacement node
     * <li>an explicit range set at the op or a caret
     * </ul>
     * At the end of the operation, the reference to various items resolve to null.
     */
    @Override
    public void doEdit() {
        clearMarkers();

        try {
            editorKit14 = getEditorKit();
            if (replacementNode != null) {
                Range modelToProcess[];
                if (singleRange != null) {
                    modelToProcess = new Range[] {singleRange};
                }
                else if (ranges != null) {
                    modelToProcess = ranges;
                }
                else {
                    Caret caret = getCaret();
                    if (caret.hasSelection()) {
                        modelToProcess = caret.getSelectionList();
                    }
                    else if (caret.hasDot()) {
                        modelToProcess = new Range[] {caret.getSelection()};
                    }
                    else {
                        modelToProcess = null;
                    }
                }

                replaceRanges(modelToProcess);
            }
        }
        finally {
            // Runs even on failure, so explicit ranges and the replacement node must be set again
            // before each doEdit.
            reset();
        }
    }

    /**
     * Replaces the specified ranges with the replacement node, which is inserted
     * at the first range.
     *
     * @param ranges to replace with the node at the first range
     */
    private void replaceRanges(Range ranges[]) {
        if ((ranges != null) && (ranges.length > 0)) {
            Range firstRange = ranges[0];
            if (firstRange != null) {
                ReplacementPlan plan = analyzeRange(firstRange, replacementNode);
                // Only block scope inserts at the raw range start; inline and container scopes
                // first map the range through the editable element iterator.
                boolean useAdapter = (plan.scope != SCOPE_BLOCK);
                BoundaryPoint insertionPoint = resolveTarget(firstRange, useAdapter);

                // The edit list is shared with the sub-operations, which were handed it on
                // creation, so it must be filled before they run.
                initEditList();

                //add ranges to our internal editor list
                editList.add(ranges);

                //insert the replacement node
                ensureInsertOp();
                insertOp.setInsertionPoint(insertionPoint);
                insertOp.setInsertNode(replacementNode);
                insertOp.setPreserveContent(selectResult);
                insertOp.setKeepRange(keepRange);
                insertOp.setCellMode(startLevel);
                insertOp.setCommentMode(endLevel);
                insertOp.setInsertionHandler(insertionHandler);
                insertOp.setContext(getContext());
                insertOp.setOwner(getOwner());

                // The insert operation must run before the cleanup, because the start marker it
                // produces bounds the span deleted below.
                insertOp.doEdit();

                //set markers for caret positions
                startMarker = insertOp.computeBlockRange();
                endMarker = insertOp.getBlockRangeOrDefault();
                // Without both markers the cleanup is skipped and the selected content stays in
                // the document.
                if ((startMarker != null)
                    && (endMarker != null)
                ) {
                    editList.add(startMarker);
                    editList.add(endMarker);

                    // Re-adjusts the first range relative to the start marker after the insertion.
                    DomDisplayUtils.adjustRange(firstRange, startMarker, firstRange);

                    //remove the remaining selected content
                    NodeRangeSource nodeRange = createRangeSet(ranges);
                    if (nodeRange != null) {
                        ensureCleanupOp();
                        cleanupOp.setSelectedRanges(nodeRange.getRanges());
                        cleanupOp.setAdjustWordSeparators(selectResult);
                        cleanupOp.setContext(getContext());
                        cleanupOp.setOwner(getOwner());

                        cleanupOp.doEdit();
                    }
                }
            }
        }
    }

    /**
     * Analyses the range in question with respect to the node to be inserted.
     *
     * @param range Range
     * @param node Node
     *
     * @return ReplacementPlan
     */
    private ReplacementPlan analyzeRange(Range range, Node node) {
        RangeSpan context = new RangeSpan(editorKit14, range);

        BlockKindClassifier classifier = new BlockKindClassifier(editorKit14);
        int nodeKind = classifier.classify(node);

        int scope = SCOPE_CONTAINER;
        if (nodeKind != 0) {
            if ((nodeKind != 2) && (nodeKind != 3)) {
                CaretRange startRange = context.getStartElement(true);
                CaretRange endRange = context.getEndElement(true);
                if ((startRange instanceof BlockRange) && (endRange instanceof BlockRange)) {
                    BlockRangeFinder finder = editorKit14.getBlockLevelIterator();
                    CaretRange blockRange1 = finder.findBlockMatching(startRange, IterationMode.DEFAULT_OPTIONS);
                    CaretRange blockRange2 = finder.findBlockMatching(endRange, IterationMode.DEFAULT_OPTIONS);
                    //both ends within the same block
                    if ((blockRange1 != null) && blockRange1.isSameRange((Range) blockRange2)) {
                        scope = SCOPE_BLOCK;
                    }
                }
            }
            else if (context.getType() == 1) {
                scope = SCOPE_INLINE;
            }
        }

        ReplacementPlan result = new ReplacementPlan();
        result.context = context;
        result.nodeKind = nodeKind;
        result.scope = scope;
        return result;
    }

    /**
     * Determines the insertion point for the given range.
     *
     * @param range Range
     * @param useAdapter boolean
     *
     * @return BoundaryPoint
     */
    private BoundaryPoint resolveTarget(Range range, boolean useAdapter) {
        if (range != null) {
            if (useAdapter) {
                CaretRange adapterRange = editorKit14.getEditableElementIterator().findRange(
                    range.getStartContainer()
                    , range.getStartOffset()
                    , ResizeFlags.STANDARD
                    , null
                    , range.getEndContainer()
                    , range.getEndOffset()
                );
                if (adapterRange != null) {
                    return adapterRange.toBoundaryPoint();
                }
            }
            // Fallback when no adapter is wanted or the iterator finds no range: the start of the
            // given range.
            return BoundaryPoint.create(range, true);
        }
        return null;
    }

    /**
     * Creates a <code>NodeRangeSource</code> for the ranges, bounded by the start marker,
     * covering the span from the start of the first range to the start marker.
     *
     * @param lastRange the ranges that were replaced
     *
     * @return the node range or <code>null</code> if it is empty.
     */
    private NodeRangeSource createRangeSet(Range[] lastRange) {
        NodeRangeSource nodeRange = new NodeRangeSource(lastRange);
        nodeRange.addRange(startMarker);

        Range firstRange = lastRange[0];
        nodeRange.addSpan(
            firstRange.getStartContainer()
            , firstRange.getStartOffset()
            , startMarker.getStartContainer()
            , startMarker.getStartOffset()
        );
        NodeRangeSource result;
        if (nodeRange.hasNodes()) {
            result = nodeRange;
        }
        else {
            result = null;
        }

        return result;
    }



    /**
     * Sets the caret behaviour applied after the replacement operation.
     *
     * @param mode
     */
    public void setCaretMode(int mode) {
        if (caretState == null) {
            caretState = new CaretEditTracker();
        }
        caretState.setMode(mode);
    }

    /**
     * Returns the caret behaviour applied after the replacement operation.
     *
     * @return the caret mode
     */
    public int getCaretMode() {
        if (caretState != null) {
            return caretState.getMode();
        }
        // Returns 5 when no mode was ever set.
        return 5;
    }

    @Override
    protected CaretEditObserver createCaretLink() {
        if (caretState == null) {
            caretState = new CaretEditTracker();
        }
        return caretState;
    }

    /**
     * Make sure that the start and end markers do not reference
     * any DOM items.
     *
     */
    private void clearMarkers() {
        startMarker = null;
        endMarker = null;
    }

    /**
     * Release the references to various object so that we don't block
     * their and our own garbage collection.
     */
    private void reset() {
        editorKit14 = null;
        singleRange = null;
        ranges = null;
        replacementNode = null;
        if (editList != null) {
            editList.clear();
        }
    }

    private void initEditList() {
        if (editList == null) {
            editList = new ArrayList<>();
        }
        else {
            editList.clear();
        }
        List items = getItems();
        if (items != null) {
            editList.add(items);
        }
    }

    /**
     * Created once and reused; the edit list and caret setting are bound only on creation, which
     * is why editList is cleared rather than replaced in initEditList.
     */
    private void ensureInsertOp() {
        if (insertOp == null) {
            insertOp = new InsertionOperation2(editorKit14);
            insertOp.setEditList(editList);
            insertOp.setAdjustCaret(false);
        }
    }

    private void ensureCleanupOp() {
        if (cleanupOp == null) {
            cleanupOp = new ElementDeleteOperation(editorKit14);
            cleanupOp.setEditList(editList);
            cleanupOp.setRetainSelection(false);
        }
    }
}
