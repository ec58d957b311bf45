package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Transparency;

import org.w3c.dom.Node;

/**
 * A table row group box; header, footer and body groups are told apart by display value.
 */
public class TableRowGroupBoxView extends BoxView {
    Edge collapsedEdge;
    private int distributableHeight;
    private boolean heightAsDefined = false;
    private int rowCountHeightDistribution = 0;

    public TableRowGroupBoxView(final Node node, final ViewRoot viewRoot, final PseudoClassCombination pseudoClassCombination) {
        super(node, viewRoot, pseudoClassCombination);
    }

    public final boolean isTableRowGroupBoxView() {
        return true;
    }

    public final TableFormatter getTableFormatter() {
        // Assumes the direct parent holds the TableFormatter.
        return (TableFormatter) getParent().getFormatter();
    }

    public short getBoxViewType() {
        return 4;
    }

    public final boolean isNormalRowGroup() {
        return !isTableHeaderGroup() && !isTableFooterGroup();
    }

    final boolean usesFixedLayout(final int width) {
        return getTableFormatter().isSplittable() || super.usesFixedLayout(width);
    }

    public final TableRowBoxView getFirstRow() {
        return (TableRowBoxView) getFirstChild();
    }

    final TableRowBoxView getLastRow() {
        return (TableRowBoxView) getLastChild();
    }

    final TableRowGroupBoxView findNextNormalGroup() {
        TableRowGroupBoxView group = this;
        while (group != null) {
            if (group.isNormalRowGroup()) {
                break;
            }

            group = (TableRowGroupBoxView) group.getNextSibling();
        }

        return group;
    }

    public final TableRowGroupBoxView findPreviousNormalGroup() {
        TableRowGroupBoxView group = this;
        while (group != null) {
            if (group.isNormalRowGroup()) {
                break;
            }

            group = (TableRowGroupBoxView) group.getPreviousSibling();
        }

        return group;
    }

    public final boolean isTableBodyGroup() {
        return !isTableHeaderGroup() && !isTableFooterGroup();
    }

    /**
     * Checks whether both groups are header groups, both are footer groups or both are body groups.
     *
     * @param group The group to compare.
     * @return Whether both are considered to be in the same table group.
     */
    public final boolean isSameGroup(final TableRowGroupBoxView group) {
        final boolean ah = isTableHeaderGroup();
        final boolean bh = group.isTableHeaderGroup();
        final boolean af = isTableFooterGroup();
        final boolean bf = group.isTableFooterGroup();

        // Body groups are those that are neither headers nor footers, so any two body groups
        // match.
        return (ah && bh) || (af && bf) || (!ah && !af && !bh && !bf);
    }

    /**
     * (may be header, body, or footer)
     *
     * @see #getNextGroup(boolean)
     */
    public final TableRowGroupBoxView getNextSameGroup() {
        if (nextSibling == null) {
            return null;
        }

        final short displayValue = getDisplayValue();
        // For the two display values handled here, the next twin has the same display value; other
        // groups continue with the next normal sibling group.
        if ((displayValue == 210) || (displayValue == 211)) {
            // The search starts from the next sibling, so this group is not found again.
            final TableRowGroupBoxView twin = (TableRowGroupBoxView) ((BoxView) nextSibling).findNextSiblingWithDisplay(displayValue);
            return twin;
        } else {
            return ((TableRowGroupBoxView) nextSibling).findNextNormalGroup();
        }
    }

    public final TableRowGroupBoxView getPreviousSameGroup() {
        if (getPreviousSibling() == null) {
            return null;
        }

        final short displayValue = getDisplayValue();
        if ((displayValue == 211) || (displayValue == 210)) {
            final TableRowGroupBoxView twin = (TableRowGroupBoxView) ((BoxView) getPreviousSibling()).findPreviousSiblingWithDisplay(displayValue);
            return twin;
        } else {
            return ((TableRowGroupBoxView) getPreviousSibling()).findPreviousNormalGroup();
        }
    }

    /**
     * Returns the next group of the same kind; otherwise, for a header the first normal group, then, if this is no
     * footer, the first footer group, and finally the first row group of the next table.
     */
    public final TableRowGroupBoxView getNextGroup(final boolean considerNextTable) {
        TableRowGroupBoxView nextGroup = getNextSameGroup();
        if (nextGroup != null) {
            return nextGroup;
        }

        // The order header, body, footer, next table mirrors the visual order of groups.
        if (isTableHeaderGroup()) { // headers are followed by body groups
            nextGroup = getTableFormatter().getFirstNormalGroup();
        }

        // Footers never move on to further footers here, only to the next table.
        if ((nextGroup == null) && !isTableFooterGroup()) { // then by footer groups
            nextGroup = getTableFormatter().getFirstFooterGroup();
        }

        if ((nextGroup == null) && considerNextTable) {
            TableFormatter nextTable = getTableFormatter().getNextTwinFormatter();
            if (nextTable != null) {
                nextGroup = nextTable.getFirstRowGroup();
            }
        }

        return nextGroup;
    }

    /**
     * Returns the previous group of the same kind; otherwise, for a footer the last normal group, then, if this is no
     * header, the last header group, and finally the last group of the previous table.
     */
    public final TableRowGroupBoxView getPreviousGroup(final boolean considerPreviousTable) {
        TableRowGroupBoxView previousGroup = getPreviousSameGroup();
        if (previousGroup != null) {
            return previousGroup;
        }

        // Mirrors getNextGroup in reverse: footer, body, header, previous table.
        if (isTableFooterGroup()) { // footers are preceded by body groups
            previousGroup = getTableFormatter().getLastNormalGroup();
        }

        if ((previousGroup == null) && !isTableHeaderGroup()) { // then by header groups
            previousGroup = getTableFormatter().getLastHeaderGroup();
        }

        if ((previousGroup == null) && considerPreviousTable) {
            TableFormatter previousTable = getTableFormatter().getPreviousTwinFormatter();
            if (previousTable != null) {
                previousGroup = previousTable.getLastGroup();
            }
        }

        return previousGroup;
    }

    /**
     * Returns whether the height of the group corresponds to its defined height or all of its rows have their defined height.
     *
     * @return whether the height has been defined.
     */
    public boolean isHeightAsDefined() {
        return this.heightAsDefined;
    }
    
    /**
     * Returns the number of rows that take up space of the distributable height.
     *
     * @return number of rows.
     */
    public int getRowCountHeightDistribution() {
    	return this.rowCountHeightDistribution;
    }

    /**
     * Sets the portion of the distributable height for this group.
     *
     * @param distributableHeight The height to distribute.
     */
    public void setDistributableHeight(final int distributableHeight) {
        this.distributableHeight = distributableHeight;
    }

    /**
     * Returns the portion of distributable table height that has been used for this group.
     *
     * @return height.
     */
    public int getDistributableHeight() {
        return this.distributableHeight;
    }

    void updateBoxStyle() {
        super.updateBoxStyle();

        // remove indent
        this.indent.setZero();

        if (getTableFormatter().isCollapsingBordersModel()) {
            if (this.collapsedEdge == null) {
                this.collapsedEdge = new Edge((short) 0);
            }
            Edge swap = this.collapsedEdge;
            this.collapsedEdge = borderEdge;
            borderEdge = swap;

            TableFormatter.normalizeBorderStyles(this);
        } else {
            this.collapsedEdge = null;
        }
        borderEdge.reset();

        this.offsets.setZero();
    }

    void invalidateInternal(final short changeLevel) {
        super.invalidateInternal(changeLevel);

        // Invalidate the twins, too!
        if (hasNextTwin()) {
            // Split copies share content, so invalidation is passed to the next twin, which may in
            // turn pass it on.
            getNextTwin().invalidate(changeLevel);
        }
    }

    /**
     * Lets the parent revalidate its children.
     */
    public void relayout(final int maxWidth) {
        getParent().relayout(maxWidth);
    }

    void computeLayoutInfo() {
        super.computeLayoutInfo();

        computeHeightAsDefined();
    }

    private void computeHeightAsDefined() {
        final LengthProperty definedHeight = getHeightComputedValue();

        if ((definedHeight.isAuto()) || (this.boxBounds.height != definedHeight.getPixel())) {
            // Computing this also recounts rowCountHeightDistribution, even when the result is not
            // used.
            this.heightAsDefined = computeAllRowHeightsMatchDefinedHeight();
        } else {
            this.heightAsDefined = true;
        }
    }
    
    /**
     * Checks all rows in this row group whether their height matches the explicit or implicit height defined.
     *
     * @return true if all rows have their defined heights, false otherwise.
     */
    public boolean computeAllRowHeightsMatchDefinedHeight() {
    	TableRowBoxView row = getFirstRow();
    	boolean heightMatchDefinedHeight = true;
    	// The count is reset first; it counts rows whose height is not as defined, which take a
    	// share of extra height.
    	this.rowCountHeightDistribution = 0;
        while (row != null) {
            if (!row.isHeightAsDefined()) {
            	heightMatchDefinedHeight = false;
            	this.rowCountHeightDistribution++;
            }
            row = (TableRowBoxView) row.getNextSibling();
        }
        
        return heightMatchDefinedHeight;
    }

    /**
     * Paints the cell backgrounds of all rows that have no opaque background of their own.
     */
    public void paintBackgroundColor(final Graphics2D graphics, final Shape previousClippingShape, final Color color) {
        assert color != null;
        assert color.getAlpha() > 0;

        TableRowBoxView tableRow = getFirstRow();
        while (tableRow != null) {
            final Color rowBackground = tableRow.getUsedBackgroundColor();
            // Rows with an opaque own background hide the group color, so their cells are skipped.
            if ((rowBackground == null) || (rowBackground.getTransparency() != Transparency.OPAQUE)) {
                tableRow.paintCellBackgrounds(graphics, color);
            }

            tableRow = (TableRowBoxView) tableRow.getNextSibling();
        }
    }

    /**
     * Paints the cells of all rows in this group.
     */
    void paintRows(final Graphics2D graphics, final Rectangle paintArea, final Rectangle visibleRect) {
        assert !isInline();
        assert viewRoot.currentContinuousView != this;
        assert visibleRect != null;

        TableRowBoxView row = getFirstRow();
        while (row != null) {
            row.paintCells(graphics, this, visibleRect);

            row = (TableRowBoxView) row.getNextSibling();
        }
    }

    final boolean addTwinsToNode(final TableRowGroupBoxView twinGroup, final BoxViewNode toNode) {
        boolean hadChanges = false;
        TableRowGroupBoxView g = twinGroup;

        while (g != null) {
            // This group is skipped; another group is added only if the target node has no child
            // for its DOM node, so duplicates are avoided.
            if (g != this) {
                if (toNode.findChildBoxViewNode(g.getNode()) == null) {
                    ((BoxView) toNode).addChildView(g.getNode(), false);
                    hadChanges = true;
                }
            }

            // Follows twins of the same kind until the chain ends in null.
            g = g.getNextSameGroup();
        }

        return hadChanges;
    }

    BoxViewNode createClone() {
        return new TableRowGroupBoxView(this.node, this.viewRoot, this.pseudoClassCombination);
    }
}
