package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryPoint;

import java.util.List;

/**
 * This operation splits tables at multiple positions in sequence.
 */
public class TableMultiSplit extends EditOperation {

    // Members

    /**
     * A list containing the positions, where the nodes must be split.
     */
    private List splitPositions;

    /**
     * If this is true, a new empty paragraph is inserted at each split boundary.
     */
    private boolean insertParagraph = true;

    /**
     * Is set if the operation was performed.
     */
    private boolean performed;

    /**
     * The active editor kit.
     */
    private XMLEditorKit activeKit;

    /**
     * Member is used for splitting a table.
     */
    private TableSplit tableSplit;

    /**
     * This block insertion is used to insert a new paragraph at each split boundary.
     */
    private BlockInsertion blockInsertion;

    // Constructors

    /**
     * Creates a multi split operation without an explicit editor kit.
     *
     * @see #setEditorKit(com.dallator.edf.XMLEditorKit)
     */
    public TableMultiSplit() {
        // An editor kit has to be set with setEditorKit before this operation is checked or
        // performed.
        this(null);
    }

    /**
     * Creates a multi split operation for the given editor kit.
     *
     * @param kit The editor kit which is used for the operation.
     * @see #setEditorKit(com.dallator.edf.XMLEditorKit)
     */
    public TableMultiSplit(XMLEditorKit kit) {
        super(kit, "Table Multi Split");
    }

    // Properties

    /**
     * Sets the positions, where content should be split.
     *
     * @param splitPositions A list of boundary points, where content should be split.
     */
    public void setSplitPositions(List splitPositions) {
        // Positions are used in list order, one split attempt per entry.
        this.splitPositions = splitPositions;
    }

    /**
     * Returns the positions, in which the content is split.
     *
     * @return The list of split positions.
     */
    public List getSplitPositions() {
        return splitPositions;
    }

    /**
     * If this property is true, an empty paragraph is inserted automatically at each split boundary.
     *
     * @param insertParagraph If true, an empty paragraph is inserted automatically at each split boundary.
     */
    public void setInsertParagraph(boolean insertParagraph) {
        this.insertParagraph = insertParagraph;
    }

    /**
     * Returns the flag that indicates if an empty paragraph is inserted automatically at each split boundary.
     *
     * @return True, if a paragraph is inserted automatically, and false if
     *         not.
     */
    public boolean getInsertParagraph() {
        return insertParagraph;
    }

    //  Settings

    /**
     * Sets the given editor kit, which should be used for the operation
     * and passes it on to the nested operations.
     *
     * @param kit The editor kit which is used for the operation.
     */
    public void setEditorKit(XMLEditorKit kit) {
        super.setEditorKit(kit);

        // Set the new editor kit to the nested operations.
        if (tableSplit != null) {
            tableSplit.setEditorKit(kit);
        }

        if (blockInsertion != null) {
            blockInsertion.setEditorKit(kit);
        }
    }

    //  Perform and check helper

    /**
     * Returns true, if at least one split of this operation has been performed.
     *
     * @return True, if this operation has already been performed.
     */
    public boolean hasBeenPerformed() {
        return performed;
    }


    /**
     * {@inheritDoc}
     */
    public void performEditOperation() {
        // Reset first, so a null or empty list, or a run where no split succeeds, reports false.
        resetPerformed();
        try {
            // Extract members from the operation.
            activeKit = getEditorKit();

            // Perform split at the positions.
            splitAtPositions(splitPositions);
        }
        finally {
            releaseKit();
        }
    }


    /**
     * {@inheritDoc}
     */
    public boolean canBePerformed() {
        try {
            activeKit = getEditorKit();

            return canSplitAtPositions(splitPositions);
        } finally {
            releaseKit();
        }
    }

    //  Helper

    /**
     * Splits the tables at the given positions.
     *
     * @param list The list of split positions.
     */
    private void splitAtPositions(List list) {

        // A null or empty list does nothing.
        if (list != null && !list.isEmpty()) {
            ensureTableSplit();

            tableSplit.setBoundaryContainerList(getBoundaryContainerList());
            tableSplit.setIgnoreReadOnly(getIgnoreReadOnly());

            int size = list.size();
            // Each entry is split in turn against the document as the earlier splits left it.
            for (int i = 0; i < size; i++) {
                BoundaryPoint splitPosition = (BoundaryPoint) list.get(i);
                tableSplit.setPosition(splitPosition);
                tableSplit.performEditOperation();

                // If the split has been performed, optionally insert a paragraph.
                if (tableSplit.hasBeenPerformed()) {
                    if (insertParagraph) {
                        // If the paragraphs should be inserted automatically, a block insertion is performed.
                        // The position is fetched from the tableSplit operation.
                        ensureBlockInsertion();
                        // The paragraph goes to the boundary reported by the split that just ran,
                        // so it must be inserted before the next position is split.
                        blockInsertion.setPosition(tableSplit.getSplitBoundary());
                        blockInsertion.setNodeToEmptyDefaultParagraph();
                        blockInsertion.setMerge(false);

                        // Set again on every insertion, because the block insertion object is
                        // reused.
                        blockInsertion.setBoundaryContainerList(getBoundaryContainerList());
                        blockInsertion.setIgnoreReadOnly(getIgnoreReadOnly());

                        blockInsertion.performEditOperation();
                    }

                    // performed reflects the split alone and is set whether or not a paragraph was
                    // inserted.
                    performed = true;
                }
            }
        }
    }


    /**
     * Checks if a split is possible at any of the given positions.
     *
     * @param list The list of table split points to check.
     * @return <code>true</code> if splitting at a position is possible.
     */
    private boolean canSplitAtPositions(List list) {

        // Nothing is split here. The check stops at the first position where a split could be
        // performed.
        if (list != null && !list.isEmpty()) {
            ensureTableSplit();

            // Only the read-only setting is passed for the check. Boundary containers are set only
            // when performing.
            tableSplit.setIgnoreReadOnly(getIgnoreReadOnly());

            // If at least one split is possible, split is possible.
            int size = list.size();
            for (int i = 0; i < size; i++) {
                BoundaryPoint splitPosition = (BoundaryPoint) list.get(i);
                tableSplit.setPosition(splitPosition);

                if(tableSplit.canBePerformed())
                    return true;
            }
        }

        return false;
    }

    //  Accessor

    /**
     * {@inheritDoc}
     */
    protected CaretUpdate createDefaultCaretUpdate() {
        return new CaretContextInfo();
    }

    /**
     * Resets the performed flag.
     */
    private final void resetPerformed() {
        performed = false;
    }


    /**
     * Releases all resources.
     */
    private final void releaseKit() {
        activeKit = null;
    }

    /**
     * Makes sure that there is a table split.
     */
    private final void ensureTableSplit() {
        if (tableSplit == null) {
            // Created with activeKit on first use. setEditorKit forwards later kit changes.
            tableSplit = new TableSplit(activeKit);
        }
    }

    /**
     * Makes sure that there is a block insertion.
     */
    private final void ensureBlockInsertion() {
        if (blockInsertion == null) {
            blockInsertion = new BlockInsertion(activeKit);
        }
    }
}
