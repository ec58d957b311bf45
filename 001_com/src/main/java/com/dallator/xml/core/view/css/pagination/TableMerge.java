package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.TableFormatter;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * This class implements the merge operation for tables. 
 * The body groups of the twin table are pulled back into the table and the twin is removed.
 * 
 * <p>Usage:<br>
 * 1) call the constructor with a valid <code>ViewRoot</code> instance<br>
 * 2) call <code>setTable()</code> with a valid <code>BoxView</code> instance<br>
 * 3) call <code>perform()</code><br>
 * 4) the result node is retrieved by calling <code>getResult()</code><br>
 *
 */class TableMerge extends MergeOperation {
    /**
     * Constructs an instance of <code>TableMerge/<code>.
     * 
     * @param root the <code>ViewRoot</code> object
     */
    public TableMerge(ViewRoot root) {
        super(root);
    }

    /**
     * Pulls the body groups of the next twin table back into this table, throws away its repeated
     * headers and footers, removes the twin, and merges the two body groups at the seam if they
     * are twins of each other.
     */
    public void performInternal() {
        BoxView table = (BoxView)box;
        BlockBoxView tableInRoot = (BlockBoxView)table.getNextTwin();
        // The last body group is taken before the pull, so it is still the last group that was in
        // this table.
        TableRowGroupBoxView blockRowGroup =
            getLastBodyGroup((BoxView)table);
        TableRowGroupBoxView rootRowGroup =
            getFirstBodyGroup((BlockBoxView)tableInRoot);
        // The last body group of the twin bounds the pull.
        TableRowGroupBoxView rootLastGroup =
            getLastBodyGroup((BoxView)tableInRoot);
        // The pull goes from the twin's first body group up to its last body group; the twin's
        // headers and footers stay behind.
        if (rootRowGroup != null) {
            PullOperation pullOp =
                new PullOperation(table, rootRowGroup,
                                  rootLastGroup);
            pullOp.perform();
        }
        // Whatever is still left in the twin, such as repeated header groups, is dropped.
        while (tableInRoot.hasChildren()) {
            BoxViewNode rowGroup = tableInRoot.getFirstChild();
            rowGroup.detachSingle();
        }
        assert !tableInRoot.hasChildren();
        tableInRoot.detachSingle();
        // blockRowGroup is null when this table has no body group, and then there is no seam.
        if (blockRowGroup != null && blockRowGroup.hasNextTwin() &&
            blockRowGroup.getNextTwin() == rootRowGroup) {
            rootRowGroup = blockRowGroup;
            TableRowGroupMerge groupMerge =
                new TableRowGroupMerge(getViewRoot());
            groupMerge.setRowGroup(blockRowGroup);
            groupMerge.perform();
        }
        // The result is the merged group at the seam, or else the first pulled body group, which
        // may be null.
        result = rootRowGroup;
        TableFormatter tableFormatter =
            (TableFormatter)table.getFormatter();
        ((TableFormatter)tableFormatter).getMatrix().computeCellMatrix();
    }
    /**
     * Skips trailing footer groups and returns null when only header groups are left before them.
     */
    private TableRowGroupBoxView getLastBodyGroup(BoxView tableOrBlock) {
        TableRowGroupBoxView lastGroup =
            (TableRowGroupBoxView)tableOrBlock.getLastChild();
        while (lastGroup != null && lastGroup.isTableFooterGroup()) {
            //ignore
            lastGroup =
                    (TableRowGroupBoxView)lastGroup.getPreviousSibling();
        }
        if (lastGroup != null && lastGroup.isTableHeaderGroup())
            //then no body group after the headers
            return null;
        return lastGroup;
    }
    /**
     * Skips leading header groups and returns null when a footer group comes next.
     */
    private TableRowGroupBoxView getFirstBodyGroup(BlockBoxView tableInRoot) {
        TableRowGroupBoxView firstGroup =
            (TableRowGroupBoxView)tableInRoot.getFirstChild();
        while (firstGroup != null && firstGroup.isTableHeaderGroup()) {
            //ignore
            firstGroup =
                    (TableRowGroupBoxView)firstGroup.getNextSibling();
        }
        if (firstGroup != null && firstGroup.isTableFooterGroup())
            //then no body group before the footers
            return null;
        return firstGroup;
    }
    
    /**
     * Retrieves the table to merge with its twin.
     * 
     * @return the table of type <code>BoxView</code>
     */
    public BoxView getTable() {
        return (BoxView)box;
    }
    /**
     * Defines the <code>BoxView</code> object that represents the table that has to be merged.
     * 
     * @param table the table of type <code>BoxView</code>
     */
    public void setTable(BoxView table) {
        this.box = table;
    }
    /**
     * Retrieves the merged <code>TableRowGroupBoxView</code> object.
     * 
     * @return the group of type <code>TableRowGroupBoxView<code>
     */
    public TableRowGroupBoxView getResult() {
        return (TableRowGroupBoxView)result;
    }
}
