package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * This operation merges multiple tables in sequence.
 */
public class TableMultiMerge extends EditOperation {

    // Members

    /**
     * A list containing the nodes, which should be merged.
     */
    private List nodeList;

    /**
     * The range whose contained tables must be merged.
     */
    private Range range;

    /**
     * The range list whose contained tables must be merged.
     */
    private Range[] rangeList;

    /**
     * This property is true by default, which means that all tables are merged with the first one.
     * If it is set to false, all tables are merged with the last one.
     */
    private boolean preserveFirst = true;

    /**
     * If true, both tables will be merged even if their node names differ.
     */
    private boolean mergeAlways;

    /**
     * Is set if the operation was performed.
     */
    private boolean performed;

    /**
     * The active editor kit.
     */
    private XMLEditorKit activeKit;

    /**
     * Member is used for merging two tables.
     */
    private TableMerge tableMerge;

    /**
     * A list which is reused for collecting the tables of the range(s).
     */
    private ArrayList tables;

    // Constructors

    /**
     * Creates a table merge operation without an explicit editor kit.
     *
     * @see #setEditorKit(com.dallator.edf.XMLEditorKit)
     */
    public TableMultiMerge() {
        // An editor kit has to be set with setEditorKit, otherwise performing and checking do
        // nothing.
        this(null);
    }

    /**
     * Creates a table merge operation for the given editor kit.
     *
     * @param kit The editor kit which is used for the operation.
     * @see #setEditorKit(com.dallator.edf.XMLEditorKit)
     */
    public TableMultiMerge(XMLEditorKit kit) {
        super(kit, "Table Merge");
    }

    // Properties

    /**
     * Sets the list of tables which are meant to be merged with each other. It is possible,
     * that those tables are of different node types.
     *
     * @param nodeList The list of tables that should be merged.
     */
    public void setList(List nodeList) {
        // The three sources exclude each other. Each setter clears the other two, so only the
        // source set last is used.
        this.range = null;
        this.rangeList = null;
        this.nodeList = nodeList;
    }

    /**
     * Returns the list of all nodes that are to be checked.
     *
     * @return The list of tables that should be merged.
     */
    public List getList() {
        return nodeList;
    }

    /**
     * Sets a range that contains all the tables which should be merged.
     *
     * @param range A range containing all the nodes meant to be checked.
     */
    public void setRange(Range range) {
        this.nodeList = null;
        this.rangeList = null;
        this.range = range;
    }

    /**
     * Returns a range that contains all nodes that are to be checked.
     *
     * @return The range of all tables that should be merged.
     */
    public Range getRange() {
        return range;
    }

    /**
     * Sets an array of ranges that contains all the tables which should be merged.
     *
     * @param rangeList An array of ranges containing all the nodes meant to be checked.
     */
    public void setRangeList(Range[] rangeList) {
        this.nodeList = null;
        this.range = null;
        this.rangeList = rangeList;
    }

    /**
     * Returns a range array that contains all nodes that are to be checked.
     *
     * @return The array of ranges covering all tables that should be merged.
     */
    public Range[] getRangeList() {
        return rangeList;
    }

    /**
     * Sets the merging mode. If this is set to true all tables are merged
     * with the first table, otherwise with the last table.<br></br>
     * The default setting is <code>true</code>.
     *
     * @param preserveFirst true if the merging of all tables with the first one
     *                      is to be performed.
     * @see #getList()
     * @see #isPreserveFirst()
     */
    public void setPreserveFirst(boolean preserveFirst) {
        this.preserveFirst = preserveFirst;
    }

    /**
     * Returns the current merging mode, which is <code>true</code> by default.<br></br>
     * If this is set to true all tables are merged
     * with the first table, otherwise with the last table.
     *
     * @return true if the merging of all tables with the first one
     *         is to be performed.
     * @see #getList()
     * @see #setPreserveFirst(boolean)
     */
    public boolean isPreserveFirst() {
        return preserveFirst;
    }

    /**
     * Sets the property <tt>mergeAlways</tt>. If this property is set to true, the tables
     * which are merged, do not need to have the same node name.
     *
     * @param mergeAlways If this is true, both tables will be merged even if their node names differ.
     * @see #isMergeAlways()
     */
    public void setMergeAlways(boolean mergeAlways) {
        this.mergeAlways = mergeAlways;
    }

    /**
     * Returns the property <tt>mergeAlways</tt>. If this property is set to true, the tables
     * which are merged, do not need to have the same node name.
     *
     * @return If this is true, both tables will be merged even if their node names differ.
     * @see #setMergeAlways(boolean)
     */
    public boolean isMergeAlways() {
        return mergeAlways;
    }

    //  Settings

    /**
     * Sets the given editor kit, which should be used for the operation
     * and passes it on to the nested table merge.
     *
     * @param kit The editor kit which is used for the operation.
     */
    public void setEditorKit(XMLEditorKit kit) {
        super.setEditorKit(kit);

        // Set the new editor kit to the table merge object as well.
        if (tableMerge != null) {
            tableMerge.setEditorKit(kit);
        }
    }

    //  Perform and check helper

    /**
     * Returns true, if at least two tables of this operation have
     * been merged with each other.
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
        resetPerformed();
        try {
            // Extract members from the operation.
            activeKit = getEditorKit();

            // Without a kit nothing is merged and performed stays false. Sources are tried in the
            // order list, range, range array, though after the setters at most one is non-null.
            if (activeKit != null) {
                if (nodeList != null) {
                    mergeList(nodeList);
                } else if (range != null) {
                    // The shared list is emptied before collecting, so tables from an earlier run
                    // are not merged again.
                    clearTables();
                    getTableToolkit().collectTables(range, tables);
                    mergeList(tables);
                } else if (rangeList != null) {
                    clearTables();
                    getTableToolkit().collectTables(rangeList, tables);
                    mergeList(tables);
                }
                // else there is no content to check for tables.
            }
        }
        finally {
            releaseKit();
        }
    }


    /**
     * {@inheritDoc}
     */
    public boolean canBePerformed() {
        // A check also clears the performed flag, so hasBeenPerformed reads false after calling
        // this.
        resetPerformed();
        try {
            activeKit = getEditorKit();
            if (activeKit == null) return false;

            if (nodeList != null) {
                return canMergeList(nodeList);
            } else if (range != null) {
                clearTables();
                getTableToolkit().collectTables(range, tables);
                return canMergeList(tables);
            } else if (rangeList == null) {
                return false;
            }

            clearTables();
            getTableToolkit().collectTables(rangeList, tables);
            return canMergeList(tables);
        } finally {
            releaseKit();
        }
    }

    //  Helper

    /**
     * Merges the tables in the given list with each other.
     *
     * @param list The list of tables to merge.
     */
    private void mergeList(List list) {

        // A null or empty list does nothing. A single table merges nothing either, because both
        // loops need at least two entries.
        if (list != null && !list.isEmpty()) {
            ensureTableMerge();

            // Settings are copied onto the reused TableMerge on every call, so changes made since
            // the last run take effect.
            tableMerge.setBoundaryContainerList(getBoundaryContainerList());
            tableMerge.setIgnoreReadOnly(getIgnoreReadOnly());
            tableMerge.setMergeAlways(mergeAlways);
            tableMerge.setPreserveFirst(preserveFirst);

            int size = list.size();
            // Example with tables A, B, C, D where A and B cannot merge: B becomes the
            // destination, C and D are merged into B where possible, and A is left alone.
            if (preserveFirst) {
                // Merge all tables with the first one.
                tableMerge.setFirstTable((Node) list.get(0));

                for (int i = 1; i < size; i++) {
                    tableMerge.setSecondTable((Node) list.get(i));
                    tableMerge.performEditOperation();

                    // If the tables have been merged, the first table stays
                    // the destination for the next table.
                    if (tableMerge.hasBeenPerformed()) {
                        // Once any pair has merged, performed stays true even if later pairs fail.
                        performed = true;
                    } else {
                        // There was no merge, so that in the next cycle the next table is
                        // merged with the current second table.
                        tableMerge.setFirstTable(tableMerge.getSecondTable());
                    }
                }
            } else {
                // Merge all tables with the last one.
                tableMerge.setSecondTable((Node) list.get(size - 1));

                for (int i = size - 2; i >= 0; i--) {
                    tableMerge.setFirstTable((Node) list.get(i));
                    tableMerge.performEditOperation();

                    // If the tables have been merged, the second table stays
                    // the target for the previous table.
                    if (tableMerge.hasBeenPerformed()) {
                        performed = true;
                    } else {
                        // There was no merge, so that in the next cycle the previous table is
                        // merged with the current first table.
                        tableMerge.setSecondTable(tableMerge.getFirstTable());
                    }
                }
            }
        }
    }


    /**
     * Checks if there are tables in the given list that can be merged with each other.
     *
     * @param list The list of tables to check.
     * @return <code>true</code> if at least two tables could be merged.
     */
    private boolean canMergeList(List list) {

        // Follows the same pairing as mergeList but only checks, so no table changes between
        // checks. The scan stops at the first pair that could merge.
        if (list != null && !list.isEmpty()) {
            ensureTableMerge();

            tableMerge.setBoundaryContainerList(getBoundaryContainerList());
            tableMerge.setIgnoreReadOnly(getIgnoreReadOnly());
            tableMerge.setMergeAlways(mergeAlways);
            tableMerge.setPreserveFirst(preserveFirst);

            int size = list.size();
            if (preserveFirst) {
                // Check the possible merges of all tables with the first one.
                tableMerge.setFirstTable((Node) list.get(0));

                for (int i = 1; i < size; i++) {
                    tableMerge.setSecondTable((Node) list.get(i));

                    // True means only that this one pair can merge. Later pairs are not examined.
                    if (tableMerge.canBePerformed()) {
                        return true;
                    } else {
                        // Advance the first table to not check the
                        // same table again.
                        tableMerge.setFirstTable(tableMerge.getSecondTable());
                    }
                }
            } else {
                // Check the possible merges of all tables with the last one.
                tableMerge.setSecondTable((Node) list.get(size - 1));

                for (int i = size - 2; i >= 0; i--) {
                    tableMerge.setFirstTable((Node) list.get(i));
                    if (tableMerge.canBePerformed()) {
                        return true;
                    } else {
                        // Move the second table back to not check the
                        // same table again.
                        tableMerge.setSecondTable(tableMerge.getFirstTable());
                    }
                }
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
     * Makes sure that there is a table merge.
     */
    private final void ensureTableMerge() {
        if (tableMerge == null) {
            // Uses activeKit, which is only reached after both entry points have confirmed it is
            // non-null.
            tableMerge = new TableMerge(activeKit);
        }
    }

    /**
     * Makes sure that the table storing list exists and is empty.
     */
    private final void clearTables() {
        // Created on first use and then reused. Clearing keeps the entries of the previous call
        // out of this one.
        if (tables == null) {
            tables = new ArrayList();
        } else {
            tables.clear();
        }
    }
}
