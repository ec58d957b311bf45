/*
 * A table row group box that keeps its BoxSection kind and answers questions about where it sits
 * among the table's groups. Attaching or detaching the group clears the parent table's row
 * indices, so they are rebuilt from scratch. The navigation methods first walk sibling boxes, then
 * fall back to the table's sections, and finally to the edge section of the neighbouring twin
 * table. The group also stores an extra height and a visible-row count, which
 * updateVisibleRowCount refreshes.
 */
package com.dallator.xml.core.view.css.table2;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.css.BoxFlag;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.EnumSet;
import java.util.Objects;

import org.w3c.dom.Node;

public class RowGroupBox extends BlockBox {
    /**
     * The kind is set once and is never null, because the constructor rejects null. Every kind
     * test and sibling search compares against it by identity.
     */
    private final BoxSection groupType;
    /**
     * The height of this row group.
     */
    private float height;
    private int visibleRowCount;

    public RowGroupBox(Node node, ViewRoot viewRoot, PseudoClassCombination pseudoClassFlags, BoxSection groupType) {
        super(node, viewRoot, pseudoClassFlags);
        this.groupType = Objects.requireNonNull(groupType);
    }

    @Override
    public final BoxType getBoxViewType() {
        return BoxType.TABLE_ROW_GROUP;
    }

    @Override
    public final boolean needsLayout(float refWidth) {
        return true;
    }

    @Override
    protected void onAttached() {
        relayoutTable(getParent());
    }

    @Override
    protected void onDetached(BlockBox sibling) {
        relayoutTable(sibling);
    }

    /**
     * Only a TableBox parent has row indices to clear, and any other box is ignored. The argument
     * must not be null, since isTable is called on it.
     */
    private void relayoutTable(BlockBox parentBox) {
        if (parentBox.isTable()) {
            TableBox table = (TableBox) parentBox;
            table.clearRowIndices();
        }
    }

    public BoxSection getGroupType() {
        return groupType;
    }

    public boolean isHeaderGroup() {
        return groupType.isHeader();
    }

    public boolean isBodyGroup() {
        return groupType.isBody();
    }

    public boolean isFooterGroup() {
        return groupType.isFooter();
    }

    public boolean isHeaderOrFooterGroup() {
        return isHeaderGroup() || isFooterGroup();
    }

    public boolean isGroupType(BoxSection groupType) {
        return this.groupType == groupType;
    }

    public boolean isGroupTypeIn(EnumSet<BoxSection> groupTypes) {
        return groupTypes.contains(groupType);
    }

    void setExtraHeight(float height) {
        this.height = height;
    }

    float getExtraHeight() {
        return height;
    }

    void setHeightAsDefined(boolean asDefined) {
        setFlagValue(BoxFlag.IS_HEIGHT_AS_DEFINED, asDefined);
    }

    boolean isHeightAsDefined() {
        return hasFlag(BoxFlag.IS_HEIGHT_AS_DEFINED);
    }

    private void setVisibleRowCount(int visibleRowCount) {
        this.visibleRowCount = visibleRowCount;
    }

    int getVisibleRowCount() {
        return visibleRowCount;
    }

    void updateVisibleRowCount() {
        // Walks from getFirstRow along getNextSiblingRow and counts only rows whose isVisible is
        // true, so an empty group gives 0. getVisibleRowCount returns the stored count, so this
        // must run again after row visibility changes.
        int visibleRowCount = 0;
        for (TableRowBox2 row = getFirstRow(); row != null; row = row.getNextSiblingRow()) {
            if (row.isVisible())
                visibleRowCount++;
        }
        setVisibleRowCount(visibleRowCount);
    }

    public boolean hasSameGroupType(RowGroupBox group) {
        return group != null && group.getGroupType() == getGroupType();
    }

    public boolean isFirstGroup() {
        return getTable().findEdgeSection(true, false) == this;
    }

    public boolean isFirstBodyGroup() {
        return isBodyGroup() && getTable().getFirstBody() == this;
    }

    public boolean isLastBodyGroup() {
        return isBodyGroup() && getTable().getLastBody() == this;
    }

    /**
     * True only when no sibling group of the same kind exists on either side. Twin tables are not
     * consulted.
     */
    public boolean isOnlyBodyGroup() {
        return isBodyGroup() && findSiblingGroup(true) == null && findSiblingGroup(false) == null;
    }

    public boolean isTopBodyGroup() {
        if (!isBodyGroup()) {
            return false;
        } else {
            // The search looks backwards and includes the previous twin table. The group counts as
            // top when nothing precedes it or when the preceding group is not a body.
            RowGroupBox group = findAdjacentGroup(false, true);
            return group == null || !group.isBodyGroup();
        }
    }

    public boolean isBottomBodyGroup() {
        if (!isBodyGroup()) {
            return false;
        } else {
            RowGroupBox group = findAdjacentGroup(true, true);
            return group == null || !group.isBodyGroup();
        }
    }

    /**
     * Returns the caption box of the parent table.
     *
     * @return The table caption box.
     */
    public BlockBox getTableBox() {
        return getTable().getCaptionBox();
    }

    public TableBox getTable() {
        // The parent is cast to TableBox, so every method that goes through getTable needs the
        // group to be attached directly under a table.
        return (TableBox) getParent();
    }

    /**
     * The search order is as follows: first the nearest sibling of the same kind on that side.
     * Next, unless this group is of kind BoxSection.forEdge(!after), a BODY section on that side
     * when this group is of kind forEdge(after), then the section of kind BODY.next(after). Last,
     * when withTwins is set, the edge section of the twin table on that side. The method returns
     * null when every step finds nothing.
     */
    public RowGroupBox findAdjacentGroup(boolean after, boolean withTwins) {
        RowGroupBox group = findSiblingGroup(after);
        if (group != null)
            return group;
        if (!isGroupType(BoxSection.forEdge(!after))) {
            if (isGroupType(BoxSection.forEdge(after))) {
                group = getTable().getSection(after, BoxSection.BODY);
                if (group != null)
                    return group;
            }
            group = getTable().getSection(after, BoxSection.BODY.next(after));
            if (group != null)
                return group;
        }
        if (withTwins) {
            // The twin is cast to TableBox and is asked for its section facing this table.
            TableBox adjacent = (TableBox) getTable().getTwin(after);
            if (adjacent != null)
                return adjacent.findEdgeSection(after, true);
        }
        return null;
    }

    public RowGroupBox findSiblingGroup(boolean after) {
        return findSiblingGroupOfType(after, getGroupType().singletonSet());
    }

    public RowGroupBox findSiblingGroupOfType(boolean after, EnumSet<BoxSection> sectionTypes) {
        // Each sibling is cast to RowGroupBox, so the sibling chain must hold only row groups.
        // Siblings of other kinds are skipped, and null is returned at the end of the chain.
        RowGroupBox sibling = (RowGroupBox) getSibling(after);
        while (sibling != null) {
            if (sibling.isGroupTypeIn(sectionTypes)) {
                return sibling;
            }
            sibling = (RowGroupBox) sibling.getSibling(after);
        }
        return null;
    }

    public RowGroupBox getSiblingGroup(boolean after) {
        return (RowGroupBox) getSibling(after);
    }

    public RowGroupBox getNextGroup() {
        return (RowGroupBox) getNextSibling();
    }

    public RowGroupBox getPreviousGroup() {
        return (RowGroupBox) getPreviousSibling();
    }

    public TableRowBox2 getEdgeRow(boolean start) {
        return (TableRowBox2) getChild(start);
    }

    public TableRowBox2 getFirstRow() {
        return (TableRowBox2) getFirstChild();
    }

    public TableRowBox2 getLastRow() {
        return (TableRowBox2) getLastChild();
    }

    public void detachFromLayout() {
        getTable().getSharedTableData().getWidthSolver().layoutRow(this);
    }
}
