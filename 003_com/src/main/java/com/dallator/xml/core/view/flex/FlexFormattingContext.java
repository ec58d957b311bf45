/*
 * Lays out the flex items of a host box and splits them across pages, columns or regions when a
 * fragment boundary is reached. setOffset drives one pass in a fixed order: it pulls items back
 * from continuation twins, sorts them by order, measures their base sizes, and fills lines that
 * may stop at a break. It then lays the lines out on the cross axis, shares free space along the
 * main axis, and resolves auto margins and cross alignment before writing each item's offsets. The
 * flexLines list, the canBreak flag and the two cached baselines are shared by these steps. The
 * host's layoutReversed flag stays set from measuring until the lines are built, and baselines are
 * read lazily from flexLines once positioning is done.
 */
package com.dallator.xml.core.view.flex;

import com.dallator.css.CssKeyword;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.layout.FlexAlignmentResolver;
import com.dallator.xml.core.view.layout.FlowBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LayoutComparators;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.FlowType;
import com.dallator.xml.core.view.page.SplitType;
import com.dallator.xml.core.view.adoption.BreakRequest;
import com.dallator.xml.core.view.adoption.FragmentBreaker;
import com.dallator.xml.replacedElements.ReplacedElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * FlowBox subclass bound to one host LayoutBox; every size, gap and flag it reads comes from that
 * host and its flex data.
 */
public class FlexFormattingContext extends FlowBox {

    /**
     * The mode to use for sizing.
     */
    public enum SizingMode {
        /**
         * The 'layout' sizing mode. Sizing the box as it would be sized during flex layout.
         */
        LAYOUT,

        /**
         * The 'min-content' sizing mode. Size the box to its minimum content size.
         */
        MIN_CONTENT,

        /**
         * The 'max-content' sizing mode. Size the box to its maximum content size.
         */
        MAX_CONTENT;

        /**
         * Only the layout mode sizes with the box's computed (definite) sizes.
         */
        public boolean isDefinite() {
            return this == LAYOUT;
        }
    };

    /**
     * Lines in main-axis order. breakIntoLines rebuilds them on each pass, layoutLines and
     * removeEmptyLines prune them, and the alignment, positioning and baseline code read the
     * result.
     */
    private final LinkedList<FlexLine> flexLines = new LinkedList<FlexLine>();
    /**
     * Starts true and is recomputed by setOffset only when the host has a flex item. While false,
     * applyBreakBefore never splits, layoutLines skips handleLineBreak, and measureLines treats
     * lines as unbreakable.
     */
    private boolean canBreak = true;

    /**
     * Stores the baseline of the first line. NaN means that it hasn't been computed yet.
     */
    private float cachedBaselineStart = Float.NaN;
    /**
     * Stores the baseline of the last line. NaN means that it hasn't been computed yet.
     */
    private float cachedBaselineEnd = Float.NaN;

    /**
     * The host is handed to FlowBox and read back through getHost by every method below.
     */
    public FlexFormattingContext(LayoutBox host) {
        super(host);
    }

    @Override
    public BoxType createLayout() {
        return BoxType.FLEX;
    }

    /**
     * parentOffset is the host's offset from its parent's block start; it is added to page offsets
     * to find the distance to the next fragment boundary. The two early returns skip the twin
     * split-mode adjustment and the layout of non-flex children at the end.
     */
    @Override
    public void setOffset(float parentOffset) {

        // Must run first, so a new pass starts from SPLIT_NONE with an empty baseline cache; later
        // steps may only raise the split mode.
        resetState();

        final LayoutBox host = getHost();

        // The host's computed width is the available width passed to every later step, for row and
        // column containers alike.
        final float innerWidth = host.getComputedWidth();

        // Merge the flex items of twins back into this container.
        reorderItems(parentOffset);

        // With no flex item, only the non-flex children are laid out, and canBreak keeps the value
        // from an earlier pass.
        if (!(getFirstFlexItem(host) == null)) {

            final FragmentBreaker resolver = getFragmentBreaker();
            // Breaking between items is allowed only when the host itself accepts a break before
            // it and has no break after it.
            canBreak = resolver.allowsBreakBefore(host) && !resolver.hasBreakAfter(host);

            // Prepare for sorting by order property:
            sortItems(host);

            // Lay out the individual items on the main axis and measure their available space.
            host.getFlexData().setLayoutReversed(true);
            // isResume is false here, so computeMinSize may run a full layout of each item to
            // measure its content height.
            measureLines(innerWidth, parentOffset, false);

            // Break the items into lines.
            if (breakIntoLines(innerWidth, parentOffset)) {
                // True means the container has to move to the next fragment before its first line
                // (SPLIT_BEFORE is set). The layoutReversed flag stays true, so hasFlexContent
                // keeps reporting that lines are being built.
                return;
            }
            // Breaks resolved while filling lines are dropped before the cross-axis layout, and
            // the flag is cleared so hasFlexContent turns false.
            host.clearResolvedBreaks();
            host.getFlexData().setLayoutReversed(false);

            // layoutLines sets SPLIT_BEFORE when an item's layout leaves the host's chain. In that
            // case alignment and positioning are skipped, because the lines may be only partly
            // laid out.
            layoutLines(innerWidth, parentOffset);
            if (getSplitMode() == SplitType.SPLIT_BEFORE) {
                return;
            }

            // Align the line.
            alignMainAxis();

            // Must follow alignMainAxis and layoutLines: it reads the line sizes set by
            // layoutLines and writes the cross offsets and line spacing that positionItems
            // combines with the main-axis targets.
            resolveLayout(innerWidth);

            // Position the line (set x,y directives of all items).
            positionItems(innerWidth);

        }

        // A box continued in a next twin always reports SPLIT_INSIDE, whatever was set above.
        if (host.hasNextTwin()) {
            setSplitMode(SplitType.SPLIT_INSIDE);
        }


        // Lay out the children that are not flex items.
        for (LayoutBox child = host.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Non-flex children use the same width and parent offset as the container and are laid
            // out after all flex item work.
            if (!child.isFlexItemBox()) {
                getLayoutEngine().layoutBox(child, innerWidth, parentOffset);
            }
        }
    }

    /**
     * Also clears the host's split flag and marks this box splittable and unfinished, so a box
     * split in an earlier pass starts over.
     */
    private void resetState() {
        getHost().setHasBeenSplit(false);
        setSplittable(true);
        setFinished(false);
        setSplitMode(SplitType.SPLIT_NONE);
        clearBaselineCache();
    }

    /**
     * Whether the host's items are still being measured and broken into lines (the flag setOffset
     * holds while it does so, and keeps when it stops at a break); their lines are not split then.
     */
    public boolean hasFlexContent() {
        return getHost().getFlexData().isLayoutReversed();
    }

    /**
     * NaN marks a missing value, so the next getBaseline call recomputes from the current lines.
     * resetState calls this on every pass.
     */
    public void clearBaselineCache() {
        this.cachedBaselineStart = Float.NaN;
        this.cachedBaselineEnd = Float.NaN;
    }

    /**
     * Pulls the flex items back from twins, merging twins following each other on single line rows.
     */
    private void reorderItems(float parentOffset) {
        // Each twin is invalidated before any item is pulled back, so a merged item is never laid
        // out against a stale fragment.
        final LayoutBox host = getHost();
        // The host and all its next twins are invalidated before items are pulled back.
        for (LayoutBox item = host; item != null; item = item.getNextTwin()) {
            item.invalidateLayoutSelf();
        }
        // Read once before pulling: the merging below applies only to single-line row containers.
        final boolean singleLineRow = host.getFlexData().isSingleLineRow();
        // Pulls the current merge candidate until pullChild yields null; the candidate is looked
        // up again after each pull, because pulling changes it.
        for (LayoutBox item = getFragmentBreaker().pullChild(getFragmentBreaker().getMergeCandidate(host)); item != null; item = getFragmentBreaker().pullChild(getFragmentBreaker().getMergeCandidate(host))) {
            if (singleLineRow) {
                // Merge flex items on single line row flex containers to avoid an unstable layout.
                final LayoutBox prev = item.getPrevTwin2();
                // Merges only when a previous twin exists and shares the item's parent; the item is
                // then detached.
                if (!(prev == null || item.getParent() == null || item.getParent() != prev.getParent())) {
                    // The children from the item's first to its last child are merged into the
                    // previous twin, so one item again holds all its content before the item's own
                    // box is detached.
                    getFragmentBreaker().mergeFlex(prev, item.getFirstChild(), item.getLastChild());
                    item.detachFromParent();
                }
            }
        }
    }

    /**
     * Walks the item chain through getFirstItemOnLine. Every item is reset even when no reordering
     * is needed. A resort is triggered by any non-zero order, or by two neighbours that compare
     * out of order under defaultOrder. Example: orders 0, 0, 0 in document order keep the chain;
     * one item with order 2 re-appends them all.
     */
    private void sortItems(LayoutBox host) {
        // Reorder flex items by order property
        boolean orderDefinedAnywhere = false;
        FlexItem previous = null;
        FlexItem item = getFirstFlexItem(host);
        for (; item != null; item = item.getFirstItemOnLine()) {

            if (!orderDefinedAnywhere) {
                // Once the flag is true, these checks are skipped for the rest of the walk; the
                // reset below still runs for every item.
                orderDefinedAnywhere = item.getOrder() != 0;
                if (!orderDefinedAnywhere && previous != null) {
                    orderDefinedAnywhere = (LayoutComparators.defaultOrder.compare(previous, item) > 0);
                }
            }
            // Reset the layout state of the item.
            item.invalidateLayoutSelf();
            // false is passed here; positionItems passes true only for single-line rows.
            item.clearLayoutCache(false);
            item.resetLayout();
            previous = item;
        }

        // Re-append the items in their sorted order.
        if (orderDefinedAnywhere) {
            // The sorted copy is taken before any appending, because appendChild changes the chain
            // being read.
            final FlexItem[] reordered = toSortedArray(getFirstFlexItem(host));
            for (FlexItem orderedItem : reordered) {
                // Appending every flex item in sorted order leaves the flex items in that order
                // for the chain walks that follow.
                host.appendChild(orderedItem);
            }
        }
    }

    /**
     * Collects the chain from the given item onward, following getFirstItemOnLine, into an array
     * sorted by defaultOrder.
     */
    private FlexItem[] toSortedArray(FlexItem item) {
        final ArrayList<FlexItem> buffer = new ArrayList<FlexItem>();
        while (item != null) {
            buffer.add(item);
            item = item.getFirstItemOnLine();
        }

        // Collections.sort is stable, so items with equal order keep their document order.
        Collections.sort(buffer, LayoutComparators.defaultOrder);

        return buffer.toArray(new FlexItem[buffer.size()]);
    }

    /**
     * Used to measure the length of flex items which is used when automatically performing line breaks.
     * @param width The available width.
     * @param parentOffset The offset to the parent's block start position.
     * @param isResume <code>true</code> when re-measuring once per line break.
     */
    private void measureLines(final float width, float parentOffset, boolean isResume) {

        // The pass caches each item's base size, minimum size and clamped cross size. For column
        // containers it also simulates line wrapping to find the longest line that fits before a
        // forced break, and stores it as the host's vertical scroll offset.
        final LayoutBox host = getHost();

        final FlexContainerFlags flags = host.getFlexData();
        float innerHeight;
        // A definite height bounds the lines. Otherwise the limit is the distance from the host's
        // accumulated page offset to the next fragment boundary.
        if (host.isDefiniteAlongAxis(true)) {

            innerHeight = host.getComputedHeight();

        } else {

            final float pageOffset = FragmentBreaker.accumulateLength(getHost(), null, false);
            innerHeight = distanceToNext(parentOffset + pageOffset);

        }
        // A max-height caps the limit in both cases.
        if (host.hasMaxHeight()) {
            innerHeight = Math.min(innerHeight, host.getMaxHeight());
        }

        // Line wrapping is simulated only for columns; for rows the loop below just caches
        // per-item values.
        final boolean isColumn = flags.isColumn();
        // The length a column line may reach: the inner height for columns, the width for rows.
        final float containerCrossAxe = isColumn ? innerHeight : width;
        float crossAxeLength = 0f;
        float largestMinimumHypotheticalSize = 0f;

        // Gap between the items on the main axis.
        float lineSpacing = getSpacing(false);

        float lineBreakCandidate = 0f;

        boolean forceBreakAtNextPosition = false;
        boolean isFirstPosition = true;

        float mainAxeLength = 0;
        boolean isFirstItem = true;

        // Breaks are considered only for wrapping columns whose host allows them.
        final boolean isBreakable = isColumn && flags.isWrap() && canBreak;

        // Breaking on an oversized first item also needs the host not to be isAtSideClassA for the
        // NEXT flow type.
        final boolean isBrakableAtEnd = isBreakable && !host.isAtSideClassA(FlowType.NEXT);

        FlexItem item = getFirstFlexItem(host);
        while(item != null) {

            // Saved so a resumed measurement can restore it, leaving each item's phase where the
            // interrupted pass left it.
            final FlexItem.LayoutPhase oldPhase = item.getPhase();

            final FlexItemValues layoutData = item.getLayoutData2();
            // mainAuto marks that the base size is already cached in marginTotal. Only the first
            // measurement computes it; resumed passes reuse it, and getPreferredSize returns the
            // cached value too.
            if (!(layoutData.mainAuto)) {
                // Compute the base size and the minimum size of the item.
                getFlowLayout().prepareItem(item, host.getComputedWidth(), host.getComputedHeight());

                // In LAYOUT mode with mainAuto still false, getPreferredSize computes the size
                // rather than reading the cache.
                final float fitContentSize = getPreferredSize(item, SizingMode.LAYOUT);
                final float itemCrossAxisSize = fitContentSize;
                layoutData.marginTotal = itemCrossAxisSize;
                layoutData.mainAuto = true;

                // isResume is passed on, so a resumed pass does not lay the item out again to
                // measure it.
                float slightlyScrollBound = computeMinSize(item, isResume);
                layoutData.minSize = slightlyScrollBound;
                // The cross size starts as the base size clamped by the item's own constraints.
                item.setCrossSize(item.clampSize(itemCrossAxisSize, false));
            }
            item.setPhase(FlexItem.LayoutPhase.S1_BASE_SIZE_DETERMINED);

            if (isColumn) {
                final float itemMainAxeLength =  item.getOuterHeight();
                final float itemCrossAxeLength =  item.getOuterWidth2();

                // Line wrapping:
                if (!isFirstPosition && (flags.isWrap())) {
                    // Tolerant comparison: a line ends only when the used length plus this item
                    // and one gap clearly exceeds the limit. Example: limit 100, gap 10, heights
                    // 40, 40, 40. The second item gives 40 + 40 + 10 = 90, which fits. The third
                    // gives 90 + 40 + 10 = 140, so a new line starts, and the longest line so far
                    // is 90 (its trailing gap included).
                    if (FloatTolerance.isGreaterThan(mainAxeLength + itemMainAxeLength  + lineSpacing, containerCrossAxe)) {
                        // Start a new line.
                        crossAxeLength += largestMinimumHypotheticalSize;
                        if (!forceBreakAtNextPosition) {
                            // Only lines that end before a forced break count toward the measured
                            // length.
                            lineBreakCandidate = Math.max(lineBreakCandidate, mainAxeLength);
                        }
                        mainAxeLength = 0;
                        largestMinimumHypotheticalSize = 0;
                        isFirstPosition = true;
                    }
                }
                // The widest item of the current line determines how much cross space the line
                // uses.
                largestMinimumHypotheticalSize = Math.max(largestMinimumHypotheticalSize, itemCrossAxeLength);

                // Accumulate the current lines' main axe length:
                mainAxeLength += itemMainAxeLength ;
                // Let the line break if exceeding the available space:
                if (isBreakable && !forceBreakAtNextPosition && !isFirstItem && FloatTolerance.isGreaterThan(crossAxeLength + largestMinimumHypotheticalSize, width)) {
                    // The current item has its position on the next page/column.
                    forceBreakAtNextPosition = true;
                }
                if (!isFirstPosition) {
                    // Note that the line spacing is not added until something is positioned in the line.
                    mainAxeLength += lineSpacing;
                } else {
                    // Let's check whether this (possibly oversized item) already exceeds the available space, in which case we should let the line break here:
                    if (isBreakable && !forceBreakAtNextPosition && isBrakableAtEnd && !isFirstItem && FloatTolerance.isGreaterThan(mainAxeLength, innerHeight)) {
                        // An oversized first item in a new line forces a break once the line alone
                        // exceeds the inner height.
                        forceBreakAtNextPosition = true;
                    }
                    isFirstPosition = false;
                }
            }

            // A resumed measurement must not move items forward, because their later phases are
            // still valid.
            if (isResume) {
                item.setPhase(oldPhase);
            }
            // getFirstItemOnLine serves as the link to the next item in this walk.
            item = item.getFirstItemOnLine();
            isFirstItem = false;
        }

        // The last, open line counts unless a break was already forced.
        if (!forceBreakAtNextPosition) {
            lineBreakCandidate = Math.max(lineBreakCandidate, mainAxeLength);
        }

        // Columns store the measured line length; rows store only the container width.
        if (flags.isColumn()) {
            host.setScrollOffsetY(lineBreakCandidate);
        } else {
            host.setScrollOffsetX(containerCrossAxe);
        }
    }

    /**
     * Sets the flex items on fragments fitting into the pages.
     * @param width The available width.
     * @param currentOffset The current vertical offset. To be used as the top position for the first page's line.
     * @return <code>true</code> if the container has to be split before its first line.
     */
    private boolean breakIntoLines(float width, float currentOffset) {

        // Detaches the items from the previous pass's lines before any new line is built.
        clearLines();

        final FlexContainerFlags flags = getHost().getFlexData();

        // The main-axis size: the computed width for rows, the computed height for columns.
        float availableMainAxeSize = getAvailableSpace(false, false);
        final boolean isColumn = flags.isColumn();

        final FragmentBreaker resolver = getFragmentBreaker();

        // Without wrapping, all items go into one line. For columns it stops at the first item
        // where a break applies, and the items after that break are left out of the line.
        if(!flags.isWrap()) {

            // Carries the previous item's break-after value so it can be combined with the next
            // item's break-before; it starts at AUTO for the first item.
            CssKeyword containedBreak = CssKeyword.AUTO;

            // In case of nowrap, all items go into a single line:
            FlexItem first = getFirstFlexItem(getHost());
            final FlexLine line = new FlexLine(0);
            FlexItem item = first;
            while (item != null) {

                if (isColumn) {
                    // strongerBreak picks the stronger of the item's break-before and the previous
                    // break-after; applyBreakBefore turns it into a split if it maps to a break
                    // type.
                    final CssKeyword minPageBreak = FragmentBreaker.strongerBreak(resolver.getBreakBefore(item), containedBreak);
                    if (applyBreakBefore(item, minPageBreak)) {
                        // After a split, items are measured again in resume mode so the cached
                        // sizes match the shortened container.
                        measureLines(width, currentOffset, true);
                        break;
                    }
                }
                line.addItem(item);

                if (isColumn) {
                    containedBreak = resolver.getBreakAfter(item);
                }
                item = item.getFirstItemOnLine();
            }

            // A line is kept only when it received at least one item, as when the first item is
            // split off at once.
            if(!line.isEmpty()) flexLines.add(line);

        } else {

            CssKeyword minPageBreak;
            CssKeyword maxPageBreak;
            int lineIndex = 0;

            if (isColumn) {
                // Wrapping columns also limit each line to the room left before the next fragment
                // boundary.
                final float pageOffset = FragmentBreaker.accumulateLength(getHost(), null, false);
                final float spaceBefore = distanceToNext(currentOffset + pageOffset);
                availableMainAxeSize = Math.min(availableMainAxeSize, spaceBefore);
            }

            FlexItem first = getFirstFlexItem(getHost());
            FlexItem item = first;

            // Starts at AUTO so the first item sees only its own break-before.
            maxPageBreak = CssKeyword.AUTO;
            final float rowGap = getSpacing(false);

            while(item != null) {
                // Indices grow across the pass, so the first line gets 0.
                final FlexLine line = new FlexLine(lineIndex++);

                float usedSpace = 0f;
                // Each item's main-axis extent decides whether it still fits in the line.
                float itemSize = item.getExtent(true);
                while (item != null) {

                    if (isColumn && item != first) {
                        // The first item of the whole container is never broken before, so the
                        // fragment always keeps something.
                        minPageBreak = FragmentBreaker.strongerBreak(item.getEffectiveBreakBefore(), maxPageBreak);
                        if (applyBreakBefore(item, minPageBreak)) {
                            // Stop filling lines once a break has been applied:
                            item = null;
                            measureLines(width, currentOffset, true);
                            break;
                        }
                    }

                    /*
                     * Check whether we need to push this item to the next row...
                     */

                    if (!line.isEmpty()) {
                        // A gap is added before every item except the first of the line.
                        usedSpace += rowGap;
                    }
                    line.addItem(item);
                    // The item is added before the fit check, so every line holds at least one
                    // item, even one larger than the line.
                    usedSpace += itemSize;
                    if (isColumn) {
                        maxPageBreak = item.getEffectiveBreakAfter();
                    }
                    item = item.getFirstItemOnLine();
                    if (item == null) break;
                    itemSize = item.getExtent(true);

                    // The next item starts a new line when it and one more gap would overflow.
                    // Example: room 100, gap 10, items 30 each. After two items 70 is used, and 70
                    // + 30 + 10 = 110 > 100, so the third item opens the next line.
                    if (FloatTolerance.isGreaterThan(usedSpace + itemSize + rowGap, availableMainAxeSize)) break;
                }

                // Wrapped rows check for breaks between lines, using the stronger of the previous
                // line's getMaxContent and this line's getMinContent. Before the first line this
                // is only done when the host has no previous twin. If that break applies, flexLines
                // stays empty and the method returns false below.
                if (!isColumn) {
                    // For rows, a break between lines combines the previous line's getMaxContent
                    // with this line's getMinContent.
                    if(!flexLines.isEmpty()) {
                        final CssKeyword nextBreak = flexLines.getLast().getMaxContent();
                        final CssKeyword currentBreak = line.getMinContent();
                        if (applyBreakBefore(line.getFirstItem(), FragmentBreaker.strongerBreak(currentBreak, nextBreak))) {
                            measureLines(width, currentOffset, true);
                            // Leaving the outer loop here drops the current line, so it is not
                            // added to flexLines.
                            break;
                        }

                    } else if(!getHost().hasPrevTwin() && applyBreakBefore(first, line.getMinContent())) {

                        break;
                    }
                }

                if(!line.isEmpty()) flexLines.add(line);
            }
        }

        // No line means a break was taken before anything was placed. false lets setOffset
        // continue with an empty line list.
        if (flexLines.isEmpty()) {
            return false;
        }

        // A non-wrapping row is moved as a whole: the strongest break-before among its items
        // decides whether the container is split before its single line.
        if (!isColumn && !flags.isWrap()) {
            CssKeyword strongerBreak = CssKeyword.AUTO;
            // This walk uses getNextItem, the link between items within a line.
            FlexItem item = flexLines.getFirst().getFirstItem();
            while(item != null) {
                strongerBreak = FragmentBreaker.strongerBreak(resolver.getBreakBefore(item), strongerBreak);

                item = item.getNextItem();
            }
            // A successful break marks the whole container SPLIT_BEFORE, and setOffset returns at
            // once.
            if (applyBreakBefore(flexLines.getFirst().getFirstItem(), strongerBreak)) {
                setSplitMode(SplitType.SPLIT_BEFORE);
                return true;
            }
        }

        // Each line is flexed against the main-axis size, which for wrapping columns may have been
        // cut to the room left in the fragment.
        for(FlexLine l : flexLines) {

            resolveFlexibleLengths(l, width, availableMainAxeSize);
        }

        return false;
    }

    /**
     * Returns true only after it has actually split the fragment at the item and marked this box
     * SPLIT_INSIDE.
     */
    private boolean applyBreakBefore(final FlexItem item, final CssKeyword keyword) {
        if (!canBreak) {
            return false;
        }

        // A null keyword requests a break to the NEXT flow type; other keywords are mapped, and
        // the unmapped ones give null.
        final FlowType breakType = keyword == null ? FlowType.NEXT : toBreakType(keyword);
        // No split when the keyword maps to nothing, when the item is already isAtSideClassA for
        // that break type, or when forcesBreak reports true for it.
        if (breakType != null && !item.isAtSideClassA(breakType) && !FragmentBreaker.forcesBreak(item, breakType)) {
            BreakRequest theBreakRequest = getFragmentBreaker().breakAt(item, breakType);

            // The request from breakAt is carried out at once, before the caller re-measures.
            getFragmentBreaker().split(theBreakRequest);

            setSplitMode(SplitType.SPLIT_INSIDE);

            return true;
        }

        return false;
    }

    /**
     * ALWAYS, PAGE, LEFT and RIGHT all map to a page break; REGION and COLUMN map to their flow
     * types. Any other keyword, AUTO included, returns null, which means no break.
     */
    private FlowType toBreakType(CssKeyword breakBefore) {

        switch (breakBefore) {
            case ALWAYS: return FlowType.PAGE;
            case PAGE: return FlowType.PAGE;
            case LEFT: return FlowType.PAGE;
            case RIGHT: return FlowType.PAGE;
            case REGION: return FlowType.REGION_FLOW_CONTENT;
            case COLUMN: return FlowType.COLUMN;
            default: return null;
        }
    }

    /**
     * Lays out the flex items on the cross axe.
     * @param width The containing block's width.
     * @param parentOffset The offset to the containing block's block start position.
     */
    private void layoutLines(final float width, float parentOffset) {

        // The first loop lays each item out on the cross axis, sizes each line and drops lines
        // pushed past a break. align-content stretch is applied next, and a second loop lays the
        // items out along their lines.
        final LayoutBox host = getHost();

        final FlexContainerFlags flags = host.getFlexData();

        final boolean isColumn = flags.isColumn();

        final boolean isWrap = flags.isWrap();
        final boolean isSingleColumn = isColumn && !isWrap;

        // Once set, every later line is emptied and removed without being laid out.
        boolean forceBreak = false;

        // Line sizes come from their items when lines wrap or the host's cross size is not
        // definite; otherwise each line takes the whole cross size.
        boolean isConstrainedCrossAxe = isWrap || !host.isSizeDefiniteOn(true, !isColumn);

        float crossAxeOffset = 0f;

        final float lineSpacing = getSpacing(true);

        // Added to parentOffset to find how far the next fragment boundary is.
        final float pageOffset = FragmentBreaker.accumulateLength(getHost(), null, false);

        Iterator<FlexLine> it = flexLines.iterator();
        while(it.hasNext()) {
            final FlexLine line = it.next();
            // Lines after a break are cleared so their items no longer point at a removed line.
            if (forceBreak) {
                line.clear();
                it.remove();
                continue;
            }

            // Grows only for non-wrapping columns, where items stack inside the single line.
            float crossAxeSize = 0f;
            float maxSlightlyScrolledExtent = 0;
            float maxBaseSize = 0;
            float maxItemCrossSize = 0;

            FlexItem item = line.getFirstItem();
            while(item != null) {

                // Each item is laid out at the stacked offset within its line.
                float crossAxisOffset = crossAxeSize;

                // Wrapping rows shift each item by the sizes of the lines before it.
                if (isWrap && !isColumn) {
                    crossAxisOffset += crossAxeOffset;
                }

                // True means layout of this container has to stop at this item.
                forceBreak = layoutItemCrossAxis(item, width, parentOffset, crossAxisOffset);

                // A split may move the item to another container; then the rest of this line is
                // not processed.
                if (item.getParent() != host) {
                    break;
                }

                // If the host left the layout chain, positions are no longer valid; SPLIT_BEFORE
                // is set and the method returns with the lines as they are.
                if (!(getLayoutEngine().isChainContained(host))) {
                    setSplitMode(SplitType.SPLIT_BEFORE);
                    return;
                }

                if (isSingleColumn) {
                    // Single-column flex containers stack all items in a single line.
                    crossAxeSize += item.getOuterHeight();
                }

                if (isConstrainedCrossAxe) {
                    // Baseline-aligned row items grow the line by the tallest part above the
                    // baseline plus the tallest part below it. Example: baseline 12 with height
                    // 20, and baseline 16 with height 18, give 16 + 8 = 24.
                    if (!isColumn && item.getFlexWrap().isFirstBaseline() && item.isSizeDefined()) {
                        float baseline = getFlexAlignmentResolver().getBaselinePosition(item);
                        maxBaseSize = Math.max(maxBaseSize, baseline);
                        maxSlightlyScrolledExtent = Math.max(maxSlightlyScrolledExtent, item.getOuterHeight() - baseline);
                    } else {
                        // Other items count their clamped outer size plus their outer extent on
                        // the other axis.
                        float itemCrossAxeSize = item.clampSize(item.getOuterSize(false), true) + item.getOuterExtent(!isColumn);
                        maxItemCrossSize = Math.max(maxItemCrossSize, itemCrossAxeSize);
                    }
                }

                // The item that caused the break is measured first, so its size still counts
                // toward this line.
                if (forceBreak) {
                    break;
                }

                item = item.getNextItem();
            }


            // A size is never negative: the larger of the baseline height and the largest item
            // size, and at least 0.
            if (isConstrainedCrossAxe) {
                line.setMainSize(Math.max(Math.max(maxBaseSize + maxSlightlyScrolledExtent, maxItemCrossSize), 0));
            } else {
                // Lines with a definite cross size take the whole available cross space.
                line.setMainSize(getAvailableSpace(true, false));
            }

            // Applies to a single line, or to the first line when a break cut the rest: the host's
            // max is applied first and then its min, so the min wins when they conflict.
            if (flexLines.size() == 1 || forceBreak && line.isFirstLine()) {
                float mainAxeSize = line.getMainSize();
                // If oversized, we should apply max/min constraints:
                if (host.hasBlockMax(!isColumn)) {
                    mainAxeSize = Math.min(mainAxeSize, host.getBlockMaxValue(!isColumn));
                }
                // Apply the min constraint.
                mainAxeSize = Math.max(mainAxeSize, host.getBlockMinValue(!isColumn));
                line.setMainSize(mainAxeSize);
            }

            // Accumulate cross axe line lengths in 'crossAxeOffset'.
            crossAxeOffset += line.getMainSize();
            // The running offset covers this line and, for later lines, one gap; handleLineBreak
            // compares it with the room left.
            if(!line.isFirstLine()) crossAxeOffset += lineSpacing;

            // Handle line breaks.
            float nextLineOffset = distanceToNext(parentOffset + pageOffset);
            // A line pushed into the next fragment is removed here, and all lines after it are
            // dropped on the following iterations.
            if (canBreak && handleLineBreak(line, nextLineOffset, crossAxeOffset)) {

                line.clear();
                it.remove();

                // Clear all remaining lines after a line break:
                forceBreak = true;
            }
        }

        // Also removes lines whose items were moved to another container by a split.
        removeEmptyLines();

        // Handle the align-content property, if the container has a definite cross axe length.
        float crossAxeLength = getAvailableSpace(true, false);

        // Stretch the lines to fill the flex container.
        if (host.isSizeDefiniteOn(true, !isColumn)) {
            if (host.getResolvedAlignContent().isStretch()) {
                float consumed = 0;
                for(FlexLine l : flexLines) {
                    if(!l.isFirstLine()) consumed += lineSpacing;
                    consumed += l.getMainSize();
                }
                if (FloatTolerance.isLessThan(consumed, crossAxeLength)) {
                    final float stretch = (crossAxeLength - consumed) / flexLines.size();
                    for(FlexLine l : flexLines) {
                        l.setMainSize(l.getMainSize() + stretch);
                    }
                }
            }
        }

        // The second pass lays each item out along its final line size, restarting the cross
        // offset from zero.
        crossAxeOffset = 0f;
        for(FlexLine l : flexLines) {
            float itemOffset = 0;
            FlexItem item = l.getFirstItem();
            while(item != null) {
                // Set the item's size along the line.

                if (item.isBreakable3()) {
                    // isBreakable3 items take the line size minus their margins; other items keep
                    // their own clamped outer size.
                    item.setMainSize(item.clampSize(l.getMainSize() - item.getMarginSum(true), true));
                } else {
                    item.setMainSize(item.clampSize(item.getOuterSize(false), true));
                }

                // Only isBreakable3 items, or items not yet laid out, are laid out again here.
                if (item.isBreakable3() || !item.isLayouted()) {
                    // Layout the item on the main axe:
                    item.invalidateLayoutRecursive();

                    final FlexItemValues layoutData = item.getLayoutData2();

                    // For non-wrapping columns, a split inside an item stored its sizes before and
                    // after the split; the first size is used during this layout, and the second
                    // is set back afterwards.
                    final boolean constrainedWidth = isSingleColumn && layoutData.hasResolvedSize();
                    if (constrainedWidth) {
                        item.setCrossSize(layoutData.resolvedWidth);
                    }

                    // The offset passed on is the container offset, plus the items stacked before
                    // it in a column, plus the line's cross offset.
                    getLayoutEngine().layoutBox(item, width, parentOffset + itemOffset + crossAxeOffset);

                    if (constrainedWidth) {
                        item.setCrossSize(layoutData.resolvedHeight);
                    }
                }

                // Only columns stack items along this offset.
                if (isColumn) {
                    itemOffset += item.getOuterHeight();
                }
                // Each item reaching this point is marked as having its final cross size.
                item.setPhase(FlexItem.LayoutPhase.S5_CROSS_SIZE_FINAL);

                item = item.getNextItem();
            }

            // Advances by the same line size and gap rule as the first loop, so both loops use the
            // same offsets.
            if (isWrap && !isColumn) {
                crossAxeOffset += l.getMainSize();
                if (!l.isFirstLine()) {
                    crossAxeOffset += getSpacing(true);
                }
            }
        }
    }

    /**
     * Lays one item out at the given cross offset and returns true when layout has to stop at it.
     * Only non-wrapping containers look for splits; wrapping ones return false once the item stays
     * in the chain.
     */
    private boolean layoutItemCrossAxis(final FlexItem item, final float width, final float parentOffset, final float offset) {
        final LayoutBox host = getHost();
        final FlexContainerFlags flags = host.getFlexData();
        final boolean isWrap = flags.isWrap();
        final boolean isColumn = flags.isColumn();

        // Non-wrapping containers relayout the whole subtree; wrapping columns invalidate only the
        // item itself; wrapping rows keep the item's layout.
        if (!isWrap) {
            // Reset the layout on the line start.
            item.invalidateLayoutRecursive();
        } else if (isColumn) {
            item.invalidateLayoutSelf();
        }

        getLayoutEngine().layoutBox(item, width, parentOffset + offset);
        // Leaving the host's chain always stops the line.
        if (!(getLayoutEngine().isChainContained(host))) {
            return true;
        }
        item.setPhase(FlexItem.LayoutPhase.S4_CROSS_SIZE_BASE);

        if(!isWrap) {
            if(isColumn) {
                // A column item may have split during its own layout. If it did not, a break
                // requested by floats may still apply, and when that succeeds it is treated as a
                // break before the item.
                SplitType splitMode = item.getLayoutNode().getSplitMode();
                boolean forceBreak = splitMode != SplitType.SPLIT_NONE;
                if(!forceBreak) {
                    // Attempt to find a break-point requested by floats:
                    final BreakRequest request = getFragmentBreaker().computeFloatBreak(host, item, parentOffset + offset);
                    forceBreak = trySplit(item, request);
                    if (forceBreak) {
                        splitMode = SplitType.SPLIT_BEFORE;
                    }
                }
                if(!forceBreak) {

                    // Continue layout:
                    return false;
                } else {

                    // Marks the item as split, and the container as split inside, whatever the
                    // split mode.
                    item.setHasBeenSplit(true);

                    setSplitMode(SplitType.SPLIT_INSIDE);

                    // Handle line breaks:
                    switch (splitMode) {
                        // The item moves to the next fragment, so it and everything after it are
                        // removed from the lines.
                        case SPLIT_BEFORE:

                            // Clear the whole line:
                            breakLinesAt(item, true);
                            break;

                        // The item's extent before and after its cross size is set to its vertical
                        // scroll offset is stored for the second pass of layoutLines. Then control
                        // falls through to SPLIT_AFTER.
                        case SPLIT_INSIDE: {

                            // Remember the item's size before and after applying the split size:
                            final FlexItemValues layoutData = item.getLayoutData2();
                            layoutData.resolvedWidth = item.getExtent(false);
                            item.setCrossSize(item.getScrollOffsetY());
                            layoutData.resolvedHeight = item.getExtent(false);
                        }

                        // The item stays in its line, and only the items after it are removed.
                        case SPLIT_AFTER:

                            breakLinesAt(item, false);
                            break;

                        default:
                            break;
                    }

                    // Cached sizes are measured again in resume mode for the shortened item list.
                    measureLines(width, parentOffset, true);

                    return true;
                }
            } else {
                // Rows use the item's own split mode when it has one, and otherwise look for a
                // float-requested break.
                SplitType splitMode = item.getLayoutNode().getSplitMode();

                // Manually determine the split mode:
                if (splitMode == SplitType.SPLIT_NONE) {

                    final BreakRequest request = getFragmentBreaker().computeFloatBreak(host, item, parentOffset);
                    if (request != null) {
                        // A float break aimed at the item itself becomes SPLIT_BEFORE on the
                        // item's node; a break aimed at anything else is handled by trySplit,
                        // whose result is returned.
                        if (request.getBox() == item) {
                            splitMode = SplitType.SPLIT_BEFORE;
                            item.getLayoutNode().setSplitMode(splitMode);
                        } else {
                            return trySplit(item, request);
                        }
                    }
                }

                switch (splitMode) {
                    case SPLIT_NONE:

                        // Continue layout:
                        return false;

                    // A row cannot be cut before one item, so the whole container is broken before
                    // its first flex item, with a null keyword meaning the NEXT flow type.
                    case SPLIT_BEFORE: {

                        // Restart the layout at a new page:
                        if (applyBreakBefore(getFirstFlexItem(host), null)) {
                            return true;
                        }
                        return false;
                    }

                    // The item continues in the next fragment, but this line keeps its layout.
                    case SPLIT_INSIDE:

                        setSplitMode(SplitType.SPLIT_INSIDE);

                        // Continue layout:
                        return false;

                    // Other modes, SPLIT_AFTER among them, return false below.
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Removes the given item (when exclusive) and every item after it from the lines, then drops
     * lines left empty or lying after it. Example: lines [a, b] and [c, d] with b: non-exclusive
     * keeps [a, b] and removes the second line; exclusive keeps [a].
     */
    private void breakLinesAt(final FlexItem item, final boolean exclusive) {

        boolean clear = false;

        Iterator<FlexLine> it = flexLines.iterator();
        while(it.hasNext()) {
            FlexLine line = it.next();

            if (clear) {
                // Clear all remaining lines after a line break:
                it.remove();
                continue;
            }

            // Items are removed one by one while the chain is being walked.
            FlexItem target = line.getFirstItem();
            while(target != null) {
                FlexItem theTarget = target;

                // The next item is read before any removal, because removeItem may unlink the
                // current one.
                target = target.getNextItem();

                if (clear) {
                    line.removeItem(theTarget);
                    continue;
                }

                if (theTarget == item) {

                    if (exclusive) {
                        line.removeItem(theTarget);
                    }

                    clear = true;
                }
            }

            // The line holding the item is removed only when nothing remains in it.
            if (clear && line.isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * Resolves line breaks around the element's children.
     * @param line The line.
     * @param contentHeight The space available for rows.
     * @param crossAxeOffset The offset to the flex container's block start edge. (for multiple lines)
     * @return <code>true</code> if the line has been moved behind a break.
     */
    private boolean handleLineBreak(final FlexLine line, float contentHeight, float crossAxeOffset) {

        // Returns true only when the line's first item was actually split off into the next
        // fragment.
        boolean forceBreak = false;
        final FlexContainerFlags flags = getHost().getFlexData();
        // Only wrapping containers break between lines.
        if(flags.isWrap()) {

            final float lineHeight;
            // Columns compare against the available cross size (the width); rows compare against
            // the room left before the next fragment boundary.
            if (flags.isColumn()) {

                lineHeight = getAvailableSpace(true, false);

            } else {

                lineHeight = contentHeight;
            }

            // crossAxeOffset already includes this line, so the check asks whether the line ends
            // past the limit.
            if (!line.isFirstLine() && FloatTolerance.isGreaterThan(crossAxeOffset, lineHeight)) {
                // Never break before the first line.
                forceBreak = true;

                // Let the first item of the line jump to the next fragment:

                FlexItem target = line.getFirstItem();
                if (target != null) {

                    // The fragment's box kind is the break type used when no explicit break
                    // request exists.
                    final Container2 fragment = getHost().getRegionContainer();
                    BreakRequest request = getFragmentBreaker().computeBreakBefore(target, fragment);
                    // With no break-before request, a break is forced unless the target is already
                    // isAtSideClassA for that box kind.
                    if (request == null && !target.isAtSideClassA(fragment.getBoxKind())) {
                        request = getFragmentBreaker().breakAt(target, fragment.getBoxKind());
                    }

                    // Without any request, the line stays and the caller keeps laying out.
                    if(request != null) {
                        getFragmentBreaker().split(request);

                    } else  {

                        // No break possible, keep the line.
                        forceBreak = false;

                    }
                }

            }
        }
        return forceBreak;
    }

    /**
     * Aligns the line along the main axe.
     */
    private void alignMainAxis() {

        // A target size is stored in each item: the space before it on the main axis. The first
        // item's value holds the leading free space, and positionItems adds each value before
        // placing the item.
        final LayoutBox host = getHost();

        final FlexContainerFlags flags = host.getFlexData();
        // Continuation fragments of a single-line row copy spacing from the first fragment, so
        // their items line up with the twins there.
        if (flags.isSingleLineRow() && host.hasPrevTwin()) {
            // All flex items form a single line in this case...

            // Copy layout from first twin:
            if (flexLines.isEmpty() || flexLines.getFirst().isEmpty()) {
                getLog().debug("Flex layout encountered an unexpected empty flex line." + ViewUtils.describeView(host));
                return;
            }
            // For a single-line row continued in a previous twin, main-axis positions are copied from
            // the line of the first item's twin head rather than computed afresh, so every
            // fragment lines up with the first one.
            final FlexLine baseLine = ((FlexItem) flexLines.getFirst().getFirstItem().getTwinHead()).getLine();
            // twin walks this fragment's items in step with the base line; both lists are in the
            // same order.
            FlexItem twin = flexLines.getFirst().getFirstItem();

            // Collects the target sizes and extents of base items that have no twin here, so the
            // next matched twin starts after them.
            float childMainAxisOffset = 0;


            FlexItem item = baseLine.getFirstItem();
            while(item != null) {

                // Space from the previous matched item up to this base item's start.
                float mainAxisSize = childMainAxisOffset + item.getTargetSize();

                // Example: base items A (target 0, extent 50) and B (target 10). With only B
                // continued here, A adds 0 + 50, and B's twin gets 50 + 10 = 60.
                if (twin.getTwinHead() == item) {
                    twin.setTargetSize(mainAxisSize);

                    // Copy the auto property as it was used to position the flex items:
                    if (item.getMarginLeft().isAuto()) {
                        twin.setMarginLeft(item.getMarginLeftValue());
                    }
                    if (item.getMarginRight().isAuto()) {
                        twin.setMarginRight(item.getMarginRightValue());
                    }

                    // The copy stops as soon as every item of this fragment has a value.
                    twin = twin.getNextItem();
                    if (twin == null) return;

                    childMainAxisOffset = 0;

                } else {
                    // Unmatched base items also add their own extent.
                    mainAxisSize += item.getExtent(true);
                    childMainAxisOffset = mainAxisSize;
                }

                item = item.getNextItem();
            }

            return;
        }

        // The main-axis gap; it is also added to every item after the first at the end of each
        // line.
        final float lineSpacing = getSpacing(false);
        for(FlexLine l : flexLines) {

            if (l.isEmpty()) {
                getLog().debug("Flex layout encountered an unexpected empty flex line." + ViewUtils.describeView(host));
                continue;
            }

            // Starts from the main-axis size; items, gaps and fixed margins are taken off, and
            // what is left is shared by auto margins or by justify-content.
            float remainingSpace = getAvailableSpace(false, false);
            boolean hasFirstItem = true;

            FlexItem item = l.getFirstItem();
            int autoMarginCount = 0;
            while(item != null) {

                // isMainAxisInline is true for columns, so the horizontal insets are taken off for
                // rows only.
                remainingSpace = remainingSpace - item.getExtent(false) - (isMainAxisInline() ? item.getHorizontalInsets() : item.getVerticalInsets());
                // One gap is taken off for every item after the first.
                if (!hasFirstItem) {
                    remainingSpace -= lineSpacing;
                } else {
                    hasFirstItem = false;
                }

                // Auto margins are counted; fixed ones reduce the free space at once.
                if (item.getMarginStart(false).isAuto()) {
                    autoMarginCount++;
                } else {
                    remainingSpace -= flags.isColumn() ? item.getMarginTopValue() : item.getMarginLeftValue();
                }
                if (item.getMarginStart(true).isAuto()) {
                    autoMarginCount++;
                } else {
                    remainingSpace -= flags.isColumn() ? item.getMarginBottomValue() : item.getMarginRightValue();
                }

                item = item.getNextItem();
            }

            // Positive free space is shared equally among the auto margins, and nothing is left
            // for justify-content. Example: 60 free and two auto margins gives 30 each.
            if (autoMarginCount > 0 && FloatTolerance.isGreaterThan(remainingSpace, 0f)) {
                final float marginBoxSize = remainingSpace / autoMarginCount;
                item = l.getFirstItem();
                while(item != null) {
                    if (item.getMarginStart(false).isAuto()) {
                        item.setMarginValueForEdge(flags.isColumn(), true, marginBoxSize);
                    }
                    if (item.getMarginStart(true).isAuto()) {
                        item.setMarginValueForEdge(flags.isColumn(), false, marginBoxSize);
                    }
                    item = item.getNextItem();
                }
                // Auto margins use up all the space, so justify-content below gets 0.
                remainingSpace = 0;
            } else {

                // With no positive space, auto margins resolve to 0.
                item = l.getFirstItem();
                while(item != null) {
                    if (item.getMarginStart(false).isAuto()) {
                        item.setMarginValueForEdge(flags.isColumn(),true, 0f);
                    }
                    if (item.getMarginStart(true).isAuto()) {
                        item.setMarginValueForEdge(flags.isColumn(),false, 0f);
                    }
                    item = item.getNextItem();
                }
            }

            // The justify-content value is resolved against the remaining space, which may turn it
            // into an unsafe variant.
            FlexAlignmentResolver.AlignmentValue alignment = getFlexAlignmentResolver().resolveAlignmentFromFloat(host.getResolvedJustifyContent(), remainingSpace);

            // Left, right, start and end are reduced to FLEX_START or FLEX_END, taking the
            // main-axis reversal into account, and for rows the direction too.
            if (alignment.isLeftUnsafe()) {
                if (flags.isColumn()) {
                    alignment = flags.isMainReversed() ? FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE : FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE;
                } else {
                    // For a non-reversed left-to-right row the comparison is false, so left
                    // becomes FLEX_START.
                    alignment = flags.isMainReversed() == host.isDirectionLtr() ? FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE: FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE;
                }
            } else if (alignment.isRightUnsafe()) {
                if (flags.isColumn()) {
                    alignment = flags.isMainReversed() ? FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE : FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE;
                } else {
                    alignment = flags.isMainReversed() == host.isDirectionLtr() ? FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE: FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE;
                }
            } else if (alignment.isStart()) {
                if (flags.isColumn()) {
                    alignment = flags.isMainReversed() ? FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE : FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE;
                } else {
                    alignment = flags.isMainReversed() == host.isDirectionLtr() ? FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE: FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE;
                }
            } else if (alignment.isEnd()) {
                if (flags.isColumn()) {
                    alignment = flags.isMainReversed() ? FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE : FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE;
                } else {
                    alignment = flags.isMainReversed() == host.isDirectionLtr() ? FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE: FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE;
                }
            }
            // Only the first item's target gets the leading space for end and center. The spacing
            // values set the space before every item, and the space after the last item is
            // implied.
            switch (alignment) {
                case FLEX_END_UNSAFE: {
                    // All free space goes before the first item, which pushes the line to the end.
                    l.getFirstItem().setTargetSize(remainingSpace);
                    break;
                }

                case SPACE_EVENLY: {
                    if (remainingSpace > 0) {
                        // Example: 60 free space and 2 items gives 20 before each item, leaving 20
                        // after the last.
                        final float spacing = remainingSpace / (l.getItemCount() + 1);
                        item = l.getFirstItem();
                        while(item != null) {
                            item.setTargetSize(spacing);
                            item = item.getNextItem();
                        }
                        break;
                    }
                    // Without free space, fall back to the 'space-around' handling.
                }

                case SPACE_AROUND: {
                    if (remainingSpace > 0) {
                        // Example: 60 free space and 3 items gives a spacing of 20: 10 before the
                        // first item, 20 before the others, and 10 implied after the last.
                        final float spacing = remainingSpace / l.getItemCount();
                        item = l.getFirstItem();
                        boolean firstItem = true;
                        while(item != null) {
                            if (firstItem){
                                item.setTargetSize(spacing / 2f);
                                firstItem = false;
                            } else {
                                item.setTargetSize(spacing);
                            }
                            item = item.getNextItem();
                        }
                        break;
                    }
                    // Without free space, fall back to centering.
                }

                // Reached directly or from the fall-through chain; with negative space the half
                // offset is negative, so the line overflows equally at both ends.
                case CENTER_UNSAFE: {
                    l.getFirstItem().setTargetSize(remainingSpace / 2f);
                    break;
                }

                case SPACE_BETWEEN: {
                    if (remainingSpace > 0) {
                        // Example: 60 free space and 3 items gives 30 between neighbours and
                        // nothing before the first.
                        final float spacing = remainingSpace / (l.getItemCount() - 1);
                        l.getFirstItem().setTargetSize(0);
                        item = l.getFirstItem().getNextItem();
                        while(item != null) {
                            item.setTargetSize(spacing);
                            item = item.getNextItem();
                        }
                    }
                    break;
                }

                default:
                    break;
            }

            // Add the gap to the offset of all items but the first:
            if (lineSpacing > 0 && l.getItemCount() > 1) {
                // Starts at the item after the first, so the first item gets no gap.
                item = l.getFirstItem().getFirstItemOnLine();
                while(item != null) {
                    item.setTargetSize(item.getTargetSize() + lineSpacing);
                    item = item.getNextItem();
                }

            }
        }
    }

    /**
     * Three steps: auto margins from getMarginEnd are resolved against each line's size; the cross
     * alignment of each item is stored as its flex base size; and the content size is stored. For
     * wrapping containers, align-content spacing is then stored in each line's cross size.
     */
    private void resolveLayout(final float width) {

        final LayoutBox host = getHost();

        final FlexContainerFlags flags = host.getFlexData();


        // Resolve auto margins:
        for(FlexLine line : flexLines) {
            FlexItem item = line.getFirstItem();
            while(item != null) {
                // Counts auto margins among the two edges, 0 to 2.
                short autoCount = 0;
                float fixedStartMargin;

                // Fixed margins are resolved against the container width.
                LengthValue start = item.getMarginEnd(false);
                if (start.isAuto()) {
                    fixedStartMargin = 0;
                    autoCount++;
                } else {
                    fixedStartMargin = start.resolve(width);
                }
                float fixedEndMargin;
                LengthValue end = item.getMarginEnd(true);
                if (end.isAuto()) {
                    fixedEndMargin = 0;
                    autoCount++;
                } else {
                    fixedEndMargin = end.resolve(width);
                }

                if (autoCount != 0) {
                    // Space already used by the item and its fixed margins.
                    float spaceLeft = item.getMainMarginSpace() + fixedStartMargin + fixedEndMargin;
                    if (FloatTolerance.isLessThan(spaceLeft, line.getMainSize())) {
                        // Distribute the remaining space over the auto margins:
                        float marginWidth = (line.getMainSize() - spaceLeft) / autoCount;

                        // Example: line size 50, used space 30 and both margins auto gives 10
                        // each.
                        if (start.isAuto()) {
                            item.setMarginValueForEdge(!flags.isColumn(),true,marginWidth);
                        }
                        if (end.isAuto()) {
                            item.setMarginValueForEdge(!flags.isColumn(),false,marginWidth);
                        }

                    } else if (start.isAuto()) {
                        // Without room, only an auto start margin is set; it gets line size minus
                        // used space, which is zero or negative.
                        spaceLeft = line.getMainSize() - spaceLeft;
                        item.setMarginValueForEdge(!flags.isColumn(),true,spaceLeft);
                    }
                }

                item = item.getNextItem();
            }

        }

        // Align items along cross axe:
        for (FlexLine line : flexLines) {

            // Insertion order keeps the baseline pass in line order.
            final LinkedHashMap<FlexItem, Float> itemBaselines = new LinkedHashMap<FlexItem, Float>();
            // The largest baseline in the line; every baseline-aligned item is shifted down to it.
            float maxBaseline = 0;

            FlexItem item = line.getFirstItem();
            while(item != null) {
                // Only items with a definite size are considered...
                if (item.isSizeDefined()) {

                    float crossAxeOffset = 0;
                    // Free cross room for this item: the line size minus the item's outer cross
                    // size.
                    float crossAxeSize = line.getMainSize() - item.getOuterSize(true);
                    // getFlexWrap holds the item's own alignment, resolved with the free room so
                    // it may turn unsafe.
                    FlexAlignmentResolver.AlignmentValue alignment = getFlexAlignmentResolver().resolveAlignmentFromFloat(item.getFlexWrap(), crossAxeSize);

                    // Translate the alignment if reverse flag is set:
                    switch(alignment) {
                        case FLEX_END_UNSAFE:
                            if (flags.isCrossReversed()) {
                                alignment = FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE;
                            }
                            break;
                        case FLEX_START_UNSAFE: {
                            if(flags.isCrossReversed()) {
                                alignment = FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE;
                            }
                            break;
                        }
                        case FIRST_BASELINE: {
                            if (flags.isColumn()) {

                                // Baseline alignment falls back to the cross-axe start in column layouts:
                                if (flags.isCrossReversed()) {
                                    alignment = FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE;
                                } else {
                                    alignment = FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE;
                                }
                            }
                            break;
                        }
                        // Stretch places the item like start; no resizing is done here.
                        case STRETCH: {
                            if (flags.isCrossReversed()) {
                                alignment = FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE;
                            } else {
                                alignment = FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE;
                            }
                            break;
                        }
                        case START_UNSAFE: {
                            if (flags.isColumn()) {
                                alignment = host.isDirectionLtr() ? FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE : FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE;
                            } else {
                                alignment = FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE;
                            }
                            break;
                        }
                        case END_UNSAFE: {
                            if (flags.isColumn()) {
                                alignment = host.isDirectionLtr() ? FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE : FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE;
                            } else {
                                alignment = FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE;
                            }
                            break;
                        }
                        case SELF_START_UNSAFE: {
                            if (flags.isColumn()) {
                                // The item's direction determines whether start means left or right:
                                alignment = item.isDirectionLtr() ? FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE : FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE;
                            } else {
                                alignment = FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE;
                            }
                            break;
                        }
                        case SELF_END_UNSAFE: {
                            if (flags.isColumn()) {
                                alignment = item.isDirectionLtr() ? FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE : FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE;
                            } else {
                                alignment = FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE;
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // A single-line row continued in a previous twin aligns every non-baseline item to
                    // the start, so all fragments share the same cross offsets.
                    if (flags.isSingleLineRow() && host.hasPrevTwin() && !alignment.isFirstBaseline()) {
                        alignment = FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE;
                    }

                    // The result is the item's offset from the line's cross start; start and
                    // default cases keep 0.
                    switch(alignment) {
                        case FLEX_END_UNSAFE: {

                            crossAxeOffset = crossAxeSize;
                            break;
                        }

                        case CENTER_UNSAFE: {
                            crossAxeOffset = crossAxeSize / 2;
                            break;
                        }
                        case FIRST_BASELINE: {
                            // Baseline items first get 0 here and are corrected after every
                            // baseline in the line is known.
                            float baseline = getItemBaseline(item);

                            itemBaselines.put(item, baseline);
                            maxBaseline = Math.max(maxBaseline, baseline);
                            break;
                        }
                        default:
                            break;
                    }

                    // The flex base size field holds the cross offset that positionItems adds.
                    item.setFlexBaseSize(crossAxeOffset);
                }
                item = item.getNextItem();
            }

            // Now we've got all alignments and baselines. Let's calculate the item-specific offsets:
            for(FlexItem baselineAligned : itemBaselines.keySet()) {

                // Example: baselines 12 and 16 give offsets 4 and 0, which puts both baselines at
                // 16.
                float offset = maxBaseline - itemBaselines.get(baselineAligned);

                baselineAligned.setFlexBaseSize(offset);
            }
        }

        // True for columns; selects which scroll offset gets the content size.
        final boolean isMainAxeInline = isMainAxisInline();

        float contentSize = 0;
        final float spacing = getSpacing(true);
        // Columns report the width; rows add up their line sizes and gaps.
        if (isMainAxeInline) {
            contentSize = width;
        } else {
            for(FlexLine l : flexLines) {
                contentSize += l.getMainSize();
                if (!l.isFirstLine()) {
                    contentSize += spacing;
                }
            }
        }

        if (isMainAxeInline) {
            host.setScrollOffsetX(contentSize);
        } else {
            host.setScrollOffsetY(contentSize);
        }

        // align-content is applied only when lines wrap: the free cross space is stored as each
        // line's cross size, which positionItems adds before the line.
        if (flags.isWrap()) {
            float blockSize = 0;
            for(FlexLine line : flexLines) {
                blockSize += line.getMainSize();
                if (!line.isFirstLine()) {
                    blockSize += spacing;
                }
            }

            // Resolve the alignment via distributing the free space:

            float crossAxeSize = host.getBlockValue(!isMainAxeInline);

            // Negative when the lines overflow the container.
            float freeSpace = crossAxeSize - blockSize;

            // Resolved with the free space so an overflowing value may become an unsafe variant.
            final FlexAlignmentResolver.AlignmentValue alignment = getFlexAlignmentResolver().resolveAlignmentFromFloat(host.getResolvedAlignContent(), freeSpace);

            FlexAlignmentResolver.AlignmentValue itemAlignment = alignment;
            // Start and end become FLEX_START or FLEX_END according to cross reversal, and for
            // columns the direction too.
            if (itemAlignment.isStart()) {
                if (flags.isColumn()) {
                    itemAlignment = flags.isCrossReversed() != host.isDirectionLtr() ? FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE : FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE;
                } else {
                    itemAlignment = flags.isCrossReversed() ? FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE : FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE;
                }
            } else if (itemAlignment.isEnd()) {
                if (flags.isColumn()) {
                    itemAlignment = flags.isCrossReversed() != host.isDirectionLtr() ? FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE : FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE;
                } else {
                    itemAlignment = flags.isCrossReversed() ? FlexAlignmentResolver.AlignmentValue.FLEX_START_UNSAFE : FlexAlignmentResolver.AlignmentValue.FLEX_END_UNSAFE;
                }
            }

            switch(itemAlignment) {
                // All free space goes before the first line.
                case FLEX_END_UNSAFE: {

                    FlexLine firstLine = flexLines.getFirst();
                    // Increase the line size:
                    firstLine.setCrossSize(freeSpace);
                    break;
                }

                case SPACE_EVENLY: {
                    if (freeSpace > 0) {

                        // Example: 60 free space and 2 lines gives 20 before each line and 20
                        // after the last.
                        final float majorSize = freeSpace / (flexLines.size() + 1);

                        // Distribute the free space equally:
                        for(FlexLine l : flexLines) {
                            l.setCrossSize(majorSize);
                        }
                        break;
                    }
                    // Without free space, fall back to the 'space-around' handling.
                }

                case SPACE_AROUND: {
                    if (freeSpace > 0) {

                        boolean isFirst = true;
                        // Example: 60 free space and 3 lines gives 10 before the first line and 20
                        // before the others.
                        final float minorSize = freeSpace / flexLines.size() / 2f;

                        // Half the space before the first line, full space between the lines:
                        float currentSize = minorSize;
                        for(FlexLine l : flexLines) {
                            l.setCrossSize(currentSize);
                            if (isFirst) {
                                // Doubled once after the first line, so later lines get the full
                                // share.
                                currentSize *= 2;
                                isFirst = false;
                            }
                        }
                        break;
                    }
                    // Without free space, fall back to centering.
                }

                // Reached directly or by fall-through; with negative space the first line moves up
                // by half the overflow.
                case CENTER_UNSAFE: {
                    FlexLine firstLine = flexLines.getFirst();

                    // Increase the line size:
                    firstLine.setCrossSize(freeSpace / 2f);
                    break;
                }

                case SPACE_BETWEEN: {
                    // Needs two or more lines, because the space is divided by the number of gaps
                    // between them.
                    if (freeSpace > 0 && flexLines.size() > 1) {
                        float majorSize = freeSpace / (flexLines.size() - 1);

                        // Distribute the free space equally:
                        boolean isFirst = true;
                        for(FlexLine l : flexLines) {
                            if (isFirst) {
                                isFirst = false;
                                continue;
                            }
                            l.setCrossSize(majorSize);
                        }
                    }
                    break;
                }

                // Stretch grows line sizes instead of adding space before them.
                case STRETCH: {
                    if (freeSpace > 0) {

                        final float stretch = freeSpace / flexLines.size();
                        for(FlexLine l : flexLines) {
                            l.setMainSize(l.getMainSize() + stretch);
                        }
                    }
                    break;
                }

                default:
                    break;
            }

            // Gaps are added on top of the spacing chosen above, for every line but the first.
            if (spacing > 0) {
                for(FlexLine l : flexLines) {
                    if (!l.isFirstLine()) {
                        l.setCrossSize(l.getCrossSize() + spacing);
                    }
                }
            }
        }
    }

    /**
     * The baseline of an item is its margin-box offset as reported by the alignment resolver.
     */
    private float getItemBaseline(FlexItem item) {
        return getFlexAlignmentResolver().getMarginBoxOffset(item);
    }

    /**
     * Turns target sizes, flex base sizes and line spacing into item offsets. Example, not
     * reversed: targets 10 and 20 with extents 50 and 40 place the items at 10 and 80. Reversed
     * with a main size of 200, they go to 140 and 80.
     */
    private void positionItems(float width) {

        if(flexLines.isEmpty()) {
            return;
        }

        final FlexContainerFlags flags = getHost().getFlexData();

        final boolean isColumn = flags.isColumn();

        final boolean isMainAxeReverse = flags.isMainReversed();
        final boolean isCrossAxeReverse = flags.isCrossReversed();

        float currentCrossAxeOffset = 0;
        // Reversed cross axes start at the far edge: the width for columns, the content height for
        // rows.
        if (isCrossAxeReverse) {
            if (isColumn) {
                currentCrossAxeOffset = width;
            } else {
                currentCrossAxeOffset = getHost().getContentHeight();
            }
        }

        final boolean isSingleLineRow = flags.isSingleLineRow();
        for(FlexLine line : flexLines) {

            // Reversed lines step back by their leading space and size before placing; otherwise
            // the leading space is added now and the size after placing.
            if(isCrossAxeReverse) {
                currentCrossAxeOffset -= (line.getCrossSize() + line.getMainSize());
            } else {
                currentCrossAxeOffset += line.getCrossSize();
            }
            // The main-axis start is 0, or the main size when reversed.
            float offsetX = isColumn ? currentCrossAxeOffset : isMainAxeReverse ? getAvailableSpace(false, false) : 0;
            float offsetY = isColumn ? (isMainAxeReverse ? getAvailableSpace(false, false) : 0) : currentCrossAxeOffset;

            float size = 0;
            FlexItem item = line.getFirstItem();
            while(item != null) {

                // Reversed main axes subtract the item's extent and target before placing; forward
                // axes add the target now and the extent after placing.
                if(isMainAxeReverse) {
                    size -= item.getExtent(true) + item.getTargetSize();
                } else {
                    size += item.getTargetSize();
                }

                float targetX;
                float targetY;
                if(isColumn) {
                    targetX = offsetX + item.getFlexBaseSize();
                    targetY = offsetY + size;
                } else {
                    targetX = offsetX + size;
                    targetY = offsetY + item.getFlexBaseSize();
                }
                if (!isMainAxeReverse) {
                    size += item.getExtent(true);
                }
                item.setOffsets(targetX, targetY);
                // Single-line row items that continue in a next twin keep their layout cache.
                if (!isSingleLineRow || !item.hasNextTwin()) {
                    item.clearLayoutCache(isSingleLineRow);
                }
                item.setPhase(FlexItem.LayoutPhase.S6_LAYOUT_FINISHED);
                item = item.getNextItem();
            }
            if (!isCrossAxeReverse) {
                currentCrossAxeOffset += line.getMainSize();
            }

        }
    }

    /**
     * Runs the freeze-and-distribute loop: items that cannot grow or shrink are frozen, and free
     * space is shared by grow factor or by shrink factor times size. Min and max violations are
     * fixed and frozen, and the loop repeats until every item is frozen.
     */
    private void resolveFlexibleLengths(final FlexLine line, final float width, final float mainAxeLength) {
        final FlexItem firstItem = line.getFirstItem();

        final FlexContainerFlags flags = getHost().getFlexData();

        // Continuation fragments of a single-line row take each item's size from its twin head, so
        // sizes match the first fragment.
        if (flags.isSingleLineRow() && getHost().hasPrevTwin()) {
            // Take over the sizes from the twin head:
            FlexItem item = line.getFirstItem();
            while(item != null) {
                item.setCrossSize(((FlexItem) item.getTwinHead()).getExtent(false));
                item.setPhase(FlexItem.LayoutPhase.S2_MAIN_SIZE_FLEXED);
                item = item.getNextItem();
            }

            return;
        }

        // Sum of the items' main-axis extents; all items are also unfrozen for this pass.
        float mainAxeSum = 0;
        FlexItem item = firstItem;

        while(item != null) {

            final float extent = item.getExtent(true);
            mainAxeSum += extent;
            item.setFrozen(false);
            item = item.getNextItem();
        }

        // One gap between each pair of items; none for a single item.
        float lineSpace = 0;
        if (line.getItemCount() > 1) {

            final float space = getSpacing(false);

            lineSpace = space * (line.getItemCount() - 1);
        }

        // Growing or shrinking is chosen by comparing with the main-axis size from
        // getAvailableSpace, not the mainAxeLength argument.
        boolean inflate = FloatTolerance.isLessThan(mainAxeSum + lineSpace, getAvailableSpace(false, false));

        // Set up the flex items: Check flexibility and whether the currently set size already exceeds the line's width.
        item = firstItem;
        while(item != null) {

            // An item whose factor is 0 for the chosen direction never changes size.
            if ((inflate ? item.getFlexGrow() : item.getFlexShrink()) == 0) {

                item.setFrozen(true);
            } else {

                // Growing freezes items whose base size exceeds their extent; shrinking freezes
                // items whose base size is below it.
                if (inflate) {
                    final float marginSum = item.getMainSizeWithMargin(true);

                    // Items whose base size exceeds their hypothetical size are not grown.
                    if (FloatTolerance.isGreaterThan(marginSum, item.getExtent(true))) {
                        item.setFrozen(true);

                    }

                } else {
                    // Items whose base size is below their hypothetical size are not shrunk.
                    if (FloatTolerance.isLessThan(item.getMainSizeWithMargin(true), item.getExtent(true))) {
                        item.setFrozen(true);
                    }

                }


            }
            item = item.getNextItem();
        }

        float freeSpace = 0;


        // Frozen items count at their extent and unfrozen ones at their base size.
        float trimmedMarginBoxHypotheticalItemSize = 0;
        int unfrozenItemCount = 0;
        item = firstItem;
        while(item != null) {

            // Let's consider _frozen_ items first:
            if (item.isFrozen()) {
                trimmedMarginBoxHypotheticalItemSize += item.getExtent(true);
            } else {

                trimmedMarginBoxHypotheticalItemSize += item.getMainSizeWithMargin(true);
                unfrozenItemCount++;
            }
            item = item.getNextItem();
        }
        // The initial free space; later passes limit distribution to it when the flex factors add
        // up to less than 1.
        freeSpace = mainAxeLength - trimmedMarginBoxHypotheticalItemSize - lineSpace;

        // Each pass freezes at least one unfrozen item: a positive violation sum needs a min
        // violation, a negative one needs a max violation, and a zero sum freezes all. So the loop
        // ends.
        while(unfrozenItemCount > 0) {
            // Recounted in the pass below.
            unfrozenItemCount = 0;

            float itemBaseSize = 0;

            float remainingFreeSpace = 0;

            /* a) Check for flexible items: */
            float flexibilitySum = 0;
            item = firstItem;
            while(item != null) {

                // Again, consider _frozen_ items first:
                if (item.isFrozen()) {
                    itemBaseSize += item.getExtent(true);
                } else {

                    // outer size.
                    itemBaseSize += item.getMainSizeWithMargin(true);

                    unfrozenItemCount++;

                    flexibilitySum +=  inflate ? item.getFlexGrow(): item.getFlexShrink();
                }
                item = item.getNextItem();
            }


            // Free space left after frozen items and current base sizes.
            remainingFreeSpace = mainAxeLength - itemBaseSize - lineSpace;
            // Factors summing below 1 distribute only that fraction of the initial free space.
            // Example: 100 free with grow factors 0.2 and 0.3 distributes at most 50.
            if (flexibilitySum < 1 && Math.abs(freeSpace * flexibilitySum) < Math.abs(remainingFreeSpace) ) {

                remainingFreeSpace = freeSpace * flexibilitySum;
            }

            // b) With zero free space, nothing is distributed.
            if (!FloatTolerance.isEqual(remainingFreeSpace, 0)) {
                // Distribution is skipped when the free space is tolerably zero.
                float flexibilityFactorSum = 0;

                if (inflate) {

                    // c) Compute the items' target main size for the positive case:
                    item = firstItem;
                    while(item != null) {
                        if (!item.isFrozen()) {
                            flexibilityFactorSum += item.getFlexGrow();
                        }
                        item = item.getNextItem();
                    }

                    item = firstItem;
                    while(item != null) {
                        if (!item.isFrozen()) {
                            // Example: 60 to distribute with grow factors 1 and 2 adds 20 and 40.
                            final float productWithZeroFlexFactor = (item.getFlexGrow() / flexibilityFactorSum);
                            final float finalOffset = remainingFreeSpace * productWithZeroFlexFactor;
                            // The new main size is written through setCrossSize.
                            item.setCrossSize(item.getMainSizeWithMargin(false) + finalOffset);
                        }
                        item = item.getNextItem();
                    }


                } else {

                    // d) Compute the items' target main size for the negative case:
                    final float[] deflateWeights = new float[line.getItemCount()];
                    // Indexes deflateWeights in step with the item walk; frozen items get weight
                    // 0.
                    int counter = 0;
                    float deflateValueSum = 0;
                    item = firstItem;
                    while(item != null) {
                        if (!item.isFrozen()) {
                            final float itemSize = item.getMainSizeWithMargin(true);
                            // Shrinking is weighted by shrink factor times the size without the
                            // box-sizing offset. Example: overflow 30, shrink 1 on sizes 100 and
                            // 200 removes 10 and 20.
                            final float deflateValue = itemSize - item.getBoxSizingOffset(isMainAxisInline());
                            deflateWeights[counter] = item.getFlexShrink() * deflateValue;

                            deflateValueSum += deflateWeights[counter];
                        } else {
                            deflateWeights[counter] = 0;
                        }
                        counter++;
                        item = item.getNextItem();
                    }

                    counter = 0;
                    item = firstItem;
                    while(item != null) {
                        if (!item.isFrozen()) {
                            // A zero weight sum shrinks nothing rather than dividing by zero.
                            final float deflateRatio = deflateValueSum == 0 ? 0 : deflateWeights[counter] / deflateValueSum;

                            final float offset = Math.abs(remainingFreeSpace) * deflateRatio;
                            item.setCrossSize(item.getMainSizeWithMargin(false) - offset);
                        }
                        counter++;
                        item = item.getNextItem();
                    }
                }
            }

            /*
             * e) Fix min/max violations
             */
            float violationsSum = 0;
            // Collected separately so that only one kind is frozen, depending on the sign of the
            // total violation.
            ArrayList<FlexItem> minValueViolations = new ArrayList<FlexItem>();
            ArrayList<FlexItem> maxValueViolations = new ArrayList<FlexItem>();
            item = firstItem;
            while(item != null) {
                if (!item.isFrozen()) {

                    // Negative sizes count as 0 when checked against limits.
                    float crossAxeSize = Math.max(item.getExtent(false), 0f);

                    final float maximumSize = item.getMaxSize(flags.isColumn());
                    final float minimumSize = item.getBlockMinValue(isMainAxisInline());

                    final float finalMinimumSize;
                    // The computed automatic minimum from computeMinSize applies when it is not
                    // NaN; the larger of it and the explicit minimum wins.
                    if (!Float.isNaN(item.getLayoutData2().minSize)) {

                        // Apply the minimum size constraint:
                        finalMinimumSize = Math.max(item.getLayoutData2().minSize, minimumSize);
                    } else {
                        finalMinimumSize = minimumSize;
                    }

                    // Apply min/max constraints:
                    if (FloatTolerance.isGreaterThan(crossAxeSize, maximumSize)) {
                        // Max is checked first, so an item whose limits conflict ends at its max.
                        item.setCrossSize(maximumSize);
                        maxValueViolations.add(item);
                        // Max violations add negative amounts and min violations positive ones;
                        // the sum's sign chooses which group is frozen.
                        violationsSum += (maximumSize - crossAxeSize);
                    } else if (FloatTolerance.isLessThan(crossAxeSize, finalMinimumSize)) {
                        item.setCrossSize(finalMinimumSize);
                        minValueViolations.add(item);
                        violationsSum += (finalMinimumSize - crossAxeSize);
                    }
                }
                item = item.getNextItem();
            }

            if (violationsSum > 0) {
                // Only freeze min-value violations:
                for(FlexItem i : minValueViolations) {
                    i.setFrozen(true);
                }
            } else if (violationsSum < 0) {
                // Only freeze max-value violations:
                for(FlexItem i : maxValueViolations) {
                    i.setFrozen(true);
                }
            } else {
                // With no net violation, all items keep their sizes and the loop ends.
                item = firstItem;
                while(item != null) {
                    item.setFrozen(true);
                    item = item.getNextItem();
                }
            }
        }

        // Every item in the line ends at the main-size-flexed phase, frozen or not.
        item = firstItem;
        while(item != null) {
            item.setPhase(FlexItem.LayoutPhase.S2_MAIN_SIZE_FLEXED);
            item = item.getNextItem();
        }
    }

    /**
     * Removes all lines and their items from the page.
     */
    private void clearLines() {
        // Each line is cleared before the list, so its items drop their line references.
        for(FlexLine l : flexLines) {
            l.clear();
        }
        flexLines.clear();
    }

    /**
     * Removes empty flex lines and lines whose items no longer belong to this container.
     */
    private void removeEmptyLines() {
        // Removing through the iterator avoids concurrent modification while filtering.
        Iterator<FlexLine> it = flexLines.iterator();
        while(it.hasNext()) {
            FlexLine l = it.next();

            // Lines whose first item has moved to another parent are also dropped, after clearing
            // them.
            if (l.isEmpty()) {
                it.remove();
            } else if(l.getFirstItem().getParent() != getHost()) {
                l.clear();
                it.remove();
            }
        }
    }

    /**
     * True for column containers; callers use it to pick which axis' insets, box-sizing offsets
     * and content sizes apply.
     */
    private boolean isMainAxisInline() {
        return getHost().getFlexData().isColumn();
    }

    /**
     * ofCrossAxe false gives the main-axis size (width for rows, height for columns); true gives
     * the other axis. boxSizing adds the host's box-sizing offset for that axis.
     */
    private float getAvailableSpace(final boolean ofCrossAxe, final boolean boxSizing) {
        final LayoutBox host = getHost();

        final FlexContainerFlags flags = host.getFlexData();
        float outerSize = (flags.isColumn() == ofCrossAxe) ?  host.getComputedWidth() : host.getComputedHeight();

        if (boxSizing) {
            outerSize += host.getBoxSizingOffset(ofCrossAxe == flags.isColumn());
        }

        return outerSize;
    }

    /**
     * false gives the gap between items on a line; true gives the gap between lines. Row gaps come
     * from getGapBefore against the width, column gaps from getGapAfter against the height.
     */
    private float getSpacing(final boolean isMinor) {
        final LayoutBox host = getHost();
        
        if(isMinor == host.getFlexData().isColumn()) {
            return host.getGapBefore(host.getComputedWidth());
        } else {
            return host.getGapAfter(host.getComputedHeight());
        }
    }

    /**
     * Computes the flex base size of the item for the given sizing mode.
     *
     * @param item The flex item.
     * @param mode The sizing mode.
     * @return The flex base size.
     */
    public float getPreferredSize(final FlexItem item, final SizingMode mode) {

        // Returns the size cached by measureLines in marginTotal, so each item is measured at most
        // once per pass.
        if (item.getLayoutData2().mainAuto) {
            // Already computed.
            return item.getLayoutData2().marginTotal;
        }

        // A twin that is continued in a previous twin reuses its twin head's cached base size.
        if (item.getContainer2().getFlexData().isSingleLineRow() && item.hasPrevTwin()) {
            // For single line rows, the twin head provides the size already:
            return ((FlexItem) item.getTwinHead()).getLayoutData2().marginTotal;
        }

        // For columns the base size is a height, for rows a width.
        final boolean isMainAxisInline = isMainAxisInline();
        float itemSize = computeItemSize(item, isMainAxisInline, mode);


        // Border-box items have padding and border taken off the base size, unless it was
        // already measured as a content-box min-content or max-content size.
        if (item.isBoxSizingBorderBox() && (mode == SizingMode.LAYOUT || isMainAxisInline || !item.getEffectiveBasis(false, false).isAuto())) {
            // Border-box items lose padding and border in layout mode, in columns, or when the
            // basis is not auto; content-box min and max widths are already without them.
            itemSize -= item.getPaddingAndBorder(isMainAxisInline, getHost().getComputedWidth());
        }
        return itemSize;
    }

    /**
     * Checked in order: a definite flex basis, a visible replaced element with a definite cross
     * size, the min- or max-content width for auto-basis rows outside layout mode, and finally the
     * item's content size.
     */
    private float computeItemSize(final FlexItem item, final boolean isMainAxisInline, final SizingMode mode) {
        final LengthValue flexBasis = item.getEffectiveBasis(false, mode == SizingMode.LAYOUT);
        final FloatRect bounds = item.getBounds2();
        // Pixel and percentage bases resolve against the bound's height for columns and its width
        // for rows.
        if (flexBasis.isPixel() || flexBasis.isPercentLike()) {

            // If an item has a definite flex basis, use that.
            float definiteSize = flexBasis.resolve(isMainAxisInline ? bounds.height : bounds.width);
            return definiteSize;

        } else if (item.isReplacedElement() && flexBasis.isAuto() && item.isSizeDefiniteOn(true, !isMainAxisInline)) {
            // If an item is a replaced element with an intrinsic ratio, derive the size from the other axis.
            final ReplacedElement replacedElement = item.getReplacedElementImage();
            // Replaced elements without a visible image fall through to content sizing.
            if (replacedElement.isVisible()) {

                // Laid out first so the computed sizes used for scaling are current.
                getFlowLayout().layoutBox(item);

                float size;
                // Columns derive a height from the width through inverseAspectScale; rows derive a
                // width from the height through aspectScale.
                if (isMainAxisInline) {
                    size = getReplacedElementFactory().inverseAspectScale(replacedElement, item.toContentSize(item.getComputedWidth(),false));
                } else {
                    size = getReplacedElementFactory().aspectScale(replacedElement, item.toContentSize(item.getComputedHeight(),true));
                }
                return size;
            }
        }

        // Resolve the item to its min-content or max-content size:
        if (flexBasis.isAuto() && !isMainAxisInline && mode != SizingMode.LAYOUT) {

            float size;
            // MIN_CONTENT and MAX_CONTENT measure content-box widths within the item's bound
            // width.
            if (mode == SizingMode.MIN_CONTENT) {

                size = getContentWidthCalculator().getMinWidthWithinBox(item, bounds.width, LayoutBox.BoxArea.CONTENT_BOX);
            } else {

                size = getContentWidthCalculator().getMaxContentWidth(item, bounds.width, LayoutBox.BoxArea.CONTENT_BOX);
            }

            return size;
        }

        // Let the item resolve to its content size:
        float size;
        // Columns lay the item out at its width and use the resulting height; rows use the
        // max-content border-box width.
        if (isMainAxisInline) {
            if (item.getWidthLength().isAuto()) {

                // We first need to resolve the intrinsic size:
                size = getContentWidthCalculator().getPreferredWidth(item, bounds.width);

            } else {
                size = item.getWidthLength().resolve(bounds.width);
            }


            // Only items still needing layout are laid out here, which avoids repeated layouts.
            if (item.getPhase() == FlexItem.LayoutPhase.S0_NEEDS_LAYOUT) {
                item.invalidateLayoutSelf();
                // The frozen flag is held true only while this layout runs and is reset right
                // after.
                item.getLayoutData2().frozen = true;
                getLayoutEngine().layoutBox(item, size, item.getParent().getExtraHeight());
                item.getLayoutData2().frozen = false;
            }
            // The larger of the computed height and the vertical scroll offset, so overflowing
            // content counts.
            size = Math.max(item.getComputedHeight(), item.getScrollOffsetY());
            // Border-box items add padding and border back, and getPreferredSize later removes
            // them again.
            if (item.isBoxSizingBorderBox()) {
                size += item.getPaddingAndBorder(isMainAxisInline,bounds.width);
            }
        } else {
            // Content-box items have padding and border taken off the border-box width.
            size = getContentWidthCalculator().getMaxContentWidth(item, bounds.width, LayoutBox.BoxArea.BORDER_BOX);
            if (!item.isBoxSizingBorderBox()) {
                size -= item.getPaddingAndBorder(isMainAxisInline,bounds.width);
            }
        }

        return size;
    }

    /**
     * Calculates the min-size of the item. Considers flow-roots with clipped overflows.
     * @return The flex item's minimum size.
     */
    public float computeMinSize(final FlexItem item, boolean isResume) {

        // A non-auto min size yields 0 here; the explicit min is applied separately during
        // flexing.
        final LengthValue min = item.getBlockMinLength(item.isHorizontal());
        if (!min.isAuto()) {
            return 0;
        }

        // Clipped overflow also gives an automatic minimum of 0.
        final boolean hasOverflowHidden = item.isHiddenByOverflow();
        if (hasOverflowHidden) {
            // A clipped overflow needs a minimum size of 0:
            return 0;
        }

        // Specified-size suggestion: set only when the item has a usable size on the main axis.
        float finalMinimum = 0;

        // isHorizontal decides which axis counts as the main one for this calculation.
        final boolean isMainAxeInline = item.isHorizontal();
        final LengthValue length = item.getMarginBoxSize(isMainAxeInline);

        // Percentages only count if the size is definite:
        final LengthValue sizedWidth = length.isPercentLike() && !item.isSizeDefiniteOn(true, isMainAxeInline) ? LengthValue.autoValue : length;

        // Percentages and the other axis' lengths resolve against these bounds.
        final FloatRect bounds = item.getBounds2();
        final float parentBlockAxis = isMainAxeInline ? bounds.height : bounds.width;
        // Table wrappers never use a specified size here.
        final boolean hasSizedLength = !sizedWidth.isAuto() && !item.isAnyTableWrapper();
        if (hasSizedLength) {
            // Resolved, turned into a content size and capped by the max size.
            finalMinimum = item.toContentSize(sizedWidth.resolve(parentBlockAxis), isMainAxeInline);

            finalMinimum = Math.min(finalMinimum, item.getMaxSize(isMainAxeInline));
        }

        float finalMaximum;
        boolean hasImageIntrinsicSize = false;
        boolean hasIntrinsicSize = false;
        // Replaced elements may get a transferred size from their cross size through the aspect
        // ratio.
        final boolean isReplaced = item.isReplacedElement();

        float intrinsicSize = 0;
        if (isReplaced) {

            final LengthValue crossLength = item.getMarginBoxSize(!isMainAxeInline);

            final ReplacedElement replacedElement = item.getReplacedElementImage();
            hasImageIntrinsicSize = replacedElement.isVisible();
            // Needs a non-auto cross size and a visible image.
            if (!crossLength.isAuto() && hasImageIntrinsicSize) {
                final float crossBasis = isMainAxeInline ? bounds.width : bounds.height;

                // The cross size is raised by a pixel min, capped by the cross max, and then
                // scaled onto the main axis.
                float resolvedMaximum = item.toContentSize(crossLength.resolve(crossBasis), !isMainAxeInline);

                if (item.getBlockMinLength(!isMainAxeInline).isPixel()) {
                    final float blockMinContentSize = item.getBlockMinLength(!isMainAxeInline).resolve(crossBasis);
                    resolvedMaximum = Math.max(resolvedMaximum, item.toContentSize(blockMinContentSize, !isMainAxeInline));
                }
                resolvedMaximum = Math.min(resolvedMaximum, item.getMaxSize(!isMainAxeInline));
                final float resolvedSize;
                if (isMainAxeInline) {
                    resolvedSize = getReplacedElementFactory().inverseAspectScale(replacedElement, resolvedMaximum);
                } else {
                    resolvedSize = getReplacedElementFactory().aspectScale(replacedElement, resolvedMaximum);
                }

                intrinsicSize = resolvedSize;
                hasIntrinsicSize = true;
            }
        }

        // Content-size suggestion: the laid-out height for horizontal items, the min-content width
        // otherwise.
        if (isMainAxeInline) {
            float contentHeight;
            // A cached maxSize, when not NaN, is used instead of a fresh layout.
            if (Float.isNaN(item.getLayoutData2().maxSize)) {
                // Resumed passes skip the layout and read the current computed height.
                if (!isResume) {
                    item.getLayoutData2().frozen = true;
                    getLayoutEngine().layoutBox(item, bounds.width, 0);

                    item.getLayoutData2().frozen = false;
                }
                contentHeight = item.getComputedHeight();

            } else {

                contentHeight = item.getLayoutData2().maxSize;
            }
            finalMaximum = contentHeight;
        } else {

            // The frozen flag is held only while the min-content width is measured.
            item.getLayoutData2().frozen = true;


            float contentWidth = getContentWidthCalculator().getMinContentWidth(item, bounds.width, LayoutBox.BoxArea.CONTENT_BOX);
            finalMaximum = contentWidth;

            item.getLayoutData2().frozen = false;
        }

        // Apply the intrinsic ratio to the limits of the other axis:
        float ratiodMaximum = finalMaximum;
        // For visible images, the cross min and max become main-axis limits through the ratio from
        // getAscent. Example: ratio 2 and a cross min of 40 give 20 for horizontal items and 80
        // otherwise.
        if (hasImageIntrinsicSize) {
            float intrinsicRatio = item.getReplacedElementImage().getAscent();


            if (item.getBlockMinLength(!isMainAxeInline).isPixel()) {
                float blockMinSize = item.getBlockMinValue(!isMainAxeInline);
                blockMinSize = isMainAxeInline ? blockMinSize / intrinsicRatio : blockMinSize * intrinsicRatio;
                ratiodMaximum = Math.max(blockMinSize, ratiodMaximum);
            }

            float blockMaxSize = item.getMaxSize(!isMainAxeInline);
            blockMaxSize = isMainAxeInline ? blockMaxSize / intrinsicRatio : blockMaxSize * intrinsicRatio;
            ratiodMaximum = Math.min(blockMaxSize, ratiodMaximum);
        }

        finalMaximum = ratiodMaximum;

        // The content suggestion never exceeds the item's max size.
        finalMaximum = Math.min(finalMaximum, item.getMaxSize(isMainAxeInline));

        final float mininum;
        // The result is the smaller of the content suggestion and the specified size, or else of
        // the content suggestion and the transferred size.
        if (hasSizedLength) {
            mininum = Math.min(finalMaximum, finalMinimum);
        } else if (isReplaced && hasImageIntrinsicSize && hasIntrinsicSize) {
            mininum = Math.min(finalMaximum, intrinsicSize);
        } else {
            mininum = finalMaximum;
        }
        return mininum;
    }

    /**
     * Returns the block-axe baseline.
     * @param isBlockStart <code>true</code> for the first baseline, <code>false</code> for the last.
     * @return The baseline, cached after the first computation.
     */
    public float getBaseline(boolean isBlockStart) {
        // NaN means no value is cached; a computed NaN is never stored as NaN, because the
        // fallback baseline replaces it.
        float baseLine = isBlockStart ? cachedBaselineStart : cachedBaselineEnd;
        if (Float.isNaN(baseLine)) {
            baseLine = computeBaseline(isBlockStart);
            if (isBlockStart) {
                cachedBaselineStart = baseLine;
            } else {
                cachedBaselineEnd = baseLine;
            }
        }
        return baseLine;
    }

    /**
     * Columns take the margin-box offset of the item at the chosen end; rows search the chosen
     * line. If neither gives a value, the host's fallback baseline is used.
     */
    private float computeBaseline(boolean isBlockStart) {

        final LayoutBox host = getHost();
        final FlexContainerFlags flags = host.getFlexData();
        float baseline = Float.NaN;

        FlexAlignmentResolver alignmentResolver = getFormatContext().getContextFlexAlignmentResolver();
        if (flags.isColumn()) {
            // In columns, the baseline is taken from the first or last item.
            if (getFirstFlexItem(host) != null) {


                // Which line counts as first depends on cross reversal.
                FlexLine line = (flags.isCrossReversed() == isBlockStart) ? flexLines.getLast() : flexLines.getFirst();

                // Main reversal decides whether the first or last item of that line gives the
                // baseline.
                FlexItem item = (flags.isMainReversed() == isBlockStart) ? line.getLastItem() : line.getFirstItem();

                // The item's margin-box offset plus its vertical offset puts the baseline in
                // container coordinates.
                return alignmentResolver.getMarginBoxOffset(item) + item.getVerticalOffset();
            }
        } else {
            // With no lines, baseline stays NaN and the fallback below applies.
            if(!flexLines.isEmpty()) {
                baseline = findItemBaseline(isBlockStart);
            }
        }

        // No items found?

        if (Float.isNaN(baseline)) {

            baseline = alignmentResolver.getFallbackBaseline(host);
        }



        return baseline;
    }

    /**
     * Finds the baseline of the first or last flex line.
     * @param isBlockStart <code>true</code> to search for the first baseline, <code>false</code> for the last.
     * @return The baseline. NaN if no baseline can be found.
     */
    private float findItemBaseline(boolean isBlockStart) {

        // The first line for the first baseline, unless the cross axis is reversed.
        FlexLine line = (isBlockStart != getHost().getFlexData().isCrossReversed()) ? flexLines.getFirst() : flexLines.getLast();

        FlexItem item;
        // Holds the largest offset among first-baseline items; it stays infinite when there are
        // none.
        float minTextBaselineSoFar = Float.NEGATIVE_INFINITY;

        FlexAlignmentResolver alignmentResolver = getFormatContext().getContextFlexAlignmentResolver();
        // Collect all baseline alignment items:
        item = line.getFirstItem();
        while(item != null) {
            // Baseline-aligned items set the line's baseline at their largest offset.
            if (item.getItemsAlignment() == FlexAlignmentResolver.AlignmentValue.FIRST_BASELINE) {
                float itemBaselineOffset = alignmentResolver.getMarginBoxOffset(item) + item.getVerticalOffset();
                minTextBaselineSoFar = Math.max(itemBaselineOffset, minTextBaselineSoFar);
            }
            item = item.getNextItem();
        }
        // A finite value means at least one baseline item was found.
        if (Float.isFinite(minTextBaselineSoFar)) {
            return minTextBaselineSoFar;
        }

        // Otherwise the first visible item from the chosen end supplies the baseline.
        item = isBlockStart != getHost().getFlexData().isMainReversed() ? line.getFirstItem() : line.getLastItem();

        while (item != null) {

            if (item.isVisible()) {
                break;
            }
            // The direction of the walk follows isBlockStart alone.
            item = isBlockStart ? item.getFirstItemOnLine() : item.getLastItemOnLine();
        }

        // NaN means the line has no visible item.
        if (item != null) {

            return alignmentResolver.getMarginBoxOffset(item) + item.getVerticalOffset();

        } else {

            return Float.NaN;
        }
    }

    /**
     * Returns the first child that is a flex item box, or null when there is none; later items are
     * reached through the item links.
     */
    public static FlexItem getFirstFlexItem(LayoutBox host) {
        LayoutBox item = host.getFirstChild();
        while(item != null) {

            if (item.isFlexItemBox()) {
                return (FlexItem) item;
            }
            item = item.getNextSibling();
        }

        return null;
    }

    /**
     * True only for flex items whose container is neither a column nor wrapping; non-flex boxes
     * and items without a container give false.
     */
    public static final boolean isInFlexBlockAxis(LayoutBox box) {
        if (!box.isFlexItemBox()) {
            return false;
        }
        final LayoutBox parent = ((FlexItem) box).getContainer2();
        if (parent == null) {
            return false;
        }
        final FlexContainerFlags flags = parent.getFlexData();
        return flags.isColumn() || flags.isWrap() ? false : true;
    }
}
