package com.dallator.xml.core.view.css.table2;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.FloatUtils;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.IntrinsicWidthCalculator;
import com.dallator.xml.core.view.css.flex.FlexItem;
import com.dallator.xml.core.view.css.grid.GridItemBox;

import java.util.ArrayList;

/**
 * Computes the definite and used widths of columns in table layout.
 */
final class WidthResolver {

    private static final DistributionRule proportionalRule = new ProportionalRule();
    private static final DistributionRule shrinkRule = new ShrinkRule();
    private static final DistributionRule stretchRule = new StretchRule();
    private static final DistributionRule growRule = new GrowRule();
    private static final DistributionRule clampRule = new ClampRule();

    private final TableLayouter context;
    private final ViewRoot toolkit;

    public WidthResolver(TableLayouter context) {
        this.context = context;
        this.toolkit = this.context.getViewRoot();
    }

    /**
     * Computes the definite and used widths of columns, as well as the inline size of the table.
     *
     * @param tracks     Computed column structure.
     * @param containerInlineSize Containing block's inline size.
     * @param isIntrinsicPass     Whether or not this is the intrinsic sizing pass.
     * @return Inline size of the table in the intrinsic sizing pass, otherwise 0 (ignored).
     */
    public float resolveWidth(TrackList tracks, float containerInlineSize, boolean isIntrinsicPass) {
        // If an ancestor has a definite inline size, the reference inline size is definite.
        TableBox table = this.context.getFirstTwin();
        // Whether the reference is definite controls how percentage width, min-width and max-width
        // resolve, and whether surrounding percentages count.
        boolean widthReferenceDefinite = table.hasCBWithDefiniteSize(isIntrinsicPass, false);
        // Compute the available total track inline size.
        float availableWidth = availableWidth(table, containerInlineSize, widthReferenceDefinite, isIntrinsicPass);

        // Compute inline size and min/max constraints.
        CssValue widthValue = table.getWidthLength();
        CssValue minWidthValue = table.getMinWidthLength();
        CssValue maxWidthValue = table.getMaxWidthLength();
        float definiteCaptionWidth = this.toolkit.getBoxSizeToolkit().computeWidth(table, widthValue, containerInlineSize,
                widthReferenceDefinite, isIntrinsicPass, Float.NaN);
        // A missing min-width resolves to 0, so the later max() against it is always well defined;
        // width and max-width fall back to NaN, meaning "none".
        float minTableWidth = this.toolkit.getBoxSizeToolkit().computeWidth(table, minWidthValue, containerInlineSize,
                widthReferenceDefinite, false, 0f);
        float maxTableWidth = this.toolkit.getBoxSizeToolkit().computeWidth(table, maxWidthValue, containerInlineSize,
                widthReferenceDefinite, false, Float.NaN);
        if (Float.isFinite(maxTableWidth)) {
            // Keeps min <= max, so clamping later cannot go below min-width.
            if (maxTableWidth < minTableWidth) {
                // min-width takes precedence over max-width
                maxTableWidth = minTableWidth;
            }
        }

        // Use the flex item's main size if the table is a flex item.
        float flexItemWidth = this.flexItemWidth(table, containerInlineSize, widthReferenceDefinite, isIntrinsicPass, Float.NaN);

        // If the table is a flex item with a resolved main size, use it as the inline size.
        boolean stretchAbsolute = false;
        // A resolved flex main size replaces the width property, and the table is then treated as
        // having a specified width in clampedWidth.
        if (Float.isFinite(flexItemWidth)) {
            definiteCaptionWidth = flexItemWidth;
            stretchAbsolute = true;
        }

        // A percentage or calc inline size that could not be resolved is indefinite.
        boolean indefinite = !Float.isFinite(definiteCaptionWidth) && widthValue.isPercentOrCalc();

        // Compute the widths for the respective passes.
        float totalMinWidthNeeded;

        // Without a usable width, the table starts from the available line width.
        if (!Float.isFinite(definiteCaptionWidth)) {
            definiteCaptionWidth = availableWidth;
        }

        // Compute the total effective inline size as the table's definite inline size
        // adjusted using the min/max constraints.
        totalMinWidthNeeded = definiteCaptionWidth;
        if (Float.isFinite(maxTableWidth)) {
            totalMinWidthNeeded = Math.min(totalMinWidthNeeded, maxTableWidth);
        }
        // Max is applied first and min last, so min-width wins when they conflict.
        totalMinWidthNeeded = Math.max(totalMinWidthNeeded, minTableWidth);

        // Subtract spaces between cells from the table's effective inline size to
        // get the border box inline size available for the tracks.
        float totalWidthAvailable = Math.max(0f, totalMinWidthNeeded - tracks.getTotalSpacing());

        // For content keywords, indefinite percentages and flex items the width available
        // for the tracks is not known yet.
        if (widthValue.isUnit489() || widthValue.isUnit490() || indefinite ||
                table.getCaptionBox().isFlexItem()) {
            // width is unknown yet, must be determined by content
            totalWidthAvailable = 0f;
        }

        // Resolve column inline sizes.
        tracks.resetTracks();
        if (context.isFixedLayout()) {
            // Widths are taken from the columns and the cells of the first row.
            this.applyFlexTrackWidths(tracks, totalWidthAvailable);
        } else {
            // Use span width ranges to compute column sizes.
            this.applySpanWidths(tracks, totalWidthAvailable);
        }

        // If this is not the intrinsic sizing pass, we are done.
        if (!isIntrinsicPass) {
            // Outside the intrinsic pass only the column ranges are needed; the caller ignores the
            // return value.
            return 0f;
        }

        // Compute total effective inline size of the table.
        float tableWidth = clampedWidth(table, tracks, widthValue,
                totalMinWidthNeeded, minWidthValue, minTableWidth, maxWidthValue,
                maxTableWidth, containerInlineSize, availableWidth, stretchAbsolute);

        // Choose the column layout fitting the table inline size and distribute the rest.
        this.adjustLineWidth(tracks, tableWidth);

        return tableWidth;
    }

    /**
     * Compute the total available space for the columns: the containing block's inline size minus the
     * surrounding areas (border, padding and margin) of the table and its caption box.
     *
     * @param containerInlineSize            Containing block's inline size.
     * @param inlineSizeReferenceDefinite Whether or not the containing block's inline size is definite.
     * @param isIntrinsicPass             Whether or not this is an intrinsic inline size calculation
     *                                    pass.
     * @return Available inline size not taken by the surrounding areas.
     */
    private float availableWidth(TableBox table,
                                 float containerInlineSize,
                                 boolean inlineSizeReferenceDefinite,
                                 boolean isIntrinsicPass) {

        // In the intrinsic pass, percentage padding and margin count as 0, so the overload without
        // a reference size is used.
        if (isIntrinsicPass) {
            // We must always consider percentage padding/margin as 0 in intrinsic inline size calculation.
            return containerInlineSize -
                    table.getSurroundingAreaWidth() -
                    table.getCaptionBox().getSurroundingAreaWidth();
        }

        // Consider percentage padding/margin based on containing block's inline size.
        float refInlineSize = table.getSurroundingAreaRefWidth(containerInlineSize, inlineSizeReferenceDefinite);

        return containerInlineSize -
                table.getSurroundingAreaWidth(refInlineSize) -
                table.getCaptionBox().getSurroundingAreaWidth(refInlineSize);
    }

    /**
     * If the table is a flex item and it needs resolution, return its main
     * base inline size minus its surrounding area. Else return specified inline
     * size unchanged.
     *
     * @param containerInlineSize            Containing block's inline size.
     * @param inlineSizeReferenceDefinite Whether or not the containing block's inline size is definite.
     * @param isIntrinsicPass             Whether or not this is an intrinsic inline size calculation
     *                                    pass.
     * @param specifiedWidth              Value to return if the table is not such a flex item.
     * @return The inline size of this flex item, or the specified width.
     */
    private float flexItemWidth(TableBox table,
                                float containerInlineSize,
                                boolean inlineSizeReferenceDefinite,
                                boolean isIntrinsicPass,
                                float specifiedWidth) {

        BlockBox captionBox = table.getCaptionBox();
        // Only a flex item that still needs its main size resolved takes its width from the flex
        // base size.
        if (captionBox.isFlexItem() && ((FlexItem) captionBox).needsResolution(false)) {
            // Use the flex item's main base size as inline size.
            float initialFlexWidth = ((FlexItem) captionBox).getMainBaseSize();

            if (isIntrinsicPass) {
                // Must consider percentage padding/margin as 0 when computing a intrinsic inline size.
                return initialFlexWidth - table.getSurroundingAreaWidth();
            }
            // Consider percentage padding/margin based on containing block's inline size.
            float refInlineSize = table.getSurroundingAreaRefWidth(containerInlineSize,
                    inlineSizeReferenceDefinite);
            return initialFlexWidth - table.getSurroundingAreaWidth(refInlineSize);
        }
        // Table is not a flex item or it needs no resolution.
        return specifiedWidth;
    }

    private boolean shouldStretchJustify(TableBox table) {
        BlockBox captionBox = table.getCaptionBox();
        boolean isStretchJustify;
        if (captionBox.isFlexItem()) {
            FlexItem flexItem = (FlexItem) captionBox;
            isStretchJustify = flexItem.isRowContainer() && flexItem.isAutoStretch();
        } else if (captionBox.isGridItem()) {
            // Check for grid justify option.
            isStretchJustify = this.toolkit.getBoxSizeToolkit().resolveGridJustify((GridItemBox) captionBox,
                    captionBox.getUsedJustifySelf()).isStretch();
        } else {
            // Check for justify option.
            isStretchJustify = captionBox.getUsedJustifySelf().isStretch();
        }
        return isStretchJustify;
    }

    /**
     * Compute the effective inline size of the table based on the definite inline size
     * of the table, clamped using the min/max bounds. This is
     * the size that the table should have when painted.
     *
     * @param tracks                          Computed column structure.
     * @param specifiedWidth                  Specified inline size retrieved from the table's
     *                                        width property.
     * @param totalWidthNeeded                Effective inline size of the table.
     * @param minWidthValue                   Min width specified value.
     * @param definiteMinWidth                Min inline size specified.
     * @param maxWidthValue                   Max width specified value.
     * @param definiteMaxWidth                   Max inline size specified.
     * @param containerInlineSize                Containing block's inline size.
     * @param lineWidth                       Available inline size.
     * @param absoluteFlexInlineSizeEstablished Whether or not the inline size was taken
     *                                        from a flexbox.
     * @return The definite inline size of the table.
     */
    private float clampedWidth(TableBox table,
                               TrackList tracks,
                               CssValue specifiedWidth,
                               float totalWidthNeeded,
                               CssValue minWidthValue,
                               float definiteMinWidth,
                               CssValue maxWidthValue,
                               float definiteMaxWidth,
                               float containerInlineSize,
                               float lineWidth,
                               boolean absoluteFlexInlineSizeEstablished) {

        float definiteWidth;

        // Resolve declared min/max inline sizes.
        float maxMinWidth = 0f;
        float minContentWidth = tracks.getMinOffset();
        float maxContentWidth = tracks.getMaxOffset();

        // Keyword min inline size is relative to either min- or max-content values.
        if (minWidthValue.isUnit489()) {
            // Min-content and max-content keywords for min-width and max-width resolve against the
            // summed column min and max widths.
            definiteMinWidth = minContentWidth;
        } else if (minWidthValue.isUnit490()) {
            definiteMinWidth = maxContentWidth;
        }
        // Keyword max inline size is relative to either min- or max-content values.
        if (maxWidthValue.isUnit489()) {
            definiteMaxWidth = minContentWidth;
        } else if (maxWidthValue.isUnit490()) {
            definiteMaxWidth = maxContentWidth;
        }
        // min inline size takes precedence over max inline size.
        if (Float.isFinite(definiteMaxWidth)) {
            // Min takes precedence again after the keywords are resolved.
            definiteMaxWidth = Math.max(definiteMaxWidth, definiteMinWidth);
        }

        // A specified or stretched width keeps the clamped size from resolveWidth; otherwise the
        // width comes from content.
        if (specifiedWidth.isPixels() || specifiedWidth.isPercentOrCalc() || absoluteFlexInlineSizeEstablished ||
                shouldStretchJustify(table)) {
            // There is a specified inline size.
            definiteWidth = totalWidthNeeded;
        } else {
            if (specifiedWidth.isUnit489()) {
                // Min-content inline size.
                definiteWidth = minContentWidth;
            } else if (specifiedWidth.isUnit490()) {
                // Max-content inline size.
                definiteWidth = maxContentWidth;
            } else {
                // Shrink-to-fit inline size.
                definiteWidth = Math.min(lineWidth, maxContentWidth);
            }
        }

        // Apply upper-bound constraint.
        if (Float.isFinite(definiteMaxWidth)) {
            definiteWidth = Math.min(definiteWidth, definiteMaxWidth);
        }

        // Apply lower-bound constraints.
        definiteWidth = Math.max(definiteWidth, definiteMinWidth);
        // The table is never narrower than the summed column minimums, even if max-width asks for
        // less.
        definiteWidth = Math.max(definiteWidth, minContentWidth);

        // Apply inline size limit constraint and return it.
        return Math.max(definiteWidth, context.getAdjustedMinWidth(containerInlineSize, true));
    }

    /**
     * Selects the column layout that fits the effective table inline size and distributes
     * the remaining inline size among the columns.
     *
     * @param tracks              Computed column structure.
     * @param totalEffectiveWidth Effective table inline size, i.e. the table's definite
     *                            inline size adjusted using min/max bounds.
     */
    private void adjustLineWidth(TrackList tracks, float totalEffectiveWidth) {

        float maxContentWidth = tracks.getMaxOffset();
        float remainingWidth;

        // If the table fits the wider layout, that one is used and the rest is extra; otherwise
        // the narrower layout is used and only what exceeds it is distributed.
        if (FloatUtils.isNotSignificantlyLess(totalEffectiveWidth, maxContentWidth)) {
            // There is enough width.
            tracks.useMaxLayout();
            remainingWidth = totalEffectiveWidth - maxContentWidth;
        } else {
            // There is not enough width.
            tracks.useMinLayout();
            remainingWidth = totalEffectiveWidth - tracks.getMinOffset();
        }

        // Only a significant positive remainder is distributed; small float error is ignored.
        if (FloatUtils.isSignificantlyGreater(remainingWidth, 0f)) {
            // Distribute extra free width.
            distributeRemaining(tracks, remainingWidth);
        }
    }

    /**
     * Calculate the width range (min-max) of each column.
     *
     * @param tracks     Computed column structure.
     * @param totalWidth Total width available for tracks.
     */
    private void applySpanWidths(TrackList tracks, float totalWidth) {
        applyItemWidths(tracks, totalWidth);

        // Column styles are applied before cells so cell widths merge into column preferences; min
        // requirements of spanning cells are handled before max ones.
        SpanGroups spanGroups = collectSpanGroups(tracks, totalWidth);
        if (spanGroups != null) {
            distributeSpanExtras(spanGroups.minEntries, tracks, true);
            distributeSpanExtras(spanGroups.maxEntries, tracks, false);
        }
    }

    private SpanGroups collectSpanGroups(TrackList tracks, float totalWidth) {

        IntrinsicWidthCalculator minMaxToolkit = this.toolkit.getMinMaxWidthToolkit();

        SpanGroups result = null;

        // Apply the width range of cells spanning one column directly to their column.
        // Cells spanning more than one column are collected to be distributed afterwards.
        for (TableRowBox2 row = this.context.getFirstTwin().getFirstRow(true); row != null; row = row.getNextRow(true)) {
            for (TableCellBox cell = row.getFirstCell(); cell != null; cell = cell.getNextCell()) {
                float borderPadding = cell.getSurroundingAreaWidth(totalWidth);

                float originalCellWidth = spanWidthNeeded(cell, totalWidth, borderPadding);
                // Content width never goes below 0, even when border and padding exceed the
                // specified cell width.
                float contentWidth = Math.max(originalCellWidth - borderPadding, 0f);
                float minWidth = minMaxToolkit.computeWidth(cell, contentWidth, true, BlockBox.BoxArea.MARGIN_BOX);
                float maxWidth = Math.max(minMaxToolkit.getBoxWidth(cell, contentWidth, BlockBox.BoxArea.MARGIN_BOX), minWidth);
                // A pixel cell width caps the max-content contribution at the specified width, but
                // never below the min-content width.
                if (cell.getWidthLength().isPixels() && maxWidth > originalCellWidth) {
                    maxWidth = Math.max(originalCellWidth, minWidth);
                }

                int startColumn = cell.getStartColumn();
                int columnSpan = cell.getColumnSpan();
                // Single-column cells update their column at once; wider cells are deferred so
                // every column first holds its own contributions.
                if (columnSpan == 1) {
                    applyWidthBounds(tracks.getTrack(startColumn), minWidth, maxWidth, originalCellWidth, cell.getWidthLength());
                } else {
                    // Cell spans more than one column. Collect for distributing
                    // extra inline size among columns after visiting all cells.
                    if (result == null) {
                        result = new SpanGroups();
                    }
                    // The same cell goes into both lists, once with its min and once with its max
                    // requirement, because they are distributed in separate passes.
                    result.minEntries.add(new SpanEntry(cell, minWidth));
                    result.maxEntries.add(new SpanEntry(cell, maxWidth));
                }
            }
        }
        return result;
    }

    private float spanWidthNeeded(TableCellBox cell, float totalWidth, float borderSpace) {
        CssValue length = cell.getWidthLength();

        if (length.isPixels()) {
            // Absolute inline size.
            return cell.isBoxSizingBox() ? length.number : length.number + borderSpace;
        } else if (length.isPercentOrCalc()) {
            // Percent or calc specified inline size.
            return length.resolve(totalWidth);
        }

        // Auto and keyword widths contribute no specified size.
        return 0f;
    }

    private void applyWidthBounds(TableColumn column, float minWidth, float maxWidth, float originalCellWidth, CssValue length) {
        // Apply to this column the new width range, if greater than one currently set.
        column.setMinWidth(Math.max(column.getMinWidth(), minWidth));
        // Only auto, percentage or calc columns take the cell's max-content width; a column with a
        // fixed preferred width takes the min width instead.
        if (column.getVerticalAlign().isUnitTwo() || column.getVerticalAlign().isPercentOrCalc()) {
            // Use cell's inline size if column's preferred value is
            // percentage, calc or auto.
            column.setMaxWidth(Math.max(column.getMaxWidth(), maxWidth));
            column.setTotalWidth(column.getTotalWidth() + maxWidth);
        } else {
            column.setMaxWidth(Math.max(column.getMaxWidth(), minWidth));
            column.setTotalWidth(column.getTotalWidth() + minWidth);
        }
        column.incrementCount();

        // The specified width is the largest cell request, raised to at least the min width; the
        // max width is then raised to at least the specified width, keeping min <= specified <=
        // max.
        if (originalCellWidth > column.getSpecifiedWidth()) {
            column.setSpecifiedWidth(originalCellWidth);
        }
        if (column.getSpecifiedWidth() < column.getMinWidth()) {
            column.setSpecifiedWidth(column.getMinWidth());
        }
        if (column.getMaxWidth() < column.getSpecifiedWidth()) {
            column.setMaxWidth(column.getSpecifiedWidth());
        }

        // Store cell's preferred inline size if it's greater than one previously stored
        // or if it is a percentage and column's current preferred value is not.
        if (length != null && !length.isUnitTwo() && (originalCellWidth > column.getWidth() || (length.isPercentOrCalc() && !column.getVerticalAlign().isPercentOrCalc()))) {
            column.setVerticalAlign(length);
            // The stored preferred width never falls below the column's min width.
            if (originalCellWidth < column.getMinWidth()) {
                originalCellWidth = column.getMinWidth();
            }
            column.setWidth(originalCellWidth);
        }
    }

    /**
     * Distributes extra inline sizes in the widths of columns spanned by cells, according to specified
     * lists of width requirements for spanning cells (sorted by their respective span attributes).
     *
     * @param cells          List of spanning (colSpan &gt; 1) cells to accomplish min or max width
     *                       requirements to columns.
     * @param tracks         Computed column structure.
     * @param forMinimumSize Whether or not desired minimum width requirements.
     */
    private void distributeSpanExtras(ArrayList<SpanEntry> cells, TrackList tracks, boolean forMinimumSize) {

        // Entries are sorted by span, then by start column, so narrower spanning cells are
        // satisfied first and wider spans only add what their columns still lack.
        cells.sort(null);

        int columnCount = tracks.getTrackCount();
        // Extra widths accumulate here and are added to the columns only after all cells are
        // processed, so the sums used for later spans include earlier extra without changing the
        // columns yet.
        float[] extraWidth = new float[columnCount];

        for (int i = 0; i < cells.size(); i++) {
            SpanEntry entry = cells.get(i);
            TableCellBox cell = entry.getItem();

            int startCol = cell.getStartColumn();
            int endCol = cell.getEndColumn();
            // Sum the total current width requirement for that column group.
            float currentWidth = forMinimumSize ? sumMinWidths(tracks, startCol, endCol, extraWidth) : sumMaxWidths(tracks, startCol, endCol, extraWidth);

            // Only a shortfall is distributed; a spanning cell already covered by its columns adds
            // nothing.
            float difference = entry.getWidth() - currentWidth;
            if (difference > 0f) {
                // The width requirement of that cell isn't yet accomplished, and must
                // be distributed among the spanned columns.
                distributeExtraWidth(tracks, startCol, endCol, extraWidth, difference);
            }
        }

        for (int i = 0; i < columnCount; i++) {
            float extra = extraWidth[i];
            if (extra > 0f) {
                TableColumn column = tracks.getTrack(i);
                if (forMinimumSize) {
                    column.setMinWidth(column.getMinWidth() + extra);
                } else {
                    // For max widths the extra also counts as another contribution toward the
                    // column's total and count, in the same way a single-column cell does in
                    // applyWidthBounds.
                    column.setMaxWidth(column.getMaxWidth() + extra);
                    column.setTotalWidth(column.getTotalWidth() + extra);
                    column.incrementCount();
                }
            }
        }
    }

    /**
     * Distribute incremental inline size needed to accomplish incremental inline size requirements to
     * a group of columns delimited by its start-column (inclusive) and end-column (exclusive).
     * <p>
     * If the group contains columns without a width, the extra inline size goes to those with the
     * least extra inline size first; otherwise it is distributed evenly among all columns.
     *
     * @param tracks       Computed column structure.
     * @param startCol     Index of the group's start-column (inclusive).
     * @param endCol       Index of the group's end-column (exclusive).
     * @param extraWidth   List of the extra inline size needed to previous columns (passed as
     *                     resultant from the method call to the next ones), associated to the lists
     *                     of columns.
     * @param neededExtra  Total width difference between the current and the minimal inline size
     *                     required to the entire group of columns.
     */
    private void distributeExtraWidth(TrackList tracks, int startCol, int endCol, float[] extraWidth, float neededExtra) {

        boolean[] flexibleWidth = null;

        while (neededExtra > 0f) {
            int flexCount = 0;
            // Integer.MAX_VALUE acts as a "not yet set" sentinel for both minimum and gap; the
            // doExact test compares against it to detect that no second level exists.
            float minNonFlexWidth = Integer.MAX_VALUE;
            float difference = Integer.MAX_VALUE;

            // Determine which columns are flexible.
            for (int i = endCol - 1; i >= startCol; i--) {
                // A column with no preferred width is flexible. Once any flexible column is found,
                // non-flexible columns stop being counted, so extra goes only to flexible ones.
                if (tracks.getTrack(i).getWidth() <= 0f) {
                    if (flexibleWidth == null) {
                        flexibleWidth = new boolean[extraWidth.length];
                    }
                    flexibleWidth[i] = true;

                    float currentExtra = extraWidth[i];

                    if (currentExtra < minNonFlexWidth) {
                        // New smaller inline size.
                        flexCount = 1;
                        // The gap to the next level is only known once a previous minimum exists;
                        // the first flexible column just sets the minimum.
                        if (minNonFlexWidth < Integer.MAX_VALUE) {
                            difference = minNonFlexWidth - currentExtra;
                        }
                        minNonFlexWidth = currentExtra;
                    } else if (minNonFlexWidth == currentExtra) {
                        // Another with the same inline size.
                        flexCount++;
                    } else if (difference > currentExtra - minNonFlexWidth) {
                        // Next smaller.
                        difference = currentExtra - minNonFlexWidth;
                    }
                } else if (flexibleWidth == null) {
                    // No flexible column found yet: count every column.
                    flexCount++;
                }
            }

            // Exact distribution is used when no flexible column exists, when all flexible columns
            // hold the same extra (difference still at its sentinel), or when the need fits within
            // raising the smallest ones to the next level; otherwise the smallest columns are
            // leveled up by difference and the loop repeats.
            boolean doExact = (flexibleWidth == null || difference >= Integer.MAX_VALUE - minNonFlexWidth || neededExtra <= difference * flexCount);

            // Distribute the extra width among the least wide columns.
            int flexSoFar = 0;
            float lastWidth = 0f;

            for (int i = startCol; i < endCol && flexSoFar < flexCount; i++) {
                if (flexibleWidth == null || (flexibleWidth[i] && extraWidth[i] == minNonFlexWidth)) {
                    if (doExact) {
                        // Cumulative shares avoid rounding drift: with neededExtra 10 and
                        // flexCount 3 the columns get 3.33, 3.33 and 3.34, so the sum is exactly
                        // 10.
                        float extra = neededExtra * (flexSoFar + 1) / flexCount;
                        extraWidth[i] += extra - lastWidth;
                        lastWidth = extra;
                    } else {
                        // Non-exact step: each of the smallest flexible columns rises by
                        // difference to match the next level, and neededExtra shrinks by the
                        // amount used; the outer loop then runs again with a larger flexCount.
                        extraWidth[i] += difference;
                        neededExtra -= difference;
                    }
                    flexSoFar++;
                }
            }

            if (doExact) {
                neededExtra = 0f;
            }
        }
    }

    private float sumMinWidths(TrackList tracks, int start, int end, float[] extraWidth) {
        float sum = 0f;
        for (int i = start; i < end; i++) {
            sum += tracks.getTrack(i).getMinWidth() + extraWidth[i];
        }
        return sum;
    }

    private float sumMaxWidths(TrackList tracks, int start, int end, float[] extraWidth) {
        float sum = 0f;
        for (int i = start; i < end; i++) {
            sum += tracks.getTrack(i).getMaxWidth() + extraWidth[i];
        }
        return sum;
    }

    /**
     * Calculate the width of each column when looking only at the columns and the first row.
     * <p>
     * This is called only in fixed layout.
     *
     * @param tracks     Computed column structure.
     * @param totalWidth Total width available for the tracks.
     */
    private void applyFlexTrackWidths(TrackList tracks, float totalWidth) {

        // With no rows, fixed layout leaves all tracks reset.
        TableRowBox2 row = context.getFirstTwin().getFirstRow(true);
        if (row == null) {
            return;
        }

        ArrayList columnEntries;
        int columnCount = tracks.getTrackCount();
        int flexitemCount = 0;
        float workingWidth = totalWidth;
        float remainingWidth = totalWidth;

        // Cell borders and paddings are subtracted from the width that cell widths resolve against.
        for (TableCellBox cell : row.getCells()) {
            // Border and padding of every first-row cell are taken off first, so percentage cell
            // widths resolve against the space left for content.
            workingWidth -= cell.getBorderPaddingWidth(false);
        }

        columnEntries = row.getCells();
        for (int i = 0; i < columnCount; i++) {

            float width = 0f;
            TableColumn track = tracks.getTrack(i);
            ComputedCSSStyleDeclaration columnStyle = track.getStartStyle();

            CssValue columnWidth = lengthOf(columnStyle, CssProperty.WIDTH);
            // Only columns without their own width look at the first-row cell; a column width
            // always overrides the cell.
            if (columnWidth == null || columnWidth.isUnitTwo()) {

                // Column has auto inline size.
                TableCellBox cell = null;
                // The first row may have fewer cells than there are columns; the extra columns
                // count as auto.
                if (i < columnEntries.size()) {
                    cell = (TableCellBox) columnEntries.get(i);
                }

                // Columns without a width from the column or the first-row cell
                // share the remaining inline size.
                boolean isFlexitem = true;
                if (cell != null) {
                    CssValue cellInlineSize = cell.getWidthLength();
                    if (!cellInlineSize.isUnitTwo()) {
                        isFlexitem = false;

                        int columnSpan = cell.getColumnSpan();
                        // A spanning first-row cell splits its width evenly across its columns
                        // after removing the gaps between them, e.g. width 300, span 3, gap 10
                        // gives (300 - 20) / 3 = 93.33 each, plus border and padding.
                        float columnSpacingWidth = (columnSpan - 1) * tracks.getGap();
                        width = resolveTrackWidth(cell, cellInlineSize, workingWidth);

                        applyFixedWidth(track, (width + cell.getBorderPaddingWidth(false,
                                workingWidth) - columnSpacingWidth) / (float) columnSpan, cellInlineSize, columnSpan);
                        remainingWidth -= track.getWidth();
                    }
                }
                if (isFlexitem) {
                    flexitemCount++;
                }
            } else {
                width = columnWidth.resolve(totalWidth);
                applyFixedWidth(track, width, columnWidth, 1);
                remainingWidth -= track.getWidth();
            }
        }

        // Leftover width is shared among auto columns only when there is a real positive
        // remainder.
        if (flexitemCount > 0 && FloatUtils.isSignificantlyGreater(remainingWidth, 0f)) {
            // Distribute remaining inline size to columns without a width.
            growAutoItems(tracks, remainingWidth, flexitemCount);
        }
    }

    private float resolveTrackWidth(TableCellBox cell, CssValue cellInlineSize, float workingWidth) {
        float columnWidth;
        if (cellInlineSize.isPixels()) {
            columnWidth = cell.applyBoxSizing(cellInlineSize.number, false, workingWidth);
        } else if (cellInlineSize.isPercentOrCalc()) {
            float cellInlineSizeValue = cellInlineSize.resolve(workingWidth);
            columnWidth = cell.applyBoxSizing(cellInlineSizeValue, false, workingWidth);
        } else {
            // Un-measurable inline size. Use 0.
            columnWidth = 0f;
        }
        return columnWidth;
    }

    private void applyFixedWidth(TableColumn track, float width, CssValue columnWidth, int columnSpan) {
        track.setVerticalAlign(columnWidth);
        track.setWidth(width);
        track.setSpan(columnSpan);
        track.setMinWidth(width);
        track.setMaxWidth(width);
        track.setSpecifiedWidth(width);
    }

    private void growAutoItems(TrackList tracks, float remaining, int flexCount) {
        // Distribute the remaining inline size equally among the columns with auto width.
        for (int i = 0; i < tracks.getTrackCount() && flexCount > 0; i++) {
            TableColumn track = tracks.getTrack(i);
            // Only auto columns grow; columns whose preference came from a width are skipped and
            // use no share.
            if (!track.getVerticalAlign().isUnitTwo()) {
                continue;
            }
            // Dividing by the count left, and then subtracting, gives equal shares whose sum
            // matches the remainder, e.g. 10 over 3 columns gives 3.33, 3.33, 3.33.
            float extraWidth = remaining / flexCount;
            float newMinWidth = track.getWidth() + extraWidth;
            track.setWidth(newMinWidth);
            track.setMinWidth(newMinWidth);
            track.setMaxWidth(newMinWidth);
            flexCount--;
            remaining -= extraWidth;
        }
    }

    /**
     * <p>
     * Distribute the remaining inline size to columns according to the following sequential rules:
     * </p>
     * <ul> <li>grow percentage columns proportionally, up to their specified inline size;</li>
     * <li>grow fixed inline size columns up to their specified inline size, weighted by
     * specified minus min inline size;</li>
     * <li>grow auto columns up to their max inline size, weighted by average minus min
     * inline size;</li>
     * <li>grow auto columns weighted by their max inline size;</li>
     * <li>grow fixed inline size columns weighted by their specified inline size;</li>
     * <li>grow percentage columns proportionally;</li>
     * <li>distribute the rest equally among all columns.</li>
     * </ul>
     */
    private void distributeRemaining(TrackList tracks, float remainingWidth) {

        // Grow percentage columns up to their specified inline size.
        remainingWidth = distributeIteratively(proportionalRule, tracks, remainingWidth);

        // Grow fixed inline size columns up to their specified inline size.
        remainingWidth = distributeIteratively(shrinkRule, tracks, remainingWidth);

        // Grow auto columns up to their max inline size.
        remainingWidth = distributeIteratively(growRule, tracks, remainingWidth);

        // Grow auto columns weighted by their max inline size.
        remainingWidth = distributeIfPositive(clampRule, tracks, remainingWidth);

        // Grow fixed inline size columns weighted by their specified inline size.
        remainingWidth = distributeIfPositive(stretchRule, tracks, remainingWidth);

        // Grow percentage columns proportionally.
        remainingWidth = distributeIfPositive(proportionalRule, tracks, remainingWidth);

        // Distribute whatever is left equally among all columns.
        distributeEvenly(tracks, remainingWidth);
    }

    /**
     * Distribute remaining inline size among columns according to the specified distribution rule, if
     * such remaining is positive.
     *
     * @param rule      Rule to apply in order to select which columns must
     *                  participate in the distribution, and with which weight.
     * @param remaining Remaining inline size to distribute.
     * @return Remaining inline size after distribution.
     */
    private float distributeIfPositive(DistributionRule rule, TrackList tracks, float remaining) {
        // Unbounded single pass: column limits are ignored and every eligible column with positive
        // weight grows.
        return remaining <= 0f || tracks.getTrackCount() == 0 ? remaining : distributeByRule(rule, tracks, remaining, false);
    }

    /**
     * Distribute the specified remaining inline size among columns according to the specified
     * distribution rule, repeated times while there is remaining width and any column is growing,
     * respecting the specified weights and bounded by the rule's limits.
     *
     * @param tracks    Computed column structure.
     * @param rule      Rule to apply in order to select which columns must
     *                  participate in the distribution, with which weight and up to which limit.
     * @param remaining Remaining inline size to distribute.
     * @return Remaining inline size after distribution.
     */
    private float distributeIteratively(DistributionRule rule, TrackList tracks, float remaining) {

        if (remaining <= 0f || tracks.getTrackCount() == 0) {
            return remaining;
        }
        float lastRemaining;

        do {
            // Distribute remaining inline size to columns according to the specified rule up to max.
            lastRemaining = remaining;
            remaining = distributeByRule(rule, tracks, remaining, true);
        }
        // While there is distributable inline size remaining and some column grows, retry to distribute.
        while (remaining > 0f && lastRemaining > remaining);
        return remaining;
    }

    /**
     * Implement a single run of the distribution respecting the rule passed as argument.
     *
     * @param tracks    Computed column structure.
     * @param rule      Rule to apply in order to select which columns must
     *                  participate in the distribution, with which weight and up to which limit.
     * @param remaining Table inline size remaining to be distributed in the current run.
     * @param boundAdd  Whether or not inline size increments are bounded by the rule's
     *                  limit minus current column inline size.
     * @return Remaining table inline size after distribution.
     */
    private float distributeByRule(DistributionRule rule, TrackList tracks, float remaining, boolean boundAdd) {

        float totalWidth = 0f;
        int columnCount = tracks.getTrackCount();

        // First loop, calculate sum of weights of interest columns.
        for (int i = columnCount - 1; i >= 0; ) {
            TableColumn column = tracks.getTrack(i--);
            if (rule.isEligible(column)) {
                float extent = boundAdd ? rule.limit(column) : 1f;
                // In bounded passes columns already at their limit add no weight, so the shares of
                // the others are not reduced by them.
                if (!boundAdd || extent > column.getWidth()) {
                    float forEtoLast = rule.weight(column);
                    if (forEtoLast > 0f) {
                        totalWidth += forEtoLast;
                    }
                }
            }
        }

        // With no positive weight, nothing is distributed and the whole remainder is returned;
        // this also guards the division below.
        if (!(totalWidth > 0f)) {
            return remaining;
        }

        float lastValue;
        float forEtoCurrent = 0f;
        float totalWidthAdded = 0f;
        float distributedWidth = 0f;
        columnCount = tracks.getTrackCount();

        for (int i = 0; i < columnCount; ) {
            TableColumn column = tracks.getTrack(i++);
            float extent;
            if (boundAdd) {
                extent = rule.limit(column) - column.getWidth();
            } else {
                extent = 1f;
            }
            if (rule.isEligible(column) && extent > 0f) {
                float forEtoLast = rule.weight(column);
                if (forEtoLast > 0f) {
                    forEtoCurrent += forEtoLast;
                    lastValue = totalWidthAdded;
                    // Cumulative shares avoid rounding drift, as in distributeExtraWidth. With
                    // bounding, a column gets at most its limit minus its width, and the cut
                    // amount stays in the remainder.
                    totalWidthAdded = remaining * forEtoCurrent / totalWidth;
                    float toAdd = totalWidthAdded - lastValue;
                    if (boundAdd && extent < toAdd) {
                        toAdd = extent;
                    }

                    column.setWidth(column.getWidth() + toAdd);
                    distributedWidth += toAdd;
                }
            }
        }
        return remaining - distributedWidth;
    }

    /**
     * Distributes remaining inline size among all columns equally. Works only if such inline size is
     * greater than 0f.
     *
     * @param tracks    Computed column structure.
     * @param remaining Table inline size remaining.
     */
    private void distributeEvenly(TrackList tracks, float remaining) {

        // Amounts that are zero or not significant are ignored so tiny rounding errors do not
        // change widths.
        if (!FloatUtils.isSignificantlyGreater(remaining, 0f)) {
            return;
        }

        int columnCount = tracks.getTrackCount();
        for (int colno = 0; colno < columnCount; colno++) {

            TableColumn track = tracks.getTrack(colno);
            // Dividing by the columns still left gives equal shares, e.g. 9 over 3 columns gives 3
            // each, with any float error going to the last column.
            float toAdd = remaining / (columnCount - colno);
            track.setWidth(track.getWidth() + toAdd);
            remaining -= toAdd;
        }
    }

    /**
     * Apply the width, min-width and max-width of each column's styles to the column.
     *
     * @param tracks Computed column structure.
     */
    private void applyItemWidths(TrackList tracks, float totalWidth) {
        for (int i = 0; i < tracks.getTrackCount(); i++) {
            applyItemWidth(tracks.getTrack(i), totalWidth);
        }
    }

    private void applyItemWidth(TableColumn track, float totalWidth) {

        ComputedCSSStyleDeclaration style = track.getStartStyle();

        CssValue specifiedWidth = lengthOf(style, CssProperty.WIDTH);
        CssValue minWidthValue = lengthOf(style, CssProperty.MIN_WIDTH);
        CssValue maxWidthValue = lengthOf(style, CssProperty.MAX_WIDTH);

        // If the start style sets no width, min-width or max-width, the end style is tried
        // instead; only when both are unconstrained is the column left alone.
        if (isUnconstrained(specifiedWidth, minWidthValue, maxWidthValue)) {
            style = track.getEndStyle();
            specifiedWidth = lengthOf(style, CssProperty.WIDTH);
            minWidthValue = lengthOf(style, CssProperty.MIN_WIDTH);
            maxWidthValue = lengthOf(style, CssProperty.MAX_WIDTH);
        }

        if (isUnconstrained(specifiedWidth, minWidthValue, maxWidthValue)) {
            // Unconstrained width.
            return;
        }

        float minWidth = 0f;
        float maxWidth = 0f;
        float specWidth = 0f;

        if (specifiedWidth != null && !specifiedWidth.isKeywordAlt()) {
            specWidth = specifiedWidth.resolve(totalWidth);
        }
        if (minWidthValue != null && !minWidthValue.isKeywordTwoB()) {
            minWidth = minWidthValue.resolve(totalWidth);
        }
        if (maxWidthValue != null && !maxWidthValue.isKeywordOneB()) {
            maxWidth = maxWidthValue.resolve(totalWidth);
            // A max width caps the specified width and replaces it, so the specified width never
            // goes above max-width. A missing width counts as 0 here, so the result is 0 as well.
            maxWidth = Math.min(maxWidth, specWidth);
            specWidth = maxWidth;
        }

        // The column style goes through the same path as a single cell, so column widths and cell
        // widths are merged by the same max rules.
        applyWidthBounds(track, minWidth, maxWidth, specWidth, specifiedWidth);
    }

    private boolean isUnconstrained(CssValue specifiedWidth, CssValue minWidthValue, CssValue maxWidthValue) {
        return (specifiedWidth == null || specifiedWidth.isKeywordAlt()) &&
                (minWidthValue == null || minWidthValue.isKeywordTwoB()) &&
                (maxWidthValue == null || maxWidthValue.isKeywordOneB());
    }

    /**
     * A missing style gives null, which every caller treats as unconstrained.
     */
    private CssValue lengthOf(ComputedCSSStyleDeclaration style, CssProperty property) {
        if (style == null) {
            return null;
        }

        return this.toolkit.getLengthFactory().resolveProperty(style, property);
    }

    /**
     * Object used as a structure to hold temporary cell's lists to be delivered to the method that
     * distributes cell width in spanned cells.
     */
    static final class SpanGroups {
        public ArrayList<SpanEntry> minEntries = new ArrayList<>();
        public ArrayList<SpanEntry> maxEntries = new ArrayList<>();
    }

    /**
     * Container object to a cell spanning more than one column whose width is to be calulated within
     * a span layout.
     *
     * @see WidthResolver#distributeSpanExtras(ArrayList, TrackList, boolean)
     */
    static final class SpanEntry implements Comparable<SpanEntry> {

        private final TableCellBox item;
        private final float width;
        private final int order;
        private final int span;

        public SpanEntry(TableCellBox item, float width) {
            this.item = item;
            this.width = width;

            this.order = item.getStartColumn();
            this.span = item.getColumnSpan();
        }

        @Override
        public int compareTo(SpanEntry other) {
            // Ordering is by span first, then by start column; the difference is safe because both
            // are small non-negative column numbers.
            int spanDiff = this.span - other.span;
            if (spanDiff != 0) {
                return spanDiff;
            }
            return this.order - other.order;
        }

        public TableCellBox getItem() {
            return this.item;
        }

        public float getWidth() {
            return this.width;
        }
    }

    /**
     * Rule used by the methods that distribute remaining inline size: selects the participating
     * columns, gives their weights and their limits.
     */
    private static abstract class DistributionRule {
        /**
         * Get the weight of the specified column to balance the distribution.
         *
         * @param column Column to retrieve the weight.
         * @return Relative weight of the specified column.
         */
        abstract float weight(TableColumn column);

        /**
         * Determine which columns should be considered by the inline size distribution algorithm.
         *
         * @param column Column to verify its participation.
         * @return Whether or not the specified column should be considered.
         */
        abstract boolean isEligible(TableColumn column);

        /**
         * Get the maximum width allowed to be accepted by the column after distribution. Only used
         * by bounded distributions.
         *
         * @param column Column to retrieve the max column inline size.
         * @return Max width of the specified column.
         */
        float limit(TableColumn column) {
            // By default columns grow up to their specified width; the auto rules use the max
            // width instead.
            return column.getSpecifiedWidth();
        }
    }

    // ----------------------------------------------------------------------------------------------------------------

    private static class ProportionalRule extends DistributionRule {
        private ProportionalRule() {
            super();
        }

        @Override
        float weight(TableColumn column) {
            // The percentage is split over the spanned columns, e.g. 30 across span 3 weighs 10
            // per column.
            return column.getVerticalAlign().number / column.getSpan();
        }

        @Override
        boolean isEligible(TableColumn column) {
            return column.getVerticalAlign().isPercentOrCalc();
        }
    }

    private static class ShrinkRule extends DistributionRule {
        private ShrinkRule() {
            super();
        }

        @Override
        float weight(TableColumn column) {
            // Weight is the room between the min and the specified width, so columns already at
            // their specified width get nothing in the bounded pass.
            return column.getSpecifiedWidth() - column.getMinWidth();
        }

        @Override
        boolean isEligible(TableColumn column) {
            return column.getVerticalAlign().isPixels();
        }
    }

    private static class StretchRule extends DistributionRule {
        private StretchRule() {
            super();
        }

        @Override
        float weight(TableColumn column) {
            return column.getSpecifiedWidth();
        }

        @Override
        boolean isEligible(TableColumn column) {
            return column.getVerticalAlign().isPixels();
        }
    }

    private static class GrowRule extends DistributionRule {
        private GrowRule() {
            super();
        }

        @Override
        float weight(TableColumn column) {
            return column.getAverageWidth() - column.getMinWidth();
        }

        @Override
        boolean isEligible(TableColumn column) {
            return column.getVerticalAlign().isUnitTwo();
        }

        @Override
        float limit(TableColumn column) {
            return column.getMaxWidth();
        }
    }

    private static class ClampRule extends DistributionRule {
        private ClampRule() {
            super();
        }

        @Override
        float weight(TableColumn column) {
            // Weight at least 1f, so columns with no max inline size still participate.
            return Math.max(column.getMaxWidth(), 1f);
        }

        @Override
        boolean isEligible(TableColumn column) {
            return column.getVerticalAlign().isUnitTwo();
        }

        @Override
        float limit(TableColumn column) {
            return column.getMaxWidth();
        }
    }
}
