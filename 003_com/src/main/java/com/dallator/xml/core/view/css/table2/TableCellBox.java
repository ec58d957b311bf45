/*
 * Represents a table cell as a block box and adds the row and column spans and start column that
 * the table layout assigns to it, along with cell-specific styling and border painting. initSpans
 * reads the span properties and resets column span, layout column span and start column to -1.
 * Those stay unavailable, and their getters throw, until the package-level setters store real
 * values. Geometry and position queries go from the parent row to its section and table, then read
 * the shared table data's column track list and vertical spacing. updateBoxStyle caches vertical
 * alignment and the empty-cells flag, which createBorder and isEmptyAndHidden later read when
 * deciding whether and how to paint borders.
 */
package com.dallator.xml.core.view.css.table2;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.css.BoxFlag;
import com.dallator.xml.core.view.css.InlineBaselineKt;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderParams;
import com.dallator.xml.core.view.css.border.BorderPainter;
import com.dallator.xml.core.view.css.border.BorderStyles;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;

public class TableCellBox extends BlockBox {

    /**
     * Upper bound that getSpanValue applies to the row span property, so any larger specified
     * value is clamped to this number.
     */
    public final static int MAX_ROW_SPAN = 1000000000;

    /**
     * Upper bound that getSpanValue applies to the column span property; any larger specified
     * value becomes 1000.
     */
    public final static int MAX_COLUMN_SPAN = 1000;


    /**
     * Cached vertical-align code; updateBoxStyle overwrites it, and getVerticalAlignValue also
     * falls back to 395 when the style value is missing or not inline-level.
     */
    private short verticalAlign = 395;

    /**
     * Set in updateBoxStyle when the empty-cells code equals 250; isEmptyAndHidden combines it
     * with an empty cell and separated borders, and createBorder then returns no painter.
     */
    private boolean emptyCells;

    /**
     * The row span value specified for the cell.
     */
    private int specifiedRowSpan = 1;

    /**
     * The column span value specified for the cell.
     */
    private int specifiedColumnSpan = 1;

    /**
     * The row span identifying the number of table layout rows in the
     * row group that are spanned by this table cell.
     */
    private int rowSpan = 1;

    /**
     * The column span identifying the number of table layout columns in the
     * column group that are spanned by this table cell.
     */
    private int columnSpan = -1;

    /**
     * Layout column span, kept separately from columnSpan; -1 means unset, and getLayoutColumnSpan
     * throws until setLayoutColumnSpan stores a value of at least 1.
     */
    private int layoutColumnSpan = -1;

    /**
     * The column index identifying the table layout column
     * in the column group at which the table cell starts.
     */
    private int startColumn = -1;



    public TableCellBox(Node owner, ViewRoot viewRoot,
                        PseudoClassCombination pseudoClassCombination) {
        super(owner, viewRoot, pseudoClassCombination);
    }

    @Override
    public final BlockBox.BoxType getBoxViewType() {
        return BlockBox.BoxType.TABLE_CELL;
    }




    // ------------- Cell style properties ------------------------------------

    public short getVerticalAlign() {
        return verticalAlign;
    }


    // ------------- Cell spanning --------------------------------------------

    public int getSpecifiedRowSpan() {
        return specifiedRowSpan;
    }

    int getSpecifiedColumnSpan() {
        return specifiedColumnSpan;
    }


    /**
     * Stored as a box flag rather than a field, so isDistributionLayout reads the same flag back.
     */
    void setDistributionLayout(boolean distributionLayout) {
        setFlagValue(BoxFlag.IS_DISTRIBUTION_LAYOUT, distributionLayout);
    }

    public boolean isDistributionLayout() {
        return hasFlag(BoxFlag.IS_DISTRIBUTION_LAYOUT);
    }


    /**
     * @param rowSpan  the number of layout rows that are spanned by the cell
     * @throws IllegalArgumentException  if rowSpan is &lt; 1
     */
    public void setRowSpan(int rowSpan) {
        if (rowSpan < 1) {
            throw new IllegalArgumentException("invalid row span: " + rowSpan);
        }
        this.rowSpan = rowSpan;
    }

    /**
     * @return  the number of layout rows that are spanned by the cell
     */
    public int getRowSpan() {
        return rowSpan;
    }


    /** Returns the effective row span for this cell. This is the number of
     * this cell's rows in the table. The last row box of a row group can only
     * span cells as far as the total number of rows in the group.
     *
     * @return  the effective row span
     */
    public int getEffectiveRowSpan() {
        // The span is clipped to the rows left in the group only when both this cell and its row
        // group are last twins; for example rowSpan 5 at index 3 of a 6-row group gives min(5, 3)
        // = 3, while in any other case the full rowSpan is returned even past the group end.
        return rowSpan == 1 ? 1
                            : isLastTwin() && getRowBox().isLastTwin()
                                ? Math.min(rowSpan, getRemainingRows())
                                : rowSpan;
    }

    /**
     * @return  the number of rows spanned by this cell
     */
    public int getRowSpanCount() {
        // Unlike getEffectiveRowSpan this always clips to the section; for example rowSpan 4 in
        // the row at index 4 of a 6-row section gives min(4, 2) = 2.
        return rowSpan > 1 ? Math.min(rowSpan, getRemainingRows()) : 1;
    }


    public int getRemainingRows() {
        TableRowBox2 row = getRow();
        // Counts this cell's own row as well: with 6 rows and the cell at index 5 the result is 1.
        return row.getSection().getChildCount() - row.getIndex();
    }


    public int getRowIndex() {
        return getRow().getIndex();
    }

    public int getRowEnd() {
        // Exclusive end index within the section: a row at index 2 spanning 3 rows gives 5.
        return getRowIndex() + getRowSpanCount();
    }

    public int getStartRow() {
        // Uses the row's lookupIndex, not getIndex as getRowIndex does, so getEndRow is the
        // exclusive end measured from that index.
        return getRow().lookupIndex();
    }

    public int getEndRow() {
        return getStartRow() + getRowSpanCount();
    }

    public int getCellCount() {
        return getRow().getCellCount();
    }


    /**
     * @param columnSpan  the number of columns spanned by this cell
     * @throws IllegalArgumentException  if columnSpan is &lt; 1
     */
    void setColumnSpan(int columnSpan) {
        if (columnSpan < 1) {
            throw new IllegalArgumentException("invalid column span: "
                                                                    + columnSpan);
        }
        this.columnSpan = columnSpan;
    }

    /**
     * @return  the number of columns spanned by this cell
     */
    public int getColumnSpan() {
        // initSpans resets this to -1, so it may only be called after layout has assigned a span
        // through setColumnSpan.
        if (columnSpan < 1) {
            throw new IllegalStateException("column span not available");
        }
        return columnSpan;
    }


    /**
     * @param columnSpan  the number of columns spanned by this cell
     * @throws IllegalArgumentException  if columnSpan is &lt; 1
     */
    void setLayoutColumnSpan(int columnSpan) {
        if (columnSpan < 1) {
            throw new IllegalArgumentException("invalid column span: "
                                                                    + columnSpan);
        }
        this.layoutColumnSpan = columnSpan;
    }

    int getLayoutColumnSpan() {
        if (layoutColumnSpan < 1) {
            throw new IllegalStateException("column span not available");
        }
        return layoutColumnSpan;
    }


    /**
     * @param startColumn  the index of the column at which this cell starts
     * @throws IllegalArgumentException  if startColumn is &lt; 0
     */
    void setStartColumn(int startColumn) {
        if (startColumn < 0) {
            throw new IllegalArgumentException("invalid start column: "
                                                                + startColumn);
        }
        this.startColumn = startColumn;
    }

    /**
     * @return  the index of the column at which this cell starts
     */
    public int getStartColumn() {
        if (startColumn < 0) {
            throw new IllegalStateException("start column not available");
        }
        return startColumn;
    }

    /**
     * @return  the index of the column at which this cell ends
     */
    public int getEndColumn() {
        // Exclusive end: start column 2 with span 3 gives 5, so the last occupied column is 4.
        return getStartColumn() + getColumnSpan();
    }


    public float getLeftEdge() {
        // In a left-to-right track list this reads the cell's first column track, otherwise its
        // last, via startEdgeCell.
        return startEdgeCell(
                    getTable().getSharedTableData().getColumnTrackList())
                                                        .getComputedWidth();
    }

    public float getRightEdge() {
        return endEdgeCell(
                    getTable().getSharedTableData().getColumnTrackList())
                                                        .getOuterWidth();
    }

    public float getSpanWidth() {
        TrackList colTrackList = getTable().getSharedTableData()
                                                .getColumnTrackList();
        // The width runs from the start track's computed width to the end track's outer width; for
        // example an outer width of 300 and a computed width of 120 give 180.
        return endEdgeCell(colTrackList).getOuterWidth()
                - startEdgeCell(colTrackList).getComputedWidth();
    }

    /**
     * The edge track depends on direction: when the track list runs left to right the cell's first column
     * is the start edge, otherwise its last column. Results are track objects read for their
     * computed or outer width.
     */
    private TableColumn startEdgeCell(TrackList cellLayoutData) {
        int startIndex = cellLayoutData.isLeftToRight()
                            ? getStartColumn() : getEndColumn() - 1;
        return cellLayoutData.getTrack(startIndex);
    }

    private TableColumn endEdgeCell(TrackList cellLayoutData) {
        // Mirror of startEdgeCell: the last column in left-to-right order, otherwise the first.
        int endIndex = cellLayoutData.isLeftToRight()
                            ? getEndColumn() - 1 : getStartColumn();
        return cellLayoutData.getTrack(endIndex);
    }


    /**
     * The height of the rows this cell spans is known before the rows are laid out when each of
     * them has a fixed height.
     */
    public boolean isRowHeightKnown() {
        TableRowBox2 row = getRow();
        int rowSpanCount = getRowSpanCount();
        for (int i = 0; i < rowSpanCount; i++) {
            // Running out of sibling rows before the span count is reached also counts as unknown
            // instead of failing.
            if (row == null || !row.hasFixedHeight()) {
                return false;
            }
            row = row.getNextSiblingRow();
        }
        return true;
    }

    public float getSpannedHeight() {
        TableRowBox2 row = getRow();
        int rowSpanCount = getRowSpanCount();
        // The first row is counted before the loop, so the loop starts at 1; n spanned rows add n
        // - 1 spacings, for example rows of 20, 30 and 25 with spacing 2 give 75 + 2 * 2 = 79.
        float spanHeight = row.getMarginBoxHeight();
        if (rowSpanCount > 1) {
            for (int i = 1; i < rowSpanCount; i++) {
                row = row.getNextSiblingRow();
                spanHeight += row.getMarginBoxHeight();
            }
            spanHeight += (rowSpanCount - 1)
                                * getTable().getSharedTableData()
                                                    .getVerticalSpacing();
        }
        return spanHeight;
    }


    public boolean isFirstInRow() {
        // True when the cell sits in the table's first row; isLastInRow instead asks whether the
        // cell's span reaches the table's last row.
        return isCellInRow(getTable().getFirstRow(false));
    }

    public boolean isLastInRow() {
        return spansOver(getTable().getLastRow(false));
    }

    public boolean isFirstColumn() {
        return isEdgeColumn(true);
    }

    public boolean isLastColumn() {
        return isEdgeColumn(false);
    }

    private boolean isEdgeColumn(boolean first) {
        TableLayouter layoutData = getTable().getSharedTableData();
        // When the requested side matches the direction, the check is start column 0; otherwise it
        // compares the exclusive end with the track count, so in a right-to-left table with 4
        // tracks isFirstColumn tests getEndColumn() == 4.
        return first == layoutData.isLeftToRight()
                ? getStartColumn() == 0
                : getEndColumn() == layoutData.getColumnTrackList().getTrackCount();
    }


    public boolean isCellInRow(TableRowBox2 row) {
        return row != null && getRow() == row;
    }


    public boolean spansOver(TableRowBox2 row) {
        if (row == null) {
            return false;
        }
        TableRowBox2 own = getRow();
        if (own == null) {
            return false;
        }
        // A single-row cell matches only its own row; a spanning cell must share the row's section
        // and matches only the last row it spans, so index 2 with effective span 3 matches index 4
        // but not index 3.
        if (getRowSpan() == 1) {
            return own == row;
        }
        RowGroupBox ownGroup = own.getSection();
        if (ownGroup == null || ownGroup != row.getSection()) {
            return false;
        }
        return own.getIndex() + getEffectiveRowSpan() - 1 == row.getIndex();
    }


    public boolean startsAt(int column) {
        return getStartColumn() == column;
    }

    public boolean endsAt(int column) {
        // Because getEndColumn is exclusive, this is true when column is the last column the cell
        // occupies.
        return getEndColumn() == column + 1;
    }


    public BlockBox getTableBox() {
        // Returns the table's caption box, not the table box itself.
        return getTable().getCaptionBox();
    }

    public TableBox getTable() {
        return getRow().getTable();
    }

    public RowGroupBox getRowBox() {
        return getRow().getSection();
    }

    public TableRowBox2 getRow() {
        // The parent is cast to TableRowBox2, so a cell under any other kind of parent throws
        // ClassCastException here.
        return (TableRowBox2)getParent();
    }

    public TableRowBox2 getLastSpannedRow() {
        int rowSpanCount = getRowSpanCount();
        if (rowSpanCount == 1) {
            return getRow();
        }
        TableRowBox2 row = getRow();
        RowGroupBox group = row.getSection();
        // Rows after this one in the group, excluding the cell's own row.
        int remainingRows = group.getChildCount() - row.getIndex() - 1;
        int remainingSpanRows = rowSpanCount - 1;
        // walk from whichever end of the group is closer
        if (remainingSpanRows <= remainingRows >> 1) {
            for (int i = 0; i < remainingSpanRows; i++) {
                row = row.getNextSiblingRow();
            }
            return row;
        }
        row = group.getLastRow();
        for (int i = remainingRows - remainingSpanRows; i > 0; i--){
            row = row.getPreviousSiblingRow();
        }
        return row;
    }


    public TableCellBox getSibling2(boolean nextElement) {
        // The sibling returned by the superclass is cast, so it must be a table cell.
        return (TableCellBox)super.getSibling(nextElement);
    }

    public TableCellBox getNextCell() {
        return (TableCellBox)getNextSibling();
    }

    public TableCellBox getPreviousCell() {
        return (TableCellBox)getPreviousSibling();
    }


    final void initSpans() {
        // The row span is read only for a cell without a twin, leaving an existing twin's rowSpan
        // untouched; the column span is re-read on every call.
        if (!hasTwin()) {
            specifiedRowSpan = getSpanValue(CssProperty.RO_ROWSPAN,
                                                            MAX_ROW_SPAN);
            setRowSpan(specifiedRowSpan);
        }
        specifiedColumnSpan = getSpanValue(CssProperty.RO_COLUMNSPAN,
                                                        MAX_COLUMN_SPAN);
        // These are reset so that getColumnSpan, getLayoutColumnSpan and getStartColumn throw
        // until layout assigns fresh values.
        columnSpan = -1;     // invalid spans
        layoutColumnSpan = -1;
        startColumn = -1;
    }

    private int getSpanValue(CssProperty property, int maxSpan) {
        CSSValueImpl value = getCSSValue(property);
        if (value.isNumber()) {
            float floatVal = value.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
            if (Float.isFinite(floatVal)) {
                // Floors and then clamps to the range 1 to maxSpan: 2.7 gives 2, 0.5 gives 1, and
                // 1e12 gives maxSpan; non-numeric, NaN and infinite values give 1.
                return Math.min(Math.max((int)Math.floor(floatVal), 1), maxSpan);
            }
        }
        return 1;
    }



    @Override
    protected void updateBoxStyle() {
        super.updateBoxStyle();
        verticalAlign = getVerticalAlignValue();
        emptyCells = getCSSNumericalStringValue(CssProperty.EMPTY_CELLS)
                                                            == 250;
        // With collapsed borders the cell's own border lengths are cleared here, and
        // registerWithTable lets the table's border model apply the cell's borders in that mode.
        if (getTable().hasCollapsedBorders()) {
            clearBorderLengths();
        }
    }


    private short getVerticalAlignValue() {
        CSSValueImpl value = getCSSValue(CssProperty.VERTICAL_ALIGN);
        if (value != null) {
            short absValue = value.getNumericalStringValue();
            // Only inline-level codes are kept; any other value falls back to the default code.
            if (InlineBaselineKt.isInlineLevel(absValue)) {
                return absValue;
            }
        }
        return 395;
    }


    public void registerWithTable() {
        TableBox table = getTable();
        TableBorders borderModel = table.getBorderModel();
        // The border model is applied only when the table has one and uses collapsed borders.
        if (borderModel != null && table.hasCollapsedBorders()) {
            borderModel.applyCellBorders(this);
        }
    }

    @Override
    protected BorderPainter createBorder() {
        // A hidden empty cell produces no painter, and neither do missing styles or colors below.
        if (isEmptyAndHidden()) {
            return null;
        }
        float borderTop = getBorderTopWidth();
        float borderBottom = getBorderBottomWidth();
        float borderLeft = getBorderLeftWidth();
        float borderRight = getBorderRightWidth();
        BorderStyles styles = getBorderStyles();
        BorderColors colors = getBorderColors();
        if (styles == null || colors == null) {
            return null;
        }
        boolean mustToResolve = false;
        // In table-grid mode, any unset side length, style or color triggers resolution; styles
        // and colors are then cloned so the objects returned by getBorderStyles and
        // getBorderColors are not modified.
        if (getViewRoot().getShowTableGrid()) {
            if (getBorderTopLength().isUnset()
                    || getBorderBottomLength().isUnset()
                    || getBorderLeftLength().isUnset()
                    || getBorderRightLength().isUnset()) {
                mustToResolve = true;
            }
            if (styles.hasUnset()) {
                mustToResolve = true;
            }
            if (colors.hasUnsetColor()) {
                mustToResolve = true;
            }
            if (mustToResolve) {
                styles = (BorderStyles)styles.clone();
                colors = (BorderColors)colors.clone();
                // Each side that is unset, has style code 1 or lacks its color gets width 1, style
                // code 193 and light gray.
                if (getBorderTopLength().isUnset()
                        || styles.getTop() == 1
                        || colors.getTopColor() == null) {
                    borderTop = 1f;
                    styles.setTop((short) 193);
                    colors.setTopColor(TableLayouter.LIGHT_GRAY);
                }
                if (getBorderRightLength().isUnset()
                        || styles.getRight() == 1
                        || colors.getLeftColor() == null) {
                    borderRight = 1f;
                    styles.setRight((short) 193);
                    colors.setLeftColor(TableLayouter.LIGHT_GRAY);
                }
                if (getBorderBottomLength().isUnset()
                        || styles.getBottom() == 1
                        || colors.getRightColor() == null) {
                    borderBottom = 1f;
                    styles.setBottom((short) 193);
                    colors.setRightColor(TableLayouter.LIGHT_GRAY);
                }
                if (getBorderLeftLength().isUnset()
                        || styles.getLeft() == 1
                        || colors.getBottomColor() == null) {
                    borderLeft = 1f;
                    styles.setLeft((short) 193);
                    colors.setBottomColor(TableLayouter.LIGHT_GRAY);
                }
            }
        }
        ViewRoot viewRoot = getViewRoot();
        boolean collapsedBorders = getTable().hasCollapsedBorders();
        BorderParams params = new BorderParams();
        // Collapsed borders mark the painter end-open and drop the border radii, which are used
        // only with separated borders.
        params.endOpen = collapsedBorders;
        params.borderBox = getBorderBox();
        params.borderTop = borderTop;
        params.borderBottom = borderBottom;
        params.borderLeft = borderLeft;
        params.borderRight = borderRight;
        params.paddingTop = getPaddingTop();
        params.paddingBottom = getPaddingBottom();
        params.paddingLeft = getPaddingLeft();
        params.paddingRight = getPaddingRight();
        params.styles = styles;
        params.colors = colors;
        params.radii = !collapsedBorders ? getBorderRadii() : null;
        params.transform = viewRoot.getTransform();
        // mustToResolve tells the border factory whether grid defaults were filled in.
        return viewRoot.getBorderFactory().renderStyle(params, mustToResolve);
    }



    public boolean isEmptyAndHidden() {
        // & binds tighter than &&, so this reads as (emptyCells & isEmpty()) && !collapsed;
        // collapsed borders therefore always keep an empty cell visible.
        return emptyCells & isEmpty() && !getTable().hasCollapsedBorders();
    }

    public boolean isEmpty() {
        return !hasChildren();
    }

    public boolean isRedundantTwin() {
        // A redundant twin has a specified row span above 1, no children and a previous twin;
        // isFirstRedundant additionally needs its row to have no previous twin.
        return getSpecifiedRowSpan() > 1 && !hasChildren() && hasPreviousTwin();
    }

    public boolean isFirstRedundant() {
        return isRedundantTwin() && !getRow().hasPreviousTwin();
    }


    public void invalidateRow() {
        // Detaches the whole row group from layout, not just this cell's row.
        getRowBox().detachFromLayout();
    }

}
