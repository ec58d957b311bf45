package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.css.TableFormatter;

import org.w3c.dom.Node;

public class TableRowGroupBox extends BoxView {

    /**
     * Holds the edge that is swapped with borderEdge while the border-collapse model is active;
     * null otherwise.
     */
    private Edge borderEdge2;   // border-edge kept aside while the border-collapse model is active
    private boolean forced = false;
    private int baseHeight = 0;
    private int rowIndex;

    public TableRowGroupBox(Node node, ViewRoot viewRoot, PseudoClassCombination combination) {
        super(node, viewRoot, combination);
    }

    @Override
    public final boolean isTableRowGroupBoxView() {
        return true;
    }

    public final TableFormatter getTableFormatter() {
        return (TableFormatter) getParent().getFormatter();
    }

    public BoxView getParentTable() {
        return (BoxView) getParent();
    }

    @Override
    public short getBoxViewType() {
        return 4;
    }

    /**
     * Determines if this table row group is a body.
     * 
     * @return <code>true</code> if this table row group is a body.
     */

    public final boolean isBodyGroup() {
        return !isTableHeaderGroup() && !isTableFooterGroup();
    }

    /**
     * Any pending table relayout forces this group to lay out again too.
     */
    @Override
    public final boolean needsLayout(int depth) {
        return getTableFormatter().needsRelayout() || super.needsLayout(depth);
    }

    /**
     * Returns the first row in this group.
     * 
     * @return first row in this group, or <code>null</code> if the group
     *         is empty.
     */

    public final TableRowBoxView getFirstRow() {
        return (TableRowBoxView) getFirstChild();
    }

    /**
     * Returns the last row.
     * 
     * @return last row in this group, or <code>null</code> if the group
     *         is empty.
     */

    public final TableRowBoxView getLastRow() {
        return (TableRowBoxView) getLastChild();
    }

    /**
     * Determines the next body row group, starting with this row group.
     * 
     * @return first body row group, starting from this row group.
     */

    public final TableRowGroupBox findNextBodyGroup() {
        TableRowGroupBox group = this;
        // Walks forward until a body group is found, starting with this group itself; returns null
        // if none follows.
        while ((group != null) && !group.isBodyGroup()) {
            group = (TableRowGroupBox) group.getNextSibling();
        }
        return group;
    }

    /**
     * Determines the previous body row group, starting with this row group.
     * 
     * @return first body row group, starting from this row group.
     */

    public final TableRowGroupBox findPreviousBodyGroup() {
        TableRowGroupBox group = this;
        // Walks backward until a body group is found, starting with this group itself.
        while ((group != null) && !group.isBodyGroup()) {
            group = (TableRowGroupBox) group.getPreviousSibling();
        }
        return group;
    }

    /**
     * Determines if this row group is a body group.
     * 
     * @return <code>true</code> if this row group is neither header
     *         or footer.
     */

    public final boolean isNotHeaderOrFooter() {
        return !isTableHeaderGroup() && !isTableFooterGroup();
    }

    /**
     * Determines if two row-groups are similar. Body row groups are similar,
     * as well as header or footer.
     * 
     * @return <code>true</code> if both row groups are from the same
     *         kind, no matter how many members each kind has.
     */

    public final boolean isSameKind(TableRowGroupBox otherGroup) {
        final boolean isHeader = isTableHeaderGroup();
        final boolean isOtherHeader = otherGroup.isTableHeaderGroup();
        final boolean isFooter = isTableFooterGroup();
        final boolean isOtherFooter = otherGroup.isTableFooterGroup();
        // Two body groups are the same kind; a header matches only a header and a footer only a
        // footer.
        return (isHeader && isOtherHeader) || (isFooter && isOtherFooter) || (!isHeader && !isFooter && !isOtherHeader && !isOtherFooter);
    }

    /**
     * Finds the next row group of this group depending on its display value. This table row group must be representated
     * in the component hierarchy. Finds next header or footer group for header or footer groups respectively. Finds next
     * body group for body groups.
     * 
     * @return the next row group, or <code>null</code> if no such exists.
     * @see #getDisplayValue
     */

    public final TableRowGroupBox findNextGroup() {
        // The cast at the body branch assumes every sibling in the table is a row group.
        if (nextSibling == null) {
            return null;
        }
        // Search for another header, another footer or another body, depending
        // on this ROW GROUP.
        final short displayValue = getDisplayValue();
        // 216 and 217 are tested as the header and footer display values; any other value is
        // handled as a body group.
        if ((displayValue == 216) || (displayValue == 217)) {
            return (TableRowGroupBox) ((BoxView) nextSibling).findNextBoxType(displayValue);
        } else {
            return ((TableRowGroupBox) nextSibling).findNextBodyGroup();
        }
    }

    /**
     * Finds the previous row group of this group depending of its display value. This table row group must be representated
     * in the component hierarchy. Finds previous header or footer group for header or footer groups respectively. Finds
     * previous body group for body groups.
     * 
     * @return the previous row group, or <code>null</code> if no such exists.
     * @see #getDisplayValue
     */

    public final TableRowGroupBox findPreviousGroup() {
        if (getPreviousSibling() == null) {
            return null;
        }
        // Search for another header, another footer or another body, depending
        // on this ROW GROUP.
        final short displayValue = getDisplayValue();
        if ((displayValue == 217) || (displayValue == 216)) {
            return (TableRowGroupBox) ((BoxView) getPreviousSibling()).findPreviousBoxType(displayValue);
        } else {
            return ((TableRowGroupBox) getPreviousSibling()).findPreviousBodyGroup();
        }
    }

    /**
     * Finds the next row group depending on this row group's kind.
     * 
     * <p>If no row group was found in this table, the next table is searched if
     * <code>searchTable</code> is <code>true</code>.
     * 
     * @param searchTable <code>true</code> if the next table should be checked if no
     * row group was found in this table.
     * @return the next row group, or <code>null</code> if no such exist.
     */

    public final TableRowGroupBox findNextRowGroup(boolean searchTable) {
        TableRowGroupBox group = findNextGroup();
        if (group != null) {
            return group;
        }
        // When no group of the same kind follows, a header continues with the first body group,
        // and body or header continue with the first footer; a footer never falls back within the
        // table.
        if (isTableHeaderGroup()) {
            TableFormatter formatter = getTableFormatter();
            group = formatter.getBoxView().getTableData().getFirstBodyGroup();
        }
        if ((group == null) && !isTableFooterGroup()) {
            TableFormatter formatter = getTableFormatter();
            group = formatter.getBoxView().getTableData().getFirstFooterGroup();
        }
        // Find in next table if possible
        if ((group == null) && searchTable) {
            TableFormatter formatter = getTableFormatter();
            formatter = formatter.getNextFormatter();
            if (formatter != null) {
                group = formatter.getBoxView().getTableData().getFirstHeaderGroup();
            }
        }
        return group;
    }

    /**
     * Finds the previous row group depending on this row group's kind.
     * 
     * <p>If no row group was found in this table, the previous table is searched if
     * <code>searchTable</code> is <code>true</code>.
     * 
     * @param searchTable <code>true</code> if the previous table should be checked if no
     * row group was found in this table.
     * @return the previous row group, or <code>null</code> if no such exist.
     */

    public final TableRowGroupBox findPreviousRowGroup(boolean searchTable) {
        TableRowGroupBox group = findPreviousGroup();
        if (group != null) {
            return group;
        }
        // Mirror of findNextRowGroup: footer falls back to the last body, body or footer falls
        // back to the last header, then the previous table's last footer.
        if (isTableFooterGroup()) {
            TableFormatter formatter = getTableFormatter();
            group = formatter.getBoxView().getTableData().getLastBodyGroup();
        }
        if ((group == null) && !isTableHeaderGroup()) {
            TableFormatter formatter = getTableFormatter();
            group = formatter.getBoxView().getTableData().getLastHeaderGroup();
        }
        // Find in previous table if possible
        if ((group == null) && searchTable) {
            TableFormatter formatter = getTableFormatter();
            formatter = formatter.getPreviousFormatter();
            if (formatter != null) {
                group = formatter.getBoxView().getTableData().getLastFooterGroup();
            }
        }
        return group;
    }

    /**
     * Returns the border edge that was swapped out when the collapsed-border model is active.
     * 
     * @return the swapped border edge, or <code>null</code> if borders are not collapsed.
     */

    public Edge getEdge() {
        return borderEdge2;

    }

    /**
     * Determines if height of this group is forced.
     * 
     * @return <code>true</code> if the height of this table group is forced.
     */

    public boolean isForced() {
        return forced;
    }

    /**
     * Sets if height of this group is forced.
     * 
     * @param forced <code>true</code> if the height of this group should be forced.
     */

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    /**
     * Returns the original height.
     * 
     * @return the original height.
     */
    public int getBaseHeight() {
        return baseHeight;
    }

    public void setBaseHeight(int height) {
        this.baseHeight = height;
    }

    /**
     * Sets the row index of the first row in this group.
     * 
     * @param rowIndex the row index where this group should start.
     */

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * Returns the index of the first row in this group.
     * 
     * @return index of the first row.
     */

    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * Runs after the style is applied; margins and padding of a row group are zeroed here whatever
     * the style says.
     */
    @Override
    void updateBoxStyle() {
        super.updateBoxStyle();
        marginEdge.reset();
        // In collapse mode the styled border edge is moved aside into borderEdge2 and a spare edge
        // takes its place, so collapseBorders works on a fresh edge while the styled values stay
        // reachable through getEdge.
        if (getParentTable().getTableData().isBorderCollapse()) {
            if (borderEdge2 == null) {
                borderEdge2 = new Edge((short) 0);
            }
            Edge tmpEdge = borderEdge2;
            borderEdge2 = borderEdge;
            borderEdge = tmpEdge;
            TableFormatter.collapseBorders(this);
        } else {
            borderEdge2 = null;
        }
        // Clears the edge now in borderEdge, which in collapse mode is the swapped-in spare edge,
        // not the one kept aside.
        borderEdge.clearValues();
        paddingEdge.reset();
    }

    /**
     * A group split across pages has twins; a change to this part must also invalidate the next
     * twin so both parts stay consistent.
     */
    @Override
    void changed(short changeFlags) {
        super.changed(changeFlags);
        if (hasNextTwin()) {
            getNextTwin().invalidate(changeFlags);
        }
    }

    @Override
    Box createTwin() {
        return new TableRowGroupBox(node, viewRoot, pseudoElement);
    }

} // end of class TableRowGroupBox
