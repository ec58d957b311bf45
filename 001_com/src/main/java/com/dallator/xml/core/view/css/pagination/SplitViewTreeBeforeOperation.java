package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.FloatedBoxView;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableFormatter;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * This class implements the split-before operation of a view tree.
 * It works as follows.
 * If the specified box is a table-cell, then the 
 * <code>SplitViewTreeBeforeOperation</code> is applied on the table-row.
 * If the specified box is a table-row, the view tree is split before that row,
 * or before the enclosing table when the row is the first row of a group that
 * directly follows a header group.
 * Floated box views are moved to the new view tree unless their float state is 2.
 * Any other box is moved to the new view tree together with its following siblings.
 * 
 * <p>Usage:<br>
 * 1) call the constructor with a valid <code>ViewRoot</code> instance<br>
 * 2) call <code>setBox</code> with a valid <code>BoxViewNode</code> instance<br>
 * 3) call <code>setContainerType</code> with a valid container type<br>
 * 4) call <code>perform()</code><br>
 * 
 */public class SplitViewTreeBeforeOperation extends BreakOperation {
    private short containerType4;
    /**
     * Constructs a <code>SplitViewTreeBeforeOperation</code> object within the specified view root.
     * 
     * @param root the <code>ViewRoot</code>object
     */
    public SplitViewTreeBeforeOperation(ViewRoot root) {
        super(root);

    }

    /**
     * Dispatches on the kind of box: a cell is lifted to its row, a row may be lifted to its
     * table, floats have their own rule, and everything else is split directly before the box.
     */
    public void performInternal() {
        if (box.isTableCell()) {
            // A cell is never split on its own; a fresh operation is run on its row, so the row
            // rules below also apply to cells.
            splitTableCell((TableCellBoxView)box, containerType4);
        } else if (box.isTableRow()) {
            splitTableRow((TableRowBoxView)box, containerType4);
        } else if (box.isFloatedBoxView()) {
            splitFloatedBox((FloatedBoxView) box, containerType4);
        } else {
            // The split happens in the parent: the box and all its following siblings become the
            // start of the new view tree.
            SplitViewTreeBeforeInternal preInternal =
                new SplitViewTreeBeforeInternal(getViewRoot());
            preInternal.setBox(box.getParent());
            preInternal.setFirstChildBoxInNewViewtree(box);
            preInternal.setContainerType(containerType4);
            preInternal.perform();
        }

    }
    private void splitTableCell(TableCellBoxView cell, short containerType) {
        SplitViewTreeBeforeOperation rowSplit =
            new SplitViewTreeBeforeOperation(getViewRoot());
        rowSplit.setBox(cell.getParent());
        rowSplit.setContainerType(containerType);
        rowSplit.perform();
    }
    private void splitTableRow(TableRowBoxView row, short containerType) {
        TableFormatter tableFormatter = row.getTableFormatter();
        BoxViewNode splitNode = row;
        // When the row opens the first body group after a header group, the split goes before the
        // group's parent instead, so no header ends up alone in front of the break.
        if (needsHeaderRepeat(row)) {
            BoxViewNode rowGroup = getParentRowGroup(row);
            // Either step may find no parent; in that case the row itself stays the split node.
            if (rowGroup != null)
                rowGroup = rowGroup.getParent();
            if (rowGroup != null)
                splitNode = rowGroup;
        }
        // The returned sibling is ignored, so this call does not change the split.
        splitNode.getPreviousSibling();
        SplitViewTreeBeforeInternal preInternal =
            new SplitViewTreeBeforeInternal(getViewRoot());
        preInternal.setBox(splitNode.getParent());
        preInternal.setFirstChildBoxInNewViewtree(splitNode);
        preInternal.setContainerType(containerType);
        preInternal.perform();
        // The layout state set on the moved node depends on the border model: 2 for collapsing
        // borders, 1 otherwise.
        if (tableFormatter.isCollapsingBordersModel())
            splitNode.setLayoutState((short) 2);
        else
            splitNode.setLayoutState((short) 1);
    }
    /**
     * True only for the first row of a row group that directly follows a header group; header
     * groups themselves never qualify.
     */
    private boolean needsHeaderRepeat(TableRowBoxView row) {
        if (!row.isFirstChild())
            return false;
        TableRowGroupBoxView parentRowGroup = getParentRowGroup(row);
        if (parentRowGroup == null)
            return false;
        TableRowGroupBoxView previousRowGroup =
            (TableRowGroupBoxView)parentRowGroup.getPreviousGroup(false);
        if (parentRowGroup.isTableHeaderGroup()) {
            // A header group is expected to have no group before it.
            assert previousRowGroup == null;
            return false;
        }
        if (previousRowGroup == null)
            return false;
        return previousRowGroup.isTableHeaderGroup();
    }
    /**
     * Returns null when the row's parent is not a row group.
     */
    private static TableRowGroupBoxView getParentRowGroup(TableRowBoxView row) {
        BoxViewNode parent = row.getParent();
        if (parent.isTableRowGroupBoxView())
            return (TableRowGroupBoxView)parent;
        return null;
    }
    private void splitFloatedBox(FloatedBoxView floatedBox, short containerType) {
        // Floats whose float state is 2 stay where they are and nothing is split.
        if (floatedBox.getFloatState() != 2) {
            SplitViewTreeBeforeInternal preInternal =
                new SplitViewTreeBeforeInternal(getViewRoot());
            preInternal.setBox(floatedBox.getParent());
            preInternal.setFirstChildBoxInNewViewtree(floatedBox);
            preInternal.setContainerType(containerType);
            preInternal.perform();
            // The moved float is detached from its line box, which stays in the old tree.
            floatedBox.setLineBox(null);
        }
    }

    public void setBox(BoxViewNode box) {
        this.box = box;

    }

    public BoxViewNode getBox() {
        return box;
    }

    public void setContainerType(short containerType) {
        this.containerType4 = containerType;
    }

    public short getContainerType() {
        return containerType4;
    }
}
