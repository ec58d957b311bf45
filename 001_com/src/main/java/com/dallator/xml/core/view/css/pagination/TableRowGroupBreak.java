package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableFormatter;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * This class implements the advanced break operation for the <code>TableRowGroupBoxView</code> class.
 * 
 * <p>Usage:<br>
 * 1) call the constructor with a valid <code>ViewRoot</code> instance<br>
 * 2) call <code>setRowGroup()</code> with a valid <code>TableRowGroupBoxView</code> instance<br>
 * 3) call <code>perform()</code><br>
 *
 */class TableRowGroupBreak extends AdvancedBreakOperation {
    private boolean splitSpanningCells = true;
    /**
     * Constructs a <code>TableRowGroupBreak</code> object within the specified <code>ViewRoot</code> instance.
     * 
     * @param root the <code>ViewRoot</code> object
     */
    public TableRowGroupBreak(ViewRoot root) {
        super(root);
    }
    /**
     * Removes the table's existing header and footer groups, then clones every header and footer
     * group that sits beside the broken group: clones of groups before it are inserted before the
     * twin, clones of groups after it are appended. Returns true if any clone was added.
     */
    private final boolean repeatHeaderAndFooterGroups(BoxViewNode group,
                                                      BoxViewNode parent,
                                                      BoxViewNode twin) {
        TableFormatter tableFormatter =
            (TableFormatter)parent.getFormatter();
        boolean isFooter = true;
        TableRowGroupBoxView firstGroup = tableFormatter.getFirstHeaderGroup();
        if (firstGroup == null) {
            firstGroup = tableFormatter.getFirstFooterGroup();
            isFooter = false;
        }
        TableRowGroupBoxView nextGroup;
        //remove the existing header groups, then the footer groups
        while (firstGroup != null) {
            nextGroup = firstGroup.getNextSameGroup();
            firstGroup.remove(true);
            // When the header series runs out, the walk continues once with the first footer
            // group.
            if (isFooter && nextGroup == null) {
                nextGroup = tableFormatter.getFirstFooterGroup();
                isFooter = false;
            }
            firstGroup = nextGroup;
        }
        BoxViewNode parentGroup = group.getParent();
        BoxViewNode childGroup = parentGroup.getFirstChild();
        boolean isFirstInTree = true;
        boolean validHeaderAndFooter = false;
        while (childGroup != null) {
            if (childGroup.isTableRowGroupBoxView()) {
                TableRowGroupBoxView rowGroup =
                    (TableRowGroupBoxView)childGroup;
                if (rowGroup.isTableHeaderGroup() ||
                    rowGroup.isTableFooterGroup()) {
                    TableRowGroupBoxView headerClone =
                        (TableRowGroupBoxView)cloneSubtree(childGroup);
                    if (isFirstInTree) {
                        parent.insertBefore(headerClone, twin);
                        validHeaderAndFooter = true;
                    } else {
                        parent.appendChild(headerClone);
                        validHeaderAndFooter = true;
                    }
                } else if (rowGroup == group) {
                    isFirstInTree = false;

                }
            }
            childGroup = childGroup.getNextSibling();
        }
        return validHeaderAndFooter;
    }
    /**
     * Deep copy of a row group. A null argument gives null.
     */
    private BoxViewNode cloneSubtree(BoxViewNode rowGroup) {
        if (rowGroup != null) {
            BoxViewNode headerClone = rowGroup.cloneBoxViewNode();
            //clone descendants
            if (rowGroup.hasChildren()) {
                BoxViewNode childClone;
                BoxViewNode child = rowGroup.getFirstChild();
                while (child != null) {
                    try {
                    childClone = cloneSubtree(child);
                    headerClone.appendChild(childClone);
                    } catch(Throwable e){
                   
                        child = child.getNextSibling();
                        throw e;
                    }
                    child = child.getNextSibling();
                }
            }
            return headerClone;
        } else
            return null;
    }

    protected void doPostProcessing(BoxViewNode node,
                                    BoxViewNode breakChild,
                                    BoxViewNode twin) {
        TableRowGroupBoxView group = (TableRowGroupBoxView)node;
        // The header and footer groups are repeated and the cell matrix rebuilt before the node ==
        // twin check, so this runs even when nothing is moved.
        if (twin != null) {
            TableFormatter tableFormatter =
                (TableFormatter)group.getTableFormatter();
            BoxViewNode parent = twin.getParent();
            boolean modified =
                repeatHeaderAndFooterGroups(node, parent, twin);
            if (modified)
                tableFormatter.getMatrix().computeCellMatrix();
        }
        if (node == twin)
            return;
        assert breakChild == null ||
        breakChild.getParent() == node;
        assert node.getParent() != null;
        // The spanning cells are handled at the break row, or at the twin's first row if there is
        // no break row, and this must run before the rows are moved.
        if (splitSpanningCells) {
            SpanningCellsBreak spanningComp =
                new SpanningCellsBreak(getViewRoot());
            if (breakChild != null && breakChild.isTableRow())
                spanningComp.setBox((TableRowBoxView)breakChild);
            else
                spanningComp.setBox((TableRowBoxView)twin.getFirstChild());
            spanningComp.perform();
        }
        moveChildren(node, breakChild, twin);
        // The rows that now end the first part take new border styles; cells no longer attached to
        // a view root are skipped.
        if (group.hasChildren()) {
            TableRowBoxView lastRow =
                (TableRowBoxView)group.getLastChild();
            for (int i = 0; i < lastRow.getColumnCount(); i++) {
                TableCellBoxView cell = lastRow.getCell(i);
                if (cell != null && cell.getViewRoot() != null)
                    cell.resolveBorderStyles();
            }
        }
    }
    /**
     * Retrieves the moved row, the first row of the second part of the break operation.
     * 
     * @return the row of type <code>TableRowBoxView</code>
     */
    public TableRowBoxView getMovedRow() {
        return (TableRowBoxView)movedChild;
    }
    /**
     * Defines the moved row, the first row of the second part of the break operation.
     * 
     * @param rowBox the row of type <code>TableRowBoxView<code>
     */
    public void setMovedRow(TableRowBoxView rowBox) {
        this.movedChild = rowBox;
    }
    /**
     * This method retrieves the <code>TableRowGroupBoxView<code> object to break.
     * 
     * @return the row group of type <code>TableRowGroupBoxView<code>
     */
    public TableRowGroupBoxView getRowGroup() {
        return (TableRowGroupBoxView)box;
    }
    /**
     * Defines the <code>TableRowGroupBoxView</code> object to break.
     * 
     * @param group the row group of type <code>TableRowGroupBoxView<code>
     */
    public void setRowGroup(TableRowGroupBoxView group) {
        this.box = group;
    }
    /**
     * Returns whether spanning cells are split or not.
     * 
     * @return true if spanning cells are split
     */
    public boolean isSplitSpanningCells() {
        return splitSpanningCells;
    }
    /**
     * Defines whether spanning cells are split or not.
     * 
     * @param splitSpanningCells true to split spanning cells
     */
    public void setSplitSpanningCells(boolean splitSpanningCells) {
        this.splitSpanningCells = splitSpanningCells;
    }
}
