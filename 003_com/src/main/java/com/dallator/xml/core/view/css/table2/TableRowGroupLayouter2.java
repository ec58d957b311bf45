/*
 * Lays out and paginates a table row group as a formatter. layout() first regroups split twins and
 * prepares collapsed borders. It then runs layoutRows, which places each section below the
 * previous one, checks for page breaks before and after each section and records a BreakPosition.
 * While splitting stays enabled, findBreakRow looks for the first body row that would overrun the
 * remaining height of an undividable container, forces a break there and triggers a second pass. A
 * definite height larger than the content is finally spread over the sections, followed by a third
 * pass. The repeated flag is written by every layoutRows call and read through getRepeated.
 */
package com.dallator.xml.core.view.css.table2;

import com.dallator.util.FloatUtils;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.BaseFormatter;
import com.dallator.xml.core.view.css.block.BreakPosition;
import com.dallator.xml.core.view.css.block.FormatterFactory;
import com.dallator.xml.core.view.css.pagination.BreakResult;
import com.dallator.xml.core.view.css.pagination.BreakTwins;
import com.dallator.xml.core.view.css.pagination.LayoutTask;
import com.dallator.xml.core.view.css.pagination.PageBoxUpdater;
import com.dallator.xml.core.view.css.pagination.PageBreakResolver;

import java.util.ArrayList;

/**
 * Handles the pagination and layout of a row group.
 */
public class TableRowGroupLayouter2 extends BaseFormatter {

    private final TableBox rowGroup;

    private final ViewRoot viewRoot;

    /**
     * True only during the first layoutRows pass of layout(); in that pass, reaching the end of
     * the children lets layoutRows pull further rows from the next twin through findNextRow.
     */
    private boolean repeated;

    public TableRowGroupLayouter2(TableBox rowGroup) {
        super(rowGroup);
        this.rowGroup = rowGroup;
        this.viewRoot = rowGroup.getViewRoot();
    }


    /**
     * NONE means no row overran the container, BREAK_PERFORMED means a break was created and
     * applied, and TOPMOST_OVERLAP means a row overran but no break was made.
     */
    enum SplitResult {NONE, TOPMOST_OVERLAP, BREAK_PERFORMED}


    @Override
    public void layout(float y) {
        // Split state from any previous layout is cleared so each call starts unsplit and with
        // splitting allowed.
        rowGroup.setHasBeenSplit(false);
        setSplitEnabled(true);
        setHasBeenSplit(false);
        setBreakPosition(BreakPosition.SPLIT_NONE);
        TableLayouter tableLayouter = rowGroup.getSharedTableData();
        float vSpace = tableLayouter.getVerticalSpacing();
        PageBreakResolver breakResolver = viewRoot.getPaginationToolkit();
        // Twins are rearranged before anything is laid out, because this changes which sections
        // rowGroup holds.
        arrangeTwins(breakResolver);
        prepareSplit();
        float rowWidth = tableLayouter.getTableMinWidth(rowGroup, rowGroup.getContainingBlock().width);
        // Child y positions start one vertical spacing below y; firstRow only marks where forced
        // layout begins, and earlier rows are laid out again only if they still need layout.
        layoutRows(rowWidth, y + vSpace, rowGroup.findEdgeSection(true, false), true, tableLayouter);
        // A cleared split flag means the first pass decided the whole table must move to a new
        // page, so later passes are skipped.
        if (!isSplitEnabled()) {
            return;
        }
        // findBreakRow may already have applied a break by the time the undividable check below
        // runs.
        RowGroupBox breakRow = findBreakRow(rowGroup, y, breakResolver);
        if (!viewRoot.getCSSLayouter().isInsideUndividable(rowGroup)) {
            setSplitEnabled(false);
            setBreakPosition(BreakPosition.SPLIT_BEFORE);
            return;
        }
        // The second pass forces layout from the row where the break was made, with repeated false
        // so no rows are pulled from twins.
        if (breakRow != null) {
            layoutRows(rowWidth, y + vSpace, breakRow, false, tableLayouter);
        }
        // The third pass restarts at the first section so the extra heights set by
        // distributeHeight take effect.
        if (shouldFillHeight()) {
            distributeHeight();
            layoutRows(rowWidth, y + vSpace, rowGroup.findEdgeSection(true, false), false, tableLayouter);
        }
    }

    /**
     * The first twin discards cached collapsed borders, while later twins register theirs; the
     * border model is applied in both cases.
     */
    private void prepareSplit() {
        if (rowGroup.isFirstTwin()) {
            rowGroup.invalidateCollapsedBorders();
        } else {
            rowGroup.registerCollapsedBorders();
        }
        rowGroup.applyBorderModel();
    }

    /**
     * y is measured inside rowGroup and starts at vSpace, while yStart is the group's document
     * position; each section's layout limit is yStart + y + footerHeight, so footer space is
     * reserved below every body row.
     */
    private void layoutRows(float tableWidth, float yStart, RowGroupBox firstRow, boolean repeated, TableLayouter tableLayouter) {
        this.repeated = repeated;
        float vSpace = tableLayouter.getVerticalSpacing();
        float hSpace = tableLayouter.getHorizontalSpacing();
        float contentWidth = tableWidth - 2 * hSpace;
        viewRoot.getBoxSizeToolkit().layoutBox(rowGroup);
        rowGroup.setHasBeenSplit(false);
        setBreakPosition(BreakPosition.SPLIT_NONE);
        // Footers are laid out first so their height is known before any body row is placed.
        float footerHeight = layoutFooter(contentWidth);
        RowGroupBox row = rowGroup.findEdgeSection(true, false);
        float y = vSpace;
        RowGroupBox bodyRow = row, previousRow = null;
        float bodyStartY = y;
        // Counts consecutive iterations on the same row, which bounds how often the repeated pass
        // may rewind to an unfinished body row.
        int sameRowCount = 0;
        boolean started = false;
        PageBreakResolver breakResolver = viewRoot.getPaginationToolkit();
        boolean isBreakBlocked = breakResolver.isBreakBlocked(rowGroup);
        BreakPosition lastBreakPosition = BreakPosition.SPLIT_NONE;
        while (true) {
            // The end of the children has been reached.
            if (row == null) {
                // A body row that reported any break position means the group was split inside.
                if (lastBreakPosition != BreakPosition.SPLIT_NONE) {
                    setBreakPosition(BreakPosition.SPLIT_INSIDE);
                    break;
                }
                if (getBreakPosition() != BreakPosition.SPLIT_NONE) {
                    break;
                }
                // In the first pass, more rows are requested from following twins; if the last
                // body row of this group is still not fully laid out, layout rewinds to it and its
                // start y instead. After the tenth consecutive revisit of the same row, a warning
                // is logged and the pulled row is kept.
                if (this.repeated) {
                    row = findNextRow(y, yStart);
                    if (bodyRow != null && bodyRow.getLayoutState() != UpdateLevel.NORMAL && bodyRow.getTable() == rowGroup) {
                        if (sameRowCount < 10) {
                            row = bodyRow;
                            y = bodyStartY;
                        } else {
                            viewRoot.getLog().warning("Interrupted repeating layout of table row group.");
                        }
                    }
                }
                if (row == null) {
                    setBreakPosition(BreakPosition.SPLIT_NONE);
                    break;
                }
            }
            if (previousRow == row) {
                sameRowCount++;
            } else {
                sameRowCount = 0;
            }
            previousRow = row;
            if (row == firstRow) {
                started = true;
            }
            // Rows before firstRow that are already laid out are skipped here; they still advance
            // y below.
            if (started || row.getLayoutState().isAtLeast(UpdateLevel.NEED_LAYOUT)) {
                // Break check before the row: an optional break without a barrier is applied at
                // once through PageBoxUpdater.
                if (!isBreakBlocked && breakResolver.isBreakAllowed(row)) {
                    BreakResult breakResult = breakResolver.resolveBreak(row, true);
                    if (breakResult != null && !breakResult.isMustBreak() && !PageBreakResolver.hasBreakBarrier(breakResult.getBreakBox())) {
                        PageBoxUpdater pbu = new PageBoxUpdater(viewRoot);
                        pbu.setAnalysisResult(breakResult);
                        pbu.execute();
                        // Past the first child and inside an undividable container, the loop stops
                        // and keeps the current break position.
                        if (row != rowGroup.getFirstChild() && viewRoot.getCSSLayouter().isInsideUndividable(rowGroup)) {
                            break;
                        }
                        setSplitEnabled(false);
                        setBreakPosition(BreakPosition.SPLIT_BEFORE); // Table requires new page
                        break;
                    }
                }
                // Once the footer itself is laid out in flow, its height is no longer reserved
                // below it.
                if (row.isFooterGroup()) {
                    footerHeight = 0;
                }
                RowGroupBox prev = row.getPreviousGroup();
                viewRoot.getCSSLayouter().layoutBox(row, hSpace, y, contentWidth, yStart + y + footerHeight);
                // Layout can remove the row from the tree, which leaves its view root null; the
                // loop then continues with whatever now follows the previous group, or ends if
                // there was none.
                if (row.getViewRoot() == null) {
                    row = (prev != null ? prev.getNextGroup() : null);
                    continue;
                }
                if (!rowGroup.isInsideLayoutedUndividableContainer(PageContainerBox.BreakType.NEXT)) {
                    setSplitEnabled(false);
                    setBreakPosition(BreakPosition.SPLIT_BEFORE); // Table requires new page
                    break;
                }
                // Only body rows turn their own break position into the group's position.
                if (row.isBodyGroup()) {
                    lastBreakPosition = row.getFormatter().getBreakPosition();
                    switch (lastBreakPosition) {
                        case SPLIT_BEFORE:
                            // A SPLIT_BEFORE that keeps splitting enabled, or that comes from a
                            // row of another table, falls through and is treated as SPLIT_INSIDE.
                            if (!row.getFormatter().isSplitEnabled() && row.getTable() == rowGroup) {
                                setSplitEnabled(false);
                                setBreakPosition(BreakPosition.SPLIT_BEFORE); // Table requires new page
                                break;
                            }
                        case SPLIT_INSIDE:
                        case SPLIT_AFTER:
                            setBreakPosition(BreakPosition.SPLIT_INSIDE);
                            break;
                        default:
                            setBreakPosition(BreakPosition.SPLIT_NONE);
                            break;
                    }
                    if (getBreakPosition() == BreakPosition.SPLIT_BEFORE) {
                        break;
                    }
                }
                // Break check after the row: y is advanced past the row before stopping, so the
                // content height includes it.
                if (!isBreakBlocked && breakResolver.isBreakAllowed(row)) {
                    BreakResult breakResult = breakResolver.resolveBreak(row, false);
                    if (breakResult != null && !breakResult.isMustBreak()) {
                        PageBoxUpdater pbu = new PageBoxUpdater(viewRoot);
                        pbu.setAnalysisResult(breakResult);
                        pbu.execute();
                        setBreakPosition(BreakPosition.SPLIT_AFTER);
                        y += row.getMarginBoxHeight() + vSpace;
                        break;
                    }
                }
            }
            // A row owned by another table means the rows of this group are exhausted here, which
            // counts as a split inside.
            if (row.getTable() != rowGroup) {
                setBreakPosition(BreakPosition.SPLIT_INSIDE);
                break;
            }
            if (row.hasBeenSplit()) {
                rowGroup.setHasBeenSplit(true);
            }
            // The start of the latest body row is remembered so the repeated pass can rewind to
            // it.
            if (row.isBodyGroup()) {
                bodyStartY = y;
                bodyRow = row;
            }
            y += row.getMarginBoxHeight() + vSpace;
            row = row.findAdjacentGroup(true, false);
        }
        if (isSplitEnabled()) {
            RowGroupBox last = rowGroup.getLastSection();
            // A trailing footer that still needs layout is placed at the current y and added to
            // the height.
            if (last != null && last.isFooterGroup()) {
                if (last.getLayoutState() != UpdateLevel.NORMAL) {
                    viewRoot.getCSSLayouter().layoutBox(last, hSpace, y, contentWidth, yStart + y + footerHeight);
                    y = y + last.getMarginBoxHeight() + vSpace;
                }
            }
            if (rowGroup.hasCollapsedBorders()) {
                rowGroup.applyBorderModel();
            }
        }
        rowGroup.updateContentWidth(tableWidth);
        // With no sections the content height is zero, even though y started at vSpace.
        rowGroup.updateContentHeight(rowGroup.getFirstSection() != null ? y : 0);
    }

    boolean getRepeated() {
        return repeated;
    }

    /**
     * Lay out the footers if needed.
     *
     * @param contentWidth The width of the footer row group.
     * @return The aggregated height of all footers.
     */
    private float layoutFooter(float contentWidth) {
        // Outside paged media, footers only matter when the group lies in an undividable
        // container.
        if (!viewRoot.isPagedMedia() && rowGroup.getUndividableContainer(PageContainerBox.BreakType.NEXT) == null) {
            return 0;
        }
        RowGroupBox firstFooter = rowGroup.getFirstFooter();
        if (firstFooter != null) {
            RowGroupBox box = firstFooter;
            do {
                // The state is set to NEED_LAYOUT again after layout so the footer is laid out
                // once more when layoutRows reaches it in flow.
                box.setLayoutState(UpdateLevel.NEED_LAYOUT);
                viewRoot.getCSSLayouter().layoutBox(box, 0, 0, contentWidth, 0);
                box.setLayoutState(UpdateLevel.NEED_LAYOUT);
                box = box.findSiblingGroup(true);
            } while (box != null);
            return rowGroup.getSectionHeight(BoxSection.FOOTER);
        }
        return 0;
    }

    /**
     * When splitting is allowed, it walks forward to the last consecutive twin that allows
     * splitting, then back toward rowGroup, giving each twin without body rows the bodies of its
     * next twin and emptying emptied later twins. For twins A, B and C where B has no body rows, B
     * receives C's bodies before A is handled.
     */
    private void arrangeTwins(PageBreakResolver breakResolver) {
        if (breakResolver.allowsSplit(rowGroup)) {
            TableBox current = rowGroup;
            while (current.hasNextTwin() && breakResolver.allowsSplit(current.getNextTwin())) {
                current = (TableBox) current.getNextTwin();
            }
            TableBox next = current;
            while (true) {
                current = next;
                if (current == rowGroup)
                    break;
                next = (TableBox) current.getPreviousTwin();
                mergeNextTwin(current);
                detachChildren(current);
            }
            mergeNextTwin(rowGroup);
        }
        // Runs whether or not splitting is allowed, but only empties rowGroup when it has a
        // previous twin and no body row.
        detachChildren(rowGroup);
    }

    private void mergeNextTwin(TableBox twin) {
        // Only a twin without body rows takes over the body range, from the first to the last
        // body, of its next twin.
        if (twin.hasNextTwin() && twin.getFirstBodyRow() == null) {
            detachChildren(twin);
            TableBox nextTwin = (TableBox) twin.getNextTwin();
            RowGroupBox firstRow = nextTwin.getFirstBody();
            if (firstRow != null) {
                twin.appendChildren(firstRow, nextTwin.getLastBody());
            }
        }
    }

    private void detachChildren(TableBox twin) {
        // The first twin is never emptied, only later ones that lack body rows.
        if (twin.hasPreviousTwin() && twin.getFirstBodyRow() == null) {
            while (twin.hasChildren()) {
                twin.getFirstChild().detachSingle();
            }
        }
    }

    /**
     * Each round creates a non-pullable split at startY, lays it out and returns the resulting row
     * group. It stops when no split can be made, or when the next twin stays the same or the twin
     * count does not drop, which prevents an endless loop.
     */
    private RowGroupBox findNextRow(float startY, float yInDocument) {
        PageBreakResolver breakResolver = viewRoot.getPaginationToolkit();
        BlockBox nextTwin = rowGroup.getNextTwin();
        int lastChildCount = rowGroup.getTwinCount();
        while (nextTwin != null) {
            BreakTwins createBreak = breakResolver.createSplitAt(rowGroup, yInDocument, startY, Integer.MAX_VALUE);
            if (createBreak == null)
                break;
            createBreak.setPullable(false);
            LayoutTask layoutTask = new LayoutTask(viewRoot);
            layoutTask.setPositionInfo(createBreak);
            layoutTask.execute();
            RowGroupBox s = (RowGroupBox) layoutTask.getResult();
            if (s != null) {
                return s;
            }
            BlockBox nextNextTwin = rowGroup.getNextTwin();
            int currentChildCount = rowGroup.getTwinCount();
            if (nextNextTwin == nextTwin || currentChildCount >= lastChildCount)
                break;
            nextTwin = nextNextTwin;
            lastChildCount = currentChildCount;
        }
        return null;
    }

    /**
     * Returns the row group in which a break was performed so that it does not overlap the undividable container,
     * or null if no such break was made.
     */
    public RowGroupBox findBreakRow(TableBox rowGroup, float startY, PageBreakResolver breakResolver) {
        // No break is searched when breaking inside is not allowed or breaks are blocked for this
        // group.
        if (!breakResolver.allowsBreakInside(rowGroup)) {
            return null;
        }
        if (breakResolver.isBreakBlocked(rowGroup)) {
            return null;
        }
        PageContainerBox undividableContainer = rowGroup.getUndividableContainer(PageContainerBox.BreakType.NEXT);
        // The container must be the layouter's current container for its break type and must not
        // be past the NEED_LAYOUT state.
        if (undividableContainer != null && undividableContainer == viewRoot.getCSSLayouter().getContainer(undividableContainer.getBreakType())) {
            if (!undividableContainer.getLayoutState().isAfter(UpdateLevel.NEED_LAYOUT)) {
                float containerHeight = getRemainingContainerHeight(startY);
                // Rows are scanned only when the content is taller than the height left in the
                // container.
                if (FloatUtils.isSignificantlyGreater(rowGroup.getContentBoxHeight(), containerHeight)) {
                    float footerHeight = rowGroup.getSectionHeight(BoxSection.FOOTER);
                    // Since && binds tighter than ||, rows are scanned if break-inside is not an
                    // always-break value, or the group is the topmost class A box, or both the
                    // header plus footer height fits and the page area is not significantly taller
                    // than the content.
                    if (!PageBreakResolver.isAlwaysBreak(breakResolver.getEffectiveBreakInside(rowGroup))
                            || rowGroup.isTopMostClassABox(undividableContainer.getBreakType())
                            || !FloatUtils.isSignificantlyGreater(rowGroup.getSectionHeight(BoxSection.HEADER) + footerHeight, containerHeight)
                            && !FloatUtils.isSignificantlyGreater(undividableContainer.getPageAreaHeight(), rowGroup.getContentBoxHeight())) {
                        RowGroupBox row = rowGroup.getFirstBody();
                        // Only one break per row group.
                        while (row != null) {
                            // The group's bottom margin is added to the remaining height; the
                            // first row that returns anything but NONE ends the search.
                            SplitResult result = checkRowOverlap(row, undividableContainer, containerHeight + rowGroup.getMarginBottom(), footerHeight, breakResolver);
                            if (result != SplitResult.NONE) {
                                return result == SplitResult.BREAK_PERFORMED ? row : null;
                            }
                            row = row.findSiblingGroup(true);
                        }
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Finds the first row that overlaps the available height (including the footers) and tries to break there.
     */
    private SplitResult checkRowOverlap(RowGroupBox rowGroup, PageContainerBox undividableContainer, float containerHeight, float footerHeight, PageBreakResolver breakResolver) {
        // Each row's bottom is the group offset plus the row offset plus its height, compared with
        // the footer added. For example, offsets 100 and 40, height 30 and footer 20 give 190,
        // which overruns a container height of 180.
        if (FloatUtils.isSignificantlyGreater(rowGroup.getBoxOffsetY() + rowGroup.getContentBoxHeight() + footerHeight, containerHeight)) {
            TableRowBox2 row = rowGroup.getFirstRow();
            while (row != null) {
                float rowOuterHeight = row.getContentBoxHeight();
                if (FloatUtils.isSignificantlyGreater(rowGroup.getBoxOffsetY() + row.getBoxOffsetY() + rowOuterHeight + footerHeight, containerHeight)) {
                    // No break is created when the row's break-inside is an always-break value,
                    // the row plus footer exceeds a whole page area, or the row is already
                    // topmost.
                    if (PageBreakResolver.isAlwaysBreak(breakResolver.getEffectiveBreakInside(row)) || FloatUtils.isSignificantlyGreater(rowOuterHeight + footerHeight, undividableContainer.getPageAreaHeight()) || row.isTopMostClassABox(undividableContainer.getBreakType())) {
                        return SplitResult.TOPMOST_OVERLAP;
                    }
                    // A null result from createBreakFor still ends the search, as TOPMOST_OVERLAP.
                    BreakResult breakResult = breakResolver.createBreakFor(row, undividableContainer.getBreakType());
                    if (breakResult != null) {
                        PageBoxUpdater pbu = new PageBoxUpdater(viewRoot);
                        pbu.setAnalysisResult(breakResult);
                        pbu.execute();
                        return SplitResult.BREAK_PERFORMED;
                    }
                    return SplitResult.TOPMOST_OVERLAP;
                }
                row = row.getNextSiblingRow();
            }
        }
        return SplitResult.NONE;
    }

    private boolean shouldFillHeight() {
        // Filling applies only to the last twin with children and a non-auto height, when the
        // content is significantly shorter than that height.
        return rowGroup.hasChildren() && !rowGroup.getHeightLength().isAuto() && rowGroup.isLastTwin() && FloatUtils.isSignificantlyLess(rowGroup.getContentHeight(), rowGroup.getHeight());
    }

    private void distributeHeight() {
        // Sections without a defined height share the extra height equally; only when every
        // section has one is it spread by row count.
        ArrayList<RowGroupBox> sections = collectRows();
        if (sections == null) {
            distributeByChildCount();
        } else {
            distributeEvenly(sections);
        }
    }

    /**
     * Returns null instead of an empty list when every section has a defined height.
     */
    private ArrayList<RowGroupBox> collectRows() {
        RowGroupBox child = rowGroup.getFirstSection();
        ArrayList<RowGroupBox> sections = null;
        while (child != null) {
            if (!child.isHeightAsDefined()) {
                if (sections == null) {
                    sections = new ArrayList<RowGroupBox>();
                }
                sections.add(child);
            }
            child = child.getNextGroup();
        }
        return sections;
    }

    /**
     * Each section gets a share proportional to its visible row count, or to its child count when
     * no rows are visible. With an extra height of 60 and counts 1 and 2, h is 20, so the sections
     * get 20 and 40.
     */
    private void distributeByChildCount() {
        if (!rowGroup.hasChildren()) {
            return;
        }
        int[] rowCounts = new int[rowGroup.getChildCount()];
        RowGroupBox firstChild = rowGroup.getFirstSection();
        int totalChildCount = 0;
        for (int i = 0; i < rowCounts.length; i++) {
            totalChildCount += firstChild.getVisibleRowCount();
            firstChild = firstChild.getNextGroup();
        }
        firstChild = rowGroup.getFirstSection();
        int overallCount = 0;
        for (int i = 0; i < rowCounts.length; i++) {
            int count = totalChildCount != 0 ? firstChild.getVisibleRowCount() : firstChild.getChildCount();
            rowCounts[i] = count;
            overallCount += count;
            firstChild = firstChild.getNextGroup();
        }
        float h = overallCount != 0 ? getExtraHeight() / overallCount : 0;
        firstChild = rowGroup.getFirstSection();
        for (int i = 0; i < rowCounts.length; i++) {
            firstChild.setExtraHeight(h * rowCounts[i]);
            firstChild = firstChild.getNextGroup();
        }
    }

    private void distributeEvenly(ArrayList<RowGroupBox> sections) {
        if (sections.isEmpty()) {
            return;
        }
        float h = getExtraHeight() / sections.size();
        for (int i = 0; i < sections.size(); i++) {
            sections.get(i).setExtraHeight(h);
        }
    }

    /**
     * Positive whenever shouldFillHeight holds, since the height then exceeds the content height.
     */
    private float getExtraHeight() {
        return rowGroup.getHeight() - rowGroup.getContentHeight();
    }


    @Override
    public FormatterFactory.FormatterType getType() {
        return FormatterFactory.FormatterType.TABLE;
    }

}
