package com.dallator.xml.core.view.inline;

import com.dallator.css.CssKeyword;
import com.dallator.util.CollectionUtils;
import com.dallator.util.FloatTolerance;
import com.dallator.util.bidi.BidiHelper;
import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.layout.LayoutComparators;
import com.dallator.xml.core.view.flex.FlexItem;
import com.dallator.xml.core.view.floating.FloatBox;
import com.dallator.xml.core.view.floating.FloatFormatter;
import com.dallator.xml.core.view.floating.FloatMargins;
import com.dallator.xml.core.view.floating.ShapeLayout;
import com.dallator.xml.core.view.page.FlowType;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.SplitType;
import com.dallator.xml.core.view.adoption.FragmentBreaker;
import com.dallator.xml.core.view.adoption.MergeAnchor;
import com.dallator.xml.core.view.pagefloat.PageFloatAnchor;
import com.dallator.xml.core.view.table2.RowGroupBox;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Lays out an inline content block into lines.
 * <p>
 * Iterates over the inline content, breaking it into lines that fit
 * the available width. Each line is represented by a {@link LineBox}.
 * Floats encountered during iteration are placed while the lines are built.
 */
public final class InlineLayout extends AbstractInlineLayout {

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Innermost surrounding container.
     */
    private Container2 container;

    /**
     * The start offset of the first inline line box.
     */
    private float startOffset;

    /**
     * The current inline element.
     */
    private InlineTextBox currentLine;

    /**
     * The current potential end of the line.
     */
    private LayoutBox breakCandidate;

    /**
     * The line breaker for bidirectional text flow,
     * only initialized if bidirectional algorithm should be activated.
     */
    private LineBreakFinder bidiContext;

    /**
     * Holds the currently active character embedding level; -1 indicates that there is
     * no bidirectional content.
     */
    private int bidiLevel;
    
    /**
     * The line snapper, if any.
     */
    private LineSnapper lineAdjuster;

    /**
     * Set together with lineAdjuster in prepareLine, and reset to NONE with it.
     */
    private LineSnapper.LineSnapMode adjustMode = LineSnapper.LineSnapMode.NONE;
    
    /*--------------------------------------------------------------------------------------------*/

    /**
     * Set to true once a float has been processed.
     */
    private boolean hasPendingFloats;

    /**
     * List of floats that could not be placed on the current line.
     */
    private LinkedList<FloatBox> pendingFloats;

    /**
     * Page float anchors collected for deferred placement.
     */
    private ArrayList<PageFloatAnchor> deferredFloats;

    /**
     * True if page float anchors may be collected.
     */
    private boolean canPlaceFloats;

    /**
     * True if sidenotes in laid-out boxes may be moved to the page.
     */
    private boolean canSplitFloats;

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Constructor.
     *
     * @param box the box to layout
     */
    public InlineLayout(final com.dallator.xml.core.view.layout.LayoutBox box) {
        super(box);
    }

    /*--------------------------------------------------------------------------------------------*/

    @Override
    public BoxType createLayout() {
        return BoxType.INLINE;
    }

    /*--------------------------------------------------------------------------------------------*/

    @Override
    void placeLine(final float yPos, final float marginLimit) {
        // State from an earlier pass over the same box is cleared first, so a repeated layout
        // starts with no lines, no pending floats and no deferred anchors.
        resetState();
        resetFloats();

        // These values assume the box is splittable and unsplit. applyLineSplit, or the path for
        // incomplete content, overwrites them.
        getHost().setHasBeenSplit(false);
        setSplittable(true);
        setFinished(false);
        setSplitMode(SplitType.SPLIT_NONE);

        // A box continued in twins takes the content of all of them back before its lines are
        // built, so that a text goes on where it stopped (it is split again where its lines end).
        // Each merge detaches the twin it empties, so the next one becomes the continuation.
        MergeAnchor twinAnchor;
        while ((twinAnchor = getHost().hasContinuation() ? getFragmentBreaker().getMergeCandidate(getHost()) : null) != null) {
            getFragmentBreaker().mergeInline(twinAnchor);
        }

        // The line list was just reset, so computeStartOffset(null) sees no line and no cluster
        // and the height becomes 0.
        if (!getHost().hasChildren()) {
            // If we are empty, set our height and return.
            getHost().setScrollOffsetY(computeStartOffset(null));
            return;
        }

        final BlockBox floatCluster = getListItemLayout().placeMarker(getHost(), yPos);

        // This must run before any float or anchor is scanned, because addDeferredFloat and
        // handleFloatPlacement read the flags it sets, and splitting reads container.
        analyzeContent();

        startOffset = TextHelper.lineHeight(getHost());
        getHost().getInlineFormattingData().setTop(yPos);

        // The bidi level and lookahead are fed into every break search, so they must be set up
        // before the first one.
        initBidi();

        final FloatFormatter fformatter = getHost().getLineFloatFormatter();
        final InlineTextBox currentFloat = findFirstInline(yPos, marginLimit, fformatter);

        // A null inline means the box has no inline content, or a float before the first inline
        // did not complete. Anchors collected on the way are still placed, at marginLimit, since
        // there is no line.
        if (currentFloat == null) {
            if (!getHost().isComplete()) {
                setSplittable(false);
            }
            placeDeferredFloats(null, marginLimit);
        } else {
            startLine(currentFloat, yPos, marginLimit, fformatter);

            final boolean isBasel = getHost().getInlineFormattingData().isJustified();

            currentLine = currentFloat;
            breakCandidate = null;

            prepareLine(yPos, marginLimit, fformatter, isBasel);
            if (tryBreakLine(yPos, marginLimit, fformatter, isBasel)) {
                // breakCandidate is never null here: tryBreakLine only returns true from inside
                // its loop, before the candidate is replaced.
                final InlineTextBox block = breakCandidate.asTextBox();
                if (block.isComplete()) {
                    block.finishLayout();
                }
            } else {
                // When all content has been placed, the last line is still open and is committed
                // here. Floats that never fit on any line are then laid out below it.
                commitLine(getCurrentFloat(), marginLimit, getHost().isFinalFragment());
                layoutPendingFloats(yPos, marginLimit, fformatter);
            }
            applyLineSplit(marginLimit);
        }

        // The content height is computed while the float cluster is still held, because its bottom
        // comes from the cluster.
        getHost().setScrollOffsetY(computeStartOffset(floatCluster));
        if (floatCluster != null) {
            getListItemLayout().alignMarker(floatCluster, getHost());
        }
        resetState();
        releaseFloats();
    }

    /**
     * Clears any temporary state variables.
     */
    private void resetState() {
        container = null;
        startOffset = 0;
        currentLine = null;
        breakCandidate = null;
        bidiContext = null;
        bidiLevel = -1;
        lineAdjuster = null;
        adjustMode = LineSnapper.LineSnapMode.NONE;

        hasPendingFloats = false;
        pendingFloats = null;
        deferredFloats = null;
        canPlaceFloats = false;
        canSplitFloats = false;
    }

    /**
     * Clears the fragment lists of all lines once floats have been processed.
     */
    private void releaseFloats() {
        if (!hasPendingFloats) {
            return;
        }
        for (LineBox lineBox = getFirstFloat(); lineBox != null; lineBox = lineBox.getNextLine()) {
            lineBox.setFloats(null);
        }
    }

    /**
     * Computes the start offset of the inline box as the larger of
     * the last line's bottom and the bottom of the float cluster.
     *
     * @param floatCluster floating container
     * @return the computed inline box's start offset
     */
    private float computeStartOffset(final BlockBox floatCluster) {
        float startOffset = 0;

        final LineBox floatBox = getCurrentFloat();
        if (floatBox != null) {
            startOffset = floatBox.getBottomY();
        }

        if (floatCluster != null) {
            startOffset = Math.max(startOffset, getListItemLayout().computeExtent(getHost(), floatCluster, floatBox == null));
        }

        return startOffset;
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Walks up the ancestors of the box and determines the innermost container
     * and whether floats may be collected and moved.
     */
    public void analyzeContent() {
        // The walk goes from the box outward. The flags only ever change from true to false, so
        // the order of the checks within one step does not matter.
        Container2 container = null;
        boolean isText = false;
        boolean floats = true;
        boolean splitFloats = true;

        for (com.dallator.xml.core.view.layout.LayoutBox layoutBox = getHost(); layoutBox != null; layoutBox = layoutBox.getParentElement()) {
            if (layoutBox.isContainer()) {
                if (container == null) {
                    container = (Container2) layoutBox;
                }
                if (layoutBox.isTextContainer() || layoutBox.isTextRoot()) {
                    isText = true;
                }
                if (layoutBox.suppressesFloats()) {
                    floats = false;
                }
                if (layoutBox.suppressesFloatSplits()) {
                    floats = false;
                    splitFloats = false;
                }
            } else if (!layoutBox.isAtomicInline() && !layoutBox.isReplaced() && !layoutBox.isInlineBlockBox() && !layoutBox.isInlineTable()) {
                if (layoutBox.isPositioned() || layoutBox.hasTransform()
                        || layoutBox.isMultiColumn()
                        || (layoutBox.isTableRowGroup2() && ((RowGroupBox) layoutBox).isSpecialGroup())) {
                    floats = false;
                    splitFloats = false;
                }
            } else if (!isText) {
                floats = false;
                splitFloats = false;
            }
            // Page floats on an ancestor stop anchor collection only until a text container has
            // been passed.
            if (layoutBox.hasPageFloats() && !isText) {
                floats = false;
            }
        }
        this.container = container;
        this.canPlaceFloats = floats;
        this.canSplitFloats = splitFloats;
    }

    /**
     * Prepares the current line for layout and finds the first break candidate.
     *
     * @param marginLimit    the start of the line
     * @param availableWidth the available width
     * @param formatter      the float formatter
     * @param justifyFloats  passed on to the break candidate search
     */
    private void prepareLine(final float marginLimit,
                             final float availableWidth,
                             final FloatFormatter formatter,
                             final boolean justifyFloats) {
        final LineBox current = getCurrentFloat();
        FloatMargins margins = current.getFloatBox();
        final float floatLeft = margins.getLeft();
        final float floatRight = margins.getTop();
        if ((floatLeft > 0 || floatRight > 0) && FloatTolerance.isNotLessThan(floatLeft + floatRight, marginLimit)) {
            ShapeLayout.clearFloats(currentLine, current, current.getAvailableWidth(), 0f);
        }

        float scheme = current.getAvailableWidth();

        final BoxLinkage startLine = getHost().getInlineFormattingData().getStrut();

        final FragmentBuilder.FragmentSize dimension;
        // When the line context links to this inline, a fresh FragmentSize is used instead of
        // measuring it.
        if (startLine != null && startLine.getFragment() == currentLine) {
            dimension = new FragmentBuilder.FragmentSize();
        } else {
            dimension = currentLine.computeBreak(scheme, availableWidth);
            dimension.setOffset(marginLimit);
        }
        // If the line is narrower than the first fragment, the float margins are recomputed for
        // the fragment's width, and the available width is read again.
        if (FloatTolerance.isLessThan(current.getAvailableWidth(), dimension.getWidth())) {
            margins = formatter.computeClearanceOf(getHost(), current.getHeight(), dimension.getWidth());
            current.setFloatBox(margins);
            scheme = current.getAvailableWidth();
        }

        // Move the line below the floats if it got too narrow.
        if (FloatTolerance.isLessThan(scheme - dimension.getOffset(), 0f)
                && (margins.hasRight() || margins.hasBottom())) {
            ShapeLayout.clearFloats(currentLine, current, current.getAvailableWidth(), dimension.getOffset());
        }

        breakCandidate = findCandidate(currentLine, justifyFloats, bidiLevel, availableWidth);

        // Inlines without a break candidate are skipped. findNextInline handles any floats and
        // anchors in between. The loop ends with a candidate, or with currentLine null once the
        // chain is exhausted.
        while (breakCandidate == null && currentLine != null) {
            currentLine = findNextInline(currentLine.getNextSibling(), availableWidth);

            scheme = current.getAvailableWidth();
            if (currentLine != null) {
                breakCandidate = currentLine.breakLine(scheme, justifyFloats, bidiLevel, currentLookahead(), availableWidth);
            }
        }

        if (bidiContext != null) {
            bidiContext.consumeFragment(breakCandidate);
        }

        // The mode is read first because the snapper is chosen by it. adjustWidth uses both.
        adjustMode = LineSnapper.getLineSnapMode(getHost());
        lineAdjuster = LineSnapper.getLineSnapper(getHost(), adjustMode);
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Adds break candidates to the lines until the content is exhausted
     * or no further line can be laid out.
     *
     * @param marginLimit    the start of the current line
     * @param availableWidth the available width
     * @param formatter      the float formatter
     * @param justifyFloats  passed on to the break candidate search
     * @return true if layout stopped before all content was placed,
     * false if all content was placed
     */
    private boolean tryBreakLine(final float marginLimit,
                                 final float availableWidth,
                                 final FloatFormatter formatter,
                                 final boolean justifyFloats) {
        boolean startNextLine = false;

        // Loop while there is a line break candidate.
        while (breakCandidate != null) {
            // The break state is cleared on every pass, so each candidate starts from a fresh
            // state.
            getFormatContext().clearBreakState();
            if (startNextLine) {
                final float scheme = getCurrentFloat().getRemainingWidth();
                final FragmentBuilder.FragmentSize dimension = currentLine.computeBreak(scheme, availableWidth);
                if (dimension != null) {
                    dimension.setOffset(marginLimit);
                }

                // Returning true stops line building and leaves breakCandidate pointing at the
                // content that was not placed.
                if (finishLine(dimension, formatter, breakCandidate.asTextBox(), marginLimit, availableWidth)) {
                    return true;
                } else {
                    startNextLine = false;
                    breakCandidate = findCandidate(currentLine, justifyFloats, bidiLevel, availableWidth);
                }
            } else {
                // Add it to the line.
                handleFloatPlacement(breakCandidate);
                final FragmentBuilder.FragmentSize dimension = getCurrentFloat().appendBox(breakCandidate, availableWidth);
                if (dimension.isForced() && finishLine(dimension,
                        formatter,
                        breakCandidate.asTextBox(),
                        marginLimit,
                        availableWidth)) {
                    return true;
                }

                // The embedding level is taken after the box is added and before the next break
                // search that uses it.
                if (bidiContext != null) {
                    bidiLevel = bidiContext.advanceBreak();
                }

                // Find the next line break candidate.
                float scheme = getCurrentFloat().getRemainingWidth();
                breakCandidate = breakCandidate.createFragment(scheme,
                        justifyFloats,
                        bidiLevel,
                        currentLookahead(),
                        availableWidth);
                // This only scans ahead when nextBreak found nothing in the current inline.
                startNextLine = findNextLine(justifyFloats, bidiLevel, formatter, marginLimit, availableWidth);
            }

            if (!startNextLine) {
                if (bidiContext != null) {
                    bidiContext.consumeFragment(breakCandidate);
                }

                // findNextInline returns an inline argument unchanged, so this normally keeps the
                // current inline.
                currentLine = findNextInline(currentLine, availableWidth);
            }
        }

        return false;
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Finds the next inline container in the chain that offers a break candidate.
     * <p>
     * This method is only processed when a line break candidate is missing.
     *
     * @param isBasel        passed on to the break candidate search
     * @param bidiLevel      the current character embedding level
     * @param formatter      the float formatter
     * @param marginLimit    the start of the current line
     * @param availableWidth the available width
     * @return true if a new line has to be started
     */
    private boolean findNextLine(final boolean isBasel,
                                 final int bidiLevel,
                                 final FloatFormatter formatter,
                                 final float marginLimit,
                                 final float availableWidth) {
        // Scan forward for an inline container after the current one.
        InlineTextBox prev = null;
        while (breakCandidate == null && currentLine != null) {
            // Stop if no progress was made.
            if (prev == currentLine) {
                return false;
            }
            prev = currentLine;

            // Not found, try the next sibling in the chain.
            currentLine = findNextInline(currentLine.getNextSibling(), availableWidth);

            // At the end of the sibling chain, a continued box merges with its next twin and
            // resumes at that twin's first visible child.
            final MergeAnchor anchor = currentLine == null && getHost().hasContinuation()
                    ? getFragmentBreaker().getMergeCandidate(getHost()) : null;
            if (anchor != null) {
                // Continue at the first child of the merged twin.
                final com.dallator.xml.core.view.layout.LayoutBox greaterThan = getHost().getContinuationStart();
                final com.dallator.xml.core.view.layout.LayoutBox lessThan = getHost().getNextTwin().getFirstVisibleChild();
                if (lessThan != null) {
                    getFragmentBreaker().mergeInline(anchor);
                    currentLine = (InlineTextBox) lessThan;
                }

                if (currentLine != greaterThan) {
                    // Process the elements in between.
                    for (com.dallator.xml.core.view.layout.LayoutBox ip = greaterThan.getNextSibling(); ip != null && ip != currentLine; ip = ip.getNextSibling()) {
                        if (scanElement(ip, availableWidth)) {
                            return true;
                        }
                    }
                }
            }

            // Look for a break candidate in the new inline container.
            if (currentLine != null) {
                breakCandidate = findCandidate(currentLine, isBasel, bidiLevel, availableWidth);

                if (breakCandidate != null) {
                    // A new line is needed when the current one is full, or when the inline
                    // belongs to a different root.
                    return isLeft(availableWidth) || currentLine.findAncestor(box -> !box.isInlineLevel2()) != getHost();
                }
            }
        }
        return false;
    }

    /**
     * Finds the first break candidate of the given inline container.
     *
     * @param ip the inline container to search
     */
    private LayoutBox findCandidate(final InlineTextBox ip,
                                    final boolean isBasel,
                                    final int bidiLevel,
                                    final float availableWidth) {
        final float scheme = getCurrentFloat().getRemainingWidth();
        return ip.breakLine(scheme, isBasel, bidiLevel, currentLookahead(), availableWidth);
    }

    /**
     * Checks whether there's no room for additional inlines on the current line.
     *
     * @return true if line box is full
     */
    private boolean isLeft(final float availableWidth) {
        final LineBox startLine = getCurrentFloat();
        // An empty line is never reported as full, so every line takes at least one inline.
        if (startLine.getConsumedWidth() <= 0) {
            return false;
        }

        final float scheme = startLine.getRemainingWidth();
        final FragmentBuilder.FragmentSize dimension = currentLine.computeBreak(scheme, availableWidth);
        if (dimension != null) {
            dimension.setOffset(startLine.getFullWidth());
        }
        if (startLine.canAccept(dimension)) {
            return false;
        }

        // The fragment does not fit. The line counts as full only at a forced break, or when its
        // end box ends the line.
        if (breakCandidate.getBreakOptions() == LayoutBox.BreakKind.FORCED) {
            return true;
        }

        final LayoutBox cb = startLine.getLastBox();
        return cb != null && cb.hasBreakAfter3();
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Starts a new line and places the pending floats on it.
     *
     * @return true if a pending float could not be placed
     */
    private boolean startLine(final InlineTextBox ip,
                              final float marginLimit,
                              final float availableWidth,
                              final FloatFormatter formatter) {
        float startOffset = 0f;
        final boolean isBasel = getFirstFloat() == null;
        final LineContext lc = getHost().getInlineFormattingData();
        // Text indent applies only to the first line, that is, while no line exists yet.
        if (isBasel && getHost().hasTextIndent()) {
            startOffset = lc.getIndentWidth();
        }

        final LineBox curFC = getCurrentFloat();
        // Float margins are computed at the previous line's bottom, or at 0 for the first line.
        final FloatMargins fb = formatter.computeClearanceOf(getHost(), curFC != null
                ? curFC.getBottomY()
                : 0f, this.startOffset);

        final float maxOutside = isBasel
                ? getListItemLayout().markerExtent(getHost())
                : 0f;

        final boolean useLineHeight = getFormatContext().isLineHeightCompat();
        final float lineHeight = useLineHeight
                ? TextHelper.lineHeight(getHost())
                : 0f;

        addFloat(new LineBox(getHost(), fb, startOffset, marginLimit, lineHeight, maxOutside));
        boolean floatsMoved = false;
        if (pendingFloats != null && !pendingFloats.isEmpty()) {
            while (true) {
                // Floats are queued with addFirst and taken here with removeLast, so they are
                // placed in the order they were met: floats A then B are queued as [B, A], and A
                // is placed first. The loop always empties the queue.
                final FloatBox pf = pendingFloats.removeLast();

                final LineBox floatBox = getCurrentFloat();

                // If the float does not fit beside the line's content, all floats are cleared on
                // this line before placing it.
                if (!ShapeLayout.fitsLine(pf, floatBox)) {
                    ShapeLayout.clearFloats(ip, floatBox, floatBox.getAvailableWidth(), 0f);
                }
                if (!ShapeLayout.addFloat(pf,
                        floatBox,
                        getHost(),
                        floatBox.getAvailableWidth(),
                        availableWidth)) {
                    floatsMoved = true;
                }

                if (pendingFloats.isEmpty()) {
                    break;
                }
            }
        }

        return floatsMoved;
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Commits the current line and starts the next one.
     *
     * @return false if line boxes are available for laying out additional content
     */
    private boolean finishLine(final FragmentBuilder.FragmentSize dimension,
                               final FloatFormatter formatter,
                               final InlineTextBox ip,
                               final float marginLimit,
                               final float availableWidth) {
        final LineContext lc = getHost().getInlineFormattingData();
        final LineBox line = lc.getLastBox();
        // This is read before commitLine closes the line.
        final boolean continued = line.endsWithBreak() || line.lastBox.getOwner().isAbsolutelyPositioned();
        commitLine(line, availableWidth, false);
        if (!line.isComplete()) {
            return true;
        }

        startLine(currentLine, marginLimit, availableWidth, formatter);
        final LineBox next = lc.getLastBox();
        next.chainCount = continued ? line.chainCount + 1 : 0;

        // NOTE: dimension may be null
        final float offset = dimension != null
                ? dimension.getOffset()
                : 0f;
        if (FloatTolerance.isLessThan(next.getAvailableWidth(), offset)
                && FloatTolerance.isNotGreaterThan(offset, marginLimit)) {
            // Without a measurement, the clearance width falls back to the line width.
            final float wClear = Math.max(dimension != null
                    ? dimension.getWidth()
                    : 0f, next.getAvailableWidth());
            ShapeLayout.clearFloats(currentLine, next, wClear, offset);
        }

        // True stops layout. This happens when the new line cannot take content, or when the
        // inline belongs to another root.
        return !next.isComplete()
                || currentLine.findAncestor(box -> !box.isInlineLevel2()) != getHost();
    }

    /*--------------------------------------------------------------------------------------------*/

    private void commitLine(final LineBox line,
                            final float availableWidth,
                            final boolean justifyFloats) {
        final LineContext lc = getHost().getInlineFormattingData();

        line.alignContent(lc.getAlignment(), availableWidth, justifyFloats, lc.getLastAlignment());

        // The line is closed before it is added. Page float anchors in its boxes are then placed
        // below it.
        lc.adjustScale(line);
        collectLineFloats(line);
        placeDeferredFloats(line, availableWidth);
        // Each anchor is placed with only one line. Anchors collected before the first line is
        // committed go with that line.
        deferredFloats = null;
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Retrieves the first inline container from the list of layout boxes,
     * laying out any floats before it.
     *
     * @return 1st inline container, or null if a float did not fit
     */
    private InlineTextBox findFirstInline(final float marginLimit,
                                          final float availableWidth,
                                          final FloatFormatter formatter) {
        com.dallator.xml.core.view.layout.LayoutBox next = getHost().getFirstChild();
        // Leading non-inline children are floats laid out at offset 0 with no line, or page float
        // anchors, which are deferred.
        while (next != null && !next.isInlineContent()) {
            if (next.isFloat()) {
                final FloatBox floatBox = (FloatBox) next;
                floatBox.setExclusions((LineBox) null);
                formatter.placeFloat(floatBox, 0f, marginLimit, availableWidth);

                if (!floatBox.isComplete()) {
                    return null;
                }
            } else if (next.isPageFloatAnchor()) {
                addDeferredFloat((PageFloatAnchor) next);
            }
            next = next.getNextSibling();
        }
        return (InlineTextBox) next;
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Retrieves the next inline container from the list of layout boxes,
     * processing any floats before it.
     *
     * @param next starting element to scan
     * @return next inline container, or null
     */
    InlineTextBox findNextInline(final com.dallator.xml.core.view.layout.LayoutBox next, final float availableWidth) {
        if (next == null || next.isInlineContent()) {
            return (InlineTextBox) next;
        }
        com.dallator.xml.core.view.layout.LayoutBox ip = next;
        while (ip != null && !ip.isInlineContent()) {
            // The next sibling is read before the current element is scanned.
            final com.dallator.xml.core.view.layout.LayoutBox nextIp = ip.getNextSibling();
            if (scanElement(ip, availableWidth)) {
                return null;
            }
            ip = nextIp;
        }
        return (InlineTextBox) ip;
    }

    /**
     * Scans a layout box, processing floats where needed.
     *
     * @param ip node to scan
     * @return true if a float could not be placed
     */
    private boolean scanElement(com.dallator.xml.core.view.layout.LayoutBox ip, final float availableWidth) {
        if (ip.isFloat()) {
            if (placeFloatBox((FloatBox) ip, availableWidth)) {
                return true;
            }
        } else if (ip.isPageFloatAnchor()) {
            addDeferredFloat((PageFloatAnchor) ip);
        }
        return false;
    }

    /**
     * Positions a float box on the current line, or queues it as pending
     * if it does not fit.
     *
     * @return true if the float could not be placed
     */
    private boolean placeFloatBox(final FloatBox floatBox, final float availableWidth) {
        // This is set for every float, whether it is placed or queued.
        hasPendingFloats = true;

        final LineBox line = getCurrentFloat();
        if (ShapeLayout.fitsLine(floatBox, line)) {
            return ShapeLayout.addFloat(floatBox, line, getHost(), line.getAvailableWidth(), availableWidth);
        }

        if (pendingFloats == null) {
            pendingFloats = new LinkedList<>();
        }
        // A queued float loses its line. startLine places it on the next line.
        floatBox.setExclusions((LineBox) null);
        pendingFloats.addFirst(floatBox);
        return false;
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Lays out the pending floats below the last line.
     */
    private void layoutPendingFloats(final float marginLimit, final float availableWidth, final FloatFormatter formatter) {
        if (!CollectionUtils.isNullOrEmpty(pendingFloats)) {
            final float startOffset = getCurrentFloat().getBottomY();
            while (true) {
                // Pending floats are laid out below the bottom of the last line, in the order they
                // were queued. Layout stops at the first float that does not complete, and the
                // floats after it stay in the queue.
                final FloatBox fp = pendingFloats.removeLast();
                formatter.placeFloat(fp, startOffset, marginLimit, availableWidth);

                if (!fp.isComplete()
                        || pendingFloats.isEmpty()) {
                    break;
                }
            }
        }
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Scans through boxes in the line, searching for page floats.
     */
    private void collectLineFloats(final LineBox line) {
        for (LayoutBox box = line.getFirstBox(); box != null; box = box.getNextBox()) {
            positionFloat(box);
            // The continuations of each box are scanned too, so anchors in split inlines are
            // collected.
            for (LayoutBox part = box.getSubFragment(); part != null; part = part.getSubFragment()) {
                positionFloat(part);
            }
        }
    }

    /**
     * If the element of a layoutBox contains page floats, collects them.
     *
     * @param box layoutBox in which to look for floats
     */
    private void positionFloat(final LayoutBox box) {
        if (box.asTextBox() != null) {
            final InlineTextBox pp = box.asTextBox();
            if (pp.hasPageFloats()) {
                collectFloats(pp);
            }
        }
    }

    /**
     * Recursively collects all page float anchors below {@code startIp}, not descending
     * into containers, for deferred layout.
     *
     * @param startIp the element to search
     */
    private void collectFloats(final com.dallator.xml.core.view.layout.LayoutBox startIp) {
        // Containers are not descended into, and an anchor's own children are not visited.
        if (startIp.isContainer()) {
            return;
        }
        if (startIp.isPageFloatAnchor()) {
            addDeferredFloat((PageFloatAnchor) startIp);
            return;
        }
        com.dallator.xml.core.view.layout.LayoutBox ip = startIp.getFirstChild();
        while (ip != null) {
            collectFloats(ip);
            ip = ip.getNextSibling();
        }
    }

    /**
     * Adds the given float anchor to the list of deferred floats.
     *
     * @param floatAnchor the float anchor to add
     */
    private void addDeferredFloat(final PageFloatAnchor floatAnchor) {
        // Anchors are dropped while analyzeContent has disabled page float collection.
        if (!canPlaceFloats) {
            return;
        }
        if (deferredFloats == null) {
            deferredFloats = new ArrayList<PageFloatAnchor>();
        }
        deferredFloats.add(floatAnchor);
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Places the deferred page floats below the given line.
     *
     * @param currentLine the current line, may be null
     * @param marginLimit the start position
     */
    private void placeDeferredFloats(final LineBox currentLine, final float marginLimit) {
        if (deferredFloats == null) {
            return;
        }
        // Anchors are placed in forward order, whatever order they were collected in.
        deferredFloats.sort(LayoutComparators.forwardOrder);

        float startOffset = marginLimit;
        if (currentLine != null) {
            startOffset += currentLine.getBottomY();
        }

        // The offset is marginLimit plus the line bottom plus the accumulated fragment length. For
        // example, 100 + 36 + 20 = 156.
        final float floatOffset = startOffset + FragmentBreaker.accumulateLength(getHost(), null, false);
        for (final com.dallator.xml.core.view.layout.LayoutBox anchor : deferredFloats) {
            if (anchor.isPageFloatAnchor()) {
                getLayoutEngine().layoutBox(anchor, 0f, floatOffset);
            }
        }
    }


    /*--------------------------------------------------------------------------------------------*/

    /**
     * Moves the sidenotes of a box that was just added to the line,
     * and of its continuations, to the page.
     *
     * @param pp the box added to the line
     */
    private void handleFloatPlacement(LayoutBox pp) {
        // This is a no-op when analyzeContent disabled float splits.
        if (!canSplitFloats) {
            return;
        }
        maybeMoveFloat(pp);
        for (LayoutBox part = pp.getSubFragment(); part != null; part = part.getSubFragment()) {
            maybeMoveFloat(part);
        }
    }

    /**
     * Moves the element of the given layoutBox to the page if it is a sidenote.
     *
     * @param box layoutBox to check
     */
    private void maybeMoveFloat(LayoutBox box) {
        if (box.asTextBox() != null && box.asTextBox().isSidenote()) {
            moveFloatToContainer(box);
        }
    }


    /**
     * Moves the element of a layoutBox to the page box.
     *
     * @param layoutBox the layoutBox
     */
    private void moveFloatToContainer(final LayoutBox layoutBox) {
        final PageBox pb = getHost().getPageBox();
        // Nothing is moved when the box has no page box.
        if (pb != null) {
            getSidenoteFloatHandler().moveToPage(pb, layoutBox.asTextBox());
        }
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Decides whether the box is split between its lines and records the split.
     */
    private void applyLineSplit(final float marginLimit) {
        // Incomplete content is never split here. The box is only marked unsplittable.
        if (!getHost().isComplete()) {
            setSplittable(false);
            return;
        }
        LineBox split = null;
        boolean d = false;
        if (shouldSplit()) {
            split = findSplitPoint(marginLimit);
            if (split != null) {
                // Lines after the split line are dropped, and the break point is set at the split
                // line's last box.
                detachFloat(split);
                getFragmentBreaker().splitLineFragment(split.getLastBox(), container.getBoxKind());
                d = true;
            }
        }
        getHost().setHasBeenSplit(d);
        setSplittable(true);
        setFinished(d);
        setSplitMode(d ? SplitType.SPLIT_INSIDE : SplitType.SPLIT_NONE);
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Returns true if the layout box may be split between its lines.
     *
     * @return true if this layout box can be split
     */
    private boolean shouldSplit() {
        // Any of these conditions keeps the box whole.
        if (FragmentBreaker.forcesBreak(getHost(), (FlowType) null)) {
            return false;
        }
        if (getFragmentBreaker().avoidsBreak(container)) {
            return false;
        }
        final FlexItem flexContainer = FragmentBreaker.findFlexItemAncestor(getHost());
        if (flexContainer != null
                && ((com.dallator.xml.core.view.flex.FlexFormattingContext) flexContainer.getContainer2().getLayoutNode()).hasFlexContent()) {
            return false;
        }
        if (getFragmentBreaker().avoidsBreak(getHost())) {
            // The avoid gives way once the box that sets it starts its container: the next one has no
            // more room.
            com.dallator.xml.core.view.layout.LayoutBox avoiding = getHost();
            while (avoiding.getEffectiveBreakInside() == CssKeyword.AUTO) {
                avoiding = avoiding.getParent();
            }
            if (!avoiding.isFirstIn(FlowType.NEXT)) {
                return false;
            }
        }
        if (getFragmentBreaker().isSuggestMode(getHost())) {
            if (container.isLimitReached()) {
                return false;
            }
        }

        return true;
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Finds the split point among the lines.
     *
     * @return last line before the split, or null if nothing can be done
     */
    private LineBox findSplitPoint(final float marginLimit) {
        final LineContext lc = getHost().getInlineFormattingData();

        final LineBox last = lc.getLastBox();
        // If the last line fits, everything fits and no split is needed.
        if (fitsWidth(last, marginLimit)) {
            // fully fits, no split needed
            return null;
        }

        final boolean canBreak = getHost().allowsBreak(container.getBoxKind());
        if (!canBreak) {
            // If the box may not break, then in suggest mode a last line within the minimum break
            // height keeps it whole.
            if (getFragmentBreaker().isSuggestMode(getHost()) && isWithinLimit(last)) {
                return null;
            }
        }

        // Orphans and widows are raised to at least 1, so each side of a split keeps at least one
        // line.
        int startExtra = Math.max(lc.getOrphans(), 1);
        int endExtra = Math.max(lc.getWidows(), 1);

        // keep the minimum number of lines at the start and at the end
        final int numLines = lc.countBoxes();
        final boolean isAwaitingSplit = lc.getLastBox() != null && !lc.getLastBox().isComplete();
        // A last line that is waiting for a split takes up one more line of the widow minimum at
        // the end.
        if (isAwaitingSplit) {
            endExtra++;
        }
        // With too few lines for both minimums, they are relaxed to one line each (two at the end
        // while a split is pending). This happens only if the box may break, has more than one
        // line and the container limit is not reached. For example, orphans 2 and widows 2 with 3
        // lines gives 3 < 4, so the minimums fall back to 1 and 1.
        if (numLines < (startExtra + endExtra)) {
            if (!canBreak) {
                return null;
            }
            if (numLines <= 1) {
                return null;
            }
            if (isAtLimit()) {
                return null;
            }
            startExtra = 1;
            endExtra = isAwaitingSplit ? 2 : 1;
        }

        // from and to bound the lines that may end the first fragment, so the orphan and widow
        // minimums stay on either side of the split.
        final LineBox from = lc.skipBoxes(startExtra - 1, true);
        final LineBox to = lc.skipBoxes(endExtra - 1, false);

        final LineBox split = findSplitNode(from, to, marginLimit, canBreak);

        return split;
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Finds the split point within the given range of lines.
     *
     * @param from range start, not null
     * @param to range end, not null
     * @param marginLimit the start position
     * @param canBreak true if this box may be broken
     * @return last line before the split, or null if nothing can be done
     */
    private LineBox findSplitNode(final LineBox from,
                                  final LineBox to,
                                  final float marginLimit,
                                  final boolean canBreak) {
        // The first allowed line already overflows, so the split has to move to an earlier line.
        // The search goes from the first line up to the line before from, and the split goes
        // before the first line that does not fit, or falls back to the first line.
        if (!fitsWidth(from, marginLimit)) {
            if (!canBreak) {
                return null;
            }
            if (isAtLimit()) {
                return from;
            }

            final LineBox left = from.getPrevLine();
            if (left == null) {
                return from;
            }

            final LineBox begin = getFirstFloat();
            final LineBox lb = findFirstFit(begin, left, marginLimit);
            if (lb == null) {
                return left;
            } else {
                final LineBox pb = lb.getPrevLine();
                return pb != null
                        ? pb : getFirstFloat();
            }
        } else {
            // the line after the start is already the end of the range
            final LineBox next = from.getNextLine();
            // Only one candidate line is left, so the split goes right after from.
            if (next == to) {
                return from;
            }

            // The split goes before the first line in the range that overflows, or before to if
            // every line fits.
            final LineBox lb = findFirstFit(next, to.getPrevLine(), marginLimit);
            if (lb == null) {
                return to.getPrevLine();
            } else {
                return lb.getPrevLine();
            }
        }
    }

    /**
     * Finds the first non-fitting line in the interval. If all fit it returns null.
     *
     * @param begin range start; null yields null
     * @param end range end; null yields null
     * @param marginLimit the start position
     * @return first non-fitting line
     */
    private LineBox findFirstFit(final LineBox begin, final LineBox end, final float marginLimit) {
        // This returns the first line that does not fit. The search stops at end or at the end of
        // the list.
        if (begin == null || end == null) {
            return null;
        }
        LineBox lb = begin;
        while (true) {
            if (!fitsWidth(lb, marginLimit)) {
                return lb;
            }
            if (lb == end) {
                break;
            }
            lb = lb.getNextLine();
            if (lb == null) {
                break;
            }
        }
        return null;
    }

    private boolean isAtLimit() {
        // This is false without a container.
        return container != null && container.isLimitReached();
    }

    /**
     * Checks whether the line fits the space available in its container.
     *
     * @param e line to check
     * @param marginLimit the start position
     * @return true if line fits
     */
    private boolean fitsWidth(final LineBox e, final float marginLimit) {
        // This measures vertical fit. For example, available height 500, marginLimit 100,
        // accumulated length 20 and line bottom 390 give 500 - 120 - 390 = -10, so the line does
        // not fit. Non-first fragments pass true to the length accumulation.
        final float f = remainingSpace(e, marginLimit + FragmentBreaker.accumulateLength(getHost(), null, !e.isFirstLine()), true);
        return FloatTolerance.isNotLessThan(f, 0f);
    }

    /**
     * Computes the space left in the container after the given line.
     *
     * @param e target line
     * @param startPos the start position
     * @param start true to use the line's bottom, false its content bottom
     * @return remaining space
     */
    private float remainingSpace(final LineBox e, final float startPos, final boolean start) {
        return container.getMaxWidth2() - startPos - (start
                ? e.getBottomY()
                : e.getBottomY());
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Checks whether the line ends within the container's limit.
     *
     * @param e line to check
     * @return true if the line ends within the limit
     */
    private boolean isWithinLimit(final LineBox e) {
        // The comparison is inclusive, so a bottom equal to the minimum break height counts as
        // within the limit.
        return e.getBottomY() <= container.getMinWidth2();
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Returns the first line box in the IFC.
     *
     * @return pointer to first line box
     */
    private LineBox getFirstFloat() {
        return getHost().getInlineFormattingData().getFirstBox();
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Returns the current line box.
     *
     * @return pointer to active line box
     */
    private LineBox getCurrentFloat() {
        return getHost().getInlineFormattingData().getLastBox();
    }

    /**
     * Appends a line to the list of lines.
     *
     * @param fbf new line
     */
    private void addFloat(final LineBox fbf) {
        final LineContext lc = getHost().getInlineFormattingData();
        if (lc.getFirstBox() == null) {
            lc.setFirstBox(fbf);
            lc.setLastBox(fbf);
            // Line bottoms are cumulative. For example, heights 20 and 24 give bottoms 20 and 44.
            fbf.setYPos(0);
        } else {
            final LineBox child = lc.getLastBox();
            fbf.setYPos(child.getBottomY());
            fbf.setPrevLine(child);
            child.setNextLine(fbf);
            lc.setLastBox(fbf);
        }
    }

    /**
     * Resets the list of lines.
     */
    private void resetFloats() {
        final LineContext lc = getHost().getInlineFormattingData();
        // Only the head and tail pointers are cleared. The old lines keep their links.
        if (lc.getFirstBox() != null) {
            lc.setFirstBox(null);
            lc.setLastBox((LineBox) null);
        }
    }

    /**
     * Cuts the list of lines after the given line.
     *
     * @param lb the new last line
     */
    private void detachFloat(final LineBox lb) {
        final LineBox next = lb.getNextLine();
        // A line that is already last is left unchanged.
        if (next != null) {
            next.setPrevLine((LineBox) null);
            lb.setNextLine(null);
            getHost().getInlineFormattingData().setLastBox(lb);
        }
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Initializes the bidi context, used in determining character flow order.
     */
    private void initBidi() {
        final BidiHelper bidiHelper = getFormatContext().getBidiHelper();
        // Without a helper, bidi stays off, with level -1 set by resetState.
        if (bidiHelper == null) {
            return;
        }

        if (getHost().hasUnicodeBidi()) {
            final CssKeyword direction = getHost().getUnicodeBidi();
            if (direction == CssKeyword.BIDI_OVERRIDE
                    || direction == CssKeyword.ISOLATE_OVERRIDE) {
                // in this case, the bidi layout is explicitly suppressed
                return;
            }
        }

        bidiContext = new LineBreakFinder(getHost(), bidiHelper);

        bidiLevel = bidiContext.firstBreakOffset();
        // A negative initial level means there is no bidirectional content, so the context is
        // dropped.
        if (bidiLevel < 0) {
            // no bidirectional content to process
            bidiContext = null;
            bidiLevel = -1;
        }
    }

    /**
     * Returns the current lookahead value of the bidi context.
     *
     * @return current lookahead value, 0 without bidi context
     */
    private byte currentLookahead() {
        return bidiContext != null
                ? bidiContext.currentClass()
                : 0;
    }

    /**
     * Adjusts the given value using the line snapper, if any.
     *
     * @param availableWidth the value to adjust
     * @param lineHeight passed on to the line snapper
     * @param roundedLineHeight passed on to the line snapper
     * @return the adjusted value; the given value without line snapper
     */
    public float adjustWidth(final float availableWidth, final float lineHeight, final float roundedLineHeight) {
        // The snapper exists only during placeLine, after prepareLine, so at other times the width
        // is returned unchanged.
        return lineAdjuster != null
                ? lineAdjuster.snapOffset(availableWidth, lineHeight, roundedLineHeight, getHost(), adjustMode)
                : availableWidth;
    }

    /*--------------------------------------------------------------------------------------------*/


}
