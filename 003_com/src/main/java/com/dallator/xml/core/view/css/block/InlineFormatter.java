/*
 * Lays out the in-flow children of one block container into a doubly linked chain of line boxes
 * kept in the container's inline formatting data, then decides whether the block splits at a page,
 * column or region boundary. layoutContent drives the work: it places leading floats, opens the
 * first line, and lays out each inline child into the width left on the current line. When a line
 * is full, relayoutLine closes it and startNewLine opens another. Floats met mid-line go onto the
 * current line or into a pending queue that is drained when the next line opens. Page-float
 * anchors and footnote calls are collected in fields that only live for one layoutContent call,
 * and bidi run levels are assigned to fragments in the same order they are laid out. After layout,
 * handleUndividableSplit applies the orphans and widows counts to choose a split line; the
 * findLine methods look lines up by index.
 */
package com.dallator.xml.core.view.css.block;

import com.dallator.util.CollectionUtils;
import com.dallator.util.FloatUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.bidi.BidiProcessor;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.FirstLetterSupport;
import com.dallator.xml.core.view.css.FloatBox;
import com.dallator.xml.core.view.css.FootnoteManager;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.flex.FlexItem;
import com.dallator.xml.core.view.css.floats2.FloatFormatter;
import com.dallator.xml.core.view.css.floats.PageFloatAnchor;
import com.dallator.xml.core.view.css.layout.InlineFormattingData;
import com.dallator.xml.core.view.css.layout.InlineState;
import com.dallator.xml.core.view.css.pagination.AbstractBreakOperation;
import com.dallator.xml.core.view.css.pagination.BreakTwins;
import com.dallator.xml.core.view.css.pagination.ColumnSplitter;
import com.dallator.xml.core.view.css.pagination.LayoutTask;
import com.dallator.xml.core.view.css.pagination.PageBreakResolver;
import com.dallator.xml.core.view.css.regions.RegionFlowContent;
import com.dallator.xml.core.view.css.scope.FootnoteScope;
import com.dallator.xml.core.view.css.p.Fragment;
import com.dallator.xml.core.view.css.p.TextModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * The <b>InlineFormatter</b> is responsible for laying out inline content in a
 * container area.
 */
public class InlineFormatter extends ContainerFormatter {
    /**
     * Floats that did not fit on the line that was current when they were met. queueFloat adds at
     * the front and removal takes from the end, so the oldest float is placed first. Reset to null
     * at the end of every layoutContent call.
     */
    private LinkedList<FloatBox> pendingFloats;
    /**
     * Width handed to the latest layoutContent call, kept so getAvailableWidth can report it after
     * layout.
     */
    private float availableWidth;
    /**
     * Line height of the container, computed at the start of layoutContent and passed as the
     * offset to every float-space query.
     */
    private float startOffset;
    /**
     * Baseline grid found for the container during layoutContent. It is null outside that call,
     * and applyTextAlign then returns its start value unchanged.
     */
    private com.dallator.xml.core.view.css.layout.FloatUtils alignmentAdjuster = null;
    /**
     * Snap mode paired with alignmentAdjuster. Reset to NONE once layout ends.
     */
    private com.dallator.xml.core.view.css.layout.FloatUtils.LineSnap alignmentMode = com.dallator.xml.core.view.css.layout.FloatUtils.LineSnap.NONE;
    /**
     * Footnote call fragments gathered during this layout, in the order they were laid out.
     * moveFootnotesToLine depends on that order. Null while none have been found.
     */
    private RemovableList<BoxLayoutInfo> footnoteCalls;
    /**
     * Page-float anchors waiting to be laid out. placePageFloats clears the list after each
     * finished line, so each anchor is laid out once.
     */
    private List<PageFloatAnchor> pageFloatAnchors;

    public InlineFormatter(BlockBox container) {
        super(container);
    }

    /**
     * True when either the all-lines or the last-line text-align value equals 380. The result is
     * passed unchanged to every layoutLine and derive call of one layout pass.
     */
    final boolean hasSpecialLineBreak() {
        InlineFormattingData lineData = getBox().getInlineFormattingData();
        return lineData.getTextAlignAll() == 380 ||
            lineData.getTextAlignLast() == 380;
    }

    /**
     * Returns the container's clear value when it is a BlockBoxView and 1 otherwise. layoutContent
     * compares the result with 164 to decide whether float space on the right side narrows the
     * line.
     */
    private short getTextIndentType() {
        BlockBox container = getBox();
        if (container != null && container.isBlockBoxView()) {
            return ((BlockBoxView)container).getClearValue();
        }
        return 1;
    }

    /**
     * Sums the marker width, when the inline formatting data has a marker, and the width of a
     * local list item that is not outside. For example, marker 12 plus an inside item of 8 gives
     * 20. startNewLine subtracts this only from the first line of the first fragment.
     */
    public final float getListIndentWidth() {
        InlineFormattingData lineData = getBox().getInlineFormattingData();
        float width = 0;
        if (lineData.getMarker() != null) {
            width += lineData.getMarkerWidth();
        }
        ListItemMarker listItem = getBox().getLocalListItem();
        if (listItem != null && !listItem.isOutside()) {
            width += listItem.getWidth();
        }
        return width;
    }

    public float getAvailableWidth() {
        return availableWidth;
    }

    /**
     * Rebuilds all lines of the container for the given width and height, then decides on a split.
     * Collected footnotes and anchors, pending floats and the baseline grid all live only for this
     * call, so the fields are reset at the start and again at the end.
     */
    @Override
    void layoutContent(float availableWidth, float availableHeight) {
        BlockBox container = getBox();
        InlineFormattingData lineData = container.getInlineFormattingData();
        footnoteCalls = null;
        pageFloatAnchors = null;
        // Footnotes are managed only when the container is not inside the footnote area of its
        // next undividable container and FootnoteScope finds no blocking ancestor.
        boolean manageFootnotes = !((container.getNextUndividableContainer() != null &&
            container.isDescendantOf(container.getNextUndividableContainer()
                .getFootnoteArea())) || !FootnoteScope.hasNoBlockingAncestor(container));
        setBreakPosition(BreakPosition.SPLIT_NONE);
        this.availableWidth = availableWidth;
        startOffset = InlineBox.computeLineHeight(container);
        BidiRuns bidi = null;
        int currentRunLength = -1;
        BidiProcessor bidiProcessor = container.getViewRoot()
            .getBidiProcessor();

        // Bidi runs are computed when a processor exists and the container is right-to-left or its
        // unicode-bidi value is neither 391 nor 393. A negative first run length means the text
        // was empty or unidirectional. bidi then stays null and every level falls back to 0.
        if (bidiProcessor != null &&
            ((!container.isLeftToRightDirection() || (lineData.getUnicodeBidi() != 391 && lineData.getUnicodeBidi() != 393)))) {
            bidi = new BidiRuns(bidiProcessor);
            currentRunLength = bidi.computeBidiRuns();
            if (currentRunLength < 0) {
                bidi = null;
            }
        }
        BoxLayoutInfo child = null;
        BlockBox firstChild = container.getFirstChild();
        // With no children there are no lines, and the current height is kept as the content
        // height.
        if (firstChild == null) {
            clearLineState();
            container.updateContentHeight(container.getHeight());
            return;
        }
        // The text indent must be resolved against this width before the first line is measured.
        lineData.resolveTextIndent(availableWidth);
        // Leading out-of-flow children are handled before any line exists. Floats are placed at
        // the top and anchors are collected. A null result means only floats and anchors were
        // present, or a float was split into the next fragment.
        firstChild = skipFloatsFrom(firstChild, availableWidth, availableHeight);
        if (firstChild == null) {
            clearLineState();
            ListItemMarker marker = container.getListItemMarker();
            // Without lines, the content must still be tall enough for a list item marker.
            if (marker != null && marker.getHeight() > container.getContentHeight()) {
                container.updateContentHeight(marker.getHeight());
            }
            // A container already split towards the next fragment is marked incomplete, so layout
            // continues there.
            if (container.hasBeenSplitted(PageContainerBox.BreakType.NEXT)) {
                setLayoutComplete(false);
            }
            placePageFloats(availableHeight);
            return;
        }
        firstChild.setBoxOffsetY(0);
        // Float space at vertical offset 0 gives the widths that floats take on the left and right
        // of the first line.
        FloatFormatter.FloatSpace lineBreak = measureInlineBox(container, firstChild, 0, startOffset);
        float startMeasure = lineBreak.getLeftSpace();
        float endMeasure = 0;
        float floatCorrection = 0;
        boolean hasSpecialBreak = hasSpecialLineBreak();
        short textIndentType = getTextIndentType();
        // The right-hand float space is counted only when the indent type is not 164; otherwise
        // endMeasure stays 0.
        if (textIndentType != 164) {
            endMeasure = lineBreak.getRightSpace();
        }
        FloatFormatter floatFormatter = container.getFloatFormatter();
        // When floats leave almost no room, the first line is moved below them by the float
        // clearance and measured again. For example, width 300 with 200 taken on the left and 100
        // on the right triggers this step.
        if (FloatUtils.isNotSignificantlyLess(startMeasure + endMeasure, availableWidth)) {
            floatCorrection = floatFormatter.getFloatClearance(firstChild, true);
            if (floatCorrection > 0) {
                lineBreak = measureInlineBox(container, firstChild, floatCorrection, startOffset);
            }
            startMeasure = lineBreak.getLeftSpace();
            if (textIndentType != 164) {
                endMeasure = lineBreak.getRightSpace();
            }
        }

        // Example: 300 - 60 - 40 = 200. The clamp at 0 keeps overlapping floats from producing a
        // negative width.
        float available = Math.max(0, availableWidth - startMeasure - endMeasure);
        float startDelta = startMeasure;

        clearLineState();
        // startNewLine may subtract the list indent and move floats onto the line, so the real
        // width is read back from the new line box.
        startNewLine(startDelta, available, availableWidth, firstChild, availableHeight);
        LineBox lineInfo = lineData.getLastLine();
        available = lineInfo.getWidth();
        // The accumulated clearance is kept in the line's footnote height. The loop below compares
        // against it to notice when an added clearance changed nothing.
        lineInfo.setFootnoteHeight(floatCorrection);
        if (firstChild.isInline()) {
            InlineState lastLine = lineData.getLineLayout();
            // When the current inline layout state already points at this child's text, no width
            // is demanded. Otherwise the width needed before the child's first break opportunity
            // is measured.
            float requiredWidth;
            if (lastLine != null &&
                    lastLine.getText() == firstChild) {
                requiredWidth = 0;
            } else {
                requiredWidth = ((InlineBox)firstChild).measureWidthBefore(available);
            }
            // Move the line down past the floats until the first box fits.
            while (FloatUtils.isSignificantlyGreater(requiredWidth, available) && (lineBreak.hasLeftFloat() || lineBreak.hasRightFloat())) {
                // Each pass moves the line down by the clearance the floats report. If the total
                // does not change because the clearance is 0, the loop stops instead of spinning.
                float textIndentAddition = lineBreak.getClearance();
                floatCorrection += textIndentAddition;

                if (floatCorrection == lineInfo.getFootnoteHeight()) {
                    break;
                }
                lineBreak = measureInlineBox(container, firstChild, floatCorrection, startOffset);

                startMeasure = lineBreak.getLeftSpace();
                endMeasure = lineBreak.getRightSpace();
                available = Math.max(0, availableWidth - startMeasure - endMeasure);
                lineInfo.setWidth(available);
                lineInfo.setStartIndent(startMeasure);

                lineInfo.setFootnoteHeight(floatCorrection);
            }
            byte level = getBidiLevel(bidi);
            // layoutLine can return null when a child yields no fragment. Later in-flow siblings
            // are tried in turn, and floats and anchors between them are queued.
            child = layoutInlineChild(firstChild, hasSpecialBreak, currentRunLength, level);
            while (child == null && firstChild != null) {
                firstChild = skipFloatsAndAnchors(firstChild.getNextSibling());
                available = lineInfo.getWidth();
                if (firstChild != null) {
                    child = ((InlineBox)firstChild).layoutLine(available, hasSpecialBreak, currentRunLength, level);
                }
            }
        }
        // Sets the first fragment's direction and advances the consumed character count.
        if (bidi != null) {
            bidi.applyRunLevel(child);
        }
        // applyTextAlign uses the snap mode and grid cached here while lines are being aligned.
        alignmentMode = com.dallator.xml.core.view.css.layout.FloatUtils.getLineSnap(container);
        alignmentAdjuster = com.dallator.xml.core.view.css.layout.FloatUtils.findBaselineGrid(container, alignmentMode);
        // LineState carries the current fragment, its box and the float-space measurements between
        // this loop, relayoutLine and layoutRemainingInline.
        LineState lineState = new LineState();
        lineState.current = child;
        lineState.box = firstChild;
        lineState.available = available;
        lineState.breakResult = lineBreak;
        lineState.leading = startMeasure;
        lineState.trailing = endMeasure;
        lineState.leadingStart = startDelta;

        boolean continueLine = false;
        boolean stopLayout = false;
        float lineOffset = startOffset;
        // Each pass either appends the current fragment or, when continueLine is set, first breaks
        // the line. The loop ends when no fragment is left, layout is aborted, or a new line does
        // not fit before the break.
        while (lineState.current != null && !container.getViewRoot().isAborted()) {
            byte level;
            // continueLine means the next box needs more width than remains. The line is closed
            // and the box is laid out again on the new line with that line's width.
            if (continueLine) {
                stopLayout = relayoutLine(lineState, ((InlineBox)lineState.box).measureWidthBefore(lineInfo.getAvailableWidth()), floatFormatter,
                        lineState.current.getLineInfo(), availableWidth, availableHeight);
                if (stopLayout) {
                    break;
                }
                // relayoutLine has appended a line, so the local reference must be refreshed.
                lineInfo = lineData.getLastLine();
                level = getBidiLevel(bidi);
                lineState.setLineCurrent(layoutInlineChild(lineState.box, hasSpecialBreak, currentRunLength, level));
                continueLine = false;
            } else {
                // Footnote calls, including sub-fragments of delegate fragments, are recorded
                // before the fragment is appended.
                if (manageFootnotes) {
                    collectFootnotes(lineState.current);
                }
                // Only fragments for which isAnonymousBox holds are appended here. lineOffset
                // keeps the tallest inline height seen since the last break.
                if (lineState.current.isAnonymousBox()) {
                    lineOffset = Math.max(lineOffset, lineState.current.getInlineHeight());
                    float stackedHeight = lineInfo.appendChild(lineState.current);
                    // The line breaks after this fragment when the fragment forces a break before,
                    // ends a page, or when the line already has content, the value returned by
                    // appendChild exceeds the line's available width, and the fragment allows a
                    // break after or is replaced.
                    if (lineState.current.isBreakBefore() || lineState.current.isPageEnd() ||
                            (lineInfo.getConsumedWidth() > 0 && stackedHeight > 0 &&
                                    FloatUtils.isSignificantlyGreater(stackedHeight, lineInfo.getAvailableWidth()) &&
                                    (lineState.current.canBreakAfter() || lineState.current.isReplaced()))) {
                        stopLayout = relayoutLine(lineState, stackedHeight, floatFormatter, lineState.current.getLineInfo(),
                                availableWidth, availableHeight);
                        lineInfo = lineData.getLastLine();
                        lineOffset = this.startOffset;
                        if (stopLayout) {
                            break;
                        }
                    }
                }
                if (bidi != null) {
                    currentRunLength = bidi.nextRunLength();
                }
                level = getBidiLevel(bidi);
                // derive continues the same box into the width still free (line width minus
                // consumed width). It returns null once the box is used up.
                lineState.setLineCurrent(lineState.current.derive(lineInfo.getWidth() - lineInfo.getConsumedWidth(), hasSpecialBreak,
                        currentRunLength, level));
                // When the box is used up, the following siblings are tried. The result tells
                // whether the next box needs a fresh line.
                continueLine = layoutRemainingInline(lineState, hasSpecialBreak, currentRunLength, level,
                        floatFormatter, availableWidth, availableHeight);
            }
            // The bidi level and the consumed count advance only once a fragment is settled on its
            // line.
            if (!continueLine) {
                if (bidi != null) {
                    bidi.applyRunLevel(lineState.current);
                }
                lineState.box = skipFloatsAndAnchors(lineState.box);
            }
        }
        // When a line did not fit, the box of the pending fragment is invalidated and its layout
        // state lowered, but only if its undividable container is inside the container the
        // layouter is processing. The box is then laid out again later.
        if (stopLayout) {
            InlineBox planned = lineState.current.getInlineInfo();
            if (getCSSLayouter2().isInsideContainer(planned.getUndividableContainer(PageContainerBox.BreakType.NEXT))) {
                planned.invalidateAbsolutePosition();
                planned.decreaseLayoutState(UpdateLevel.NORMAL);
            }
        }
        BoxLayoutInfo finishCurrent = lineState.current;
        BlockBox finishBox = lineState.box;
        float finishAvailable = lineState.available;
        FloatFormatter.FloatSpace finishBreakResult = lineState.breakResult;
        float finishLeading = lineState.leading;
        float finishTrailing = lineState.trailing;
        float finishLeadingStart = lineState.leadingStart;

        // The last line is closed only on a normal finish. isLast is true when there is no next
        // twin, so last-line alignment applies only in the final fragment.
        if (!stopLayout) {
            lineInfo.applyFloats(availableHeight);
            finishLine(lineInfo, availableHeight, !container.hasNextTwin(), bidiProcessor);
            // Queued floats are placed below the last line, oldest first, and each placement
            // returns the width for the next one. Placement goes on only while the float just
            // placed is inside a laid-out undividable container.
            if (!CollectionUtils.isEmpty(pendingFloats)) {
                float pendingWidth = availableWidth;
                float nextLeading = lineInfo.getBottom();
                FloatBox pending;
                do {
                    pending = pendingFloats.removeLast();
                    pendingWidth = floatFormatter.placeFloat(pending, nextLeading, pendingWidth, availableWidth, availableHeight);
                }
                while (pending.isInsideLayoutedUndividableContainer(PageContainerBox.BreakType.NEXT) && !pendingFloats.isEmpty());
            }
        }
        // Clearing the per-layout state keeps stale floats or a stale grid from leaking into a
        // later call.
        pendingFloats = null;
        alignmentMode = com.dallator.xml.core.view.css.layout.FloatUtils.LineSnap.NONE;
        alignmentAdjuster = null;
        // Footnote relayout is requested only when footnote calls were collected.
        handleUndividableSplit(availableHeight, !CollectionUtils.isEmpty(footnoteCalls));
        // The content height follows the last line, which may have changed if split handling
        // detached lines.
        container.updateContentHeight(container.getInlineFormattingData().getLastLine().getBottom());
        footnoteCalls = null;
        pageFloatAnchors = null;
    }

    /**
     * True when the line already has content, the next box needs a positive width larger than the
     * line's available width, and either the current fragment is absolute or the line's last child
     * allows a break after it.
     */
    private boolean needsLineBreakForFloat(LineState state, LineBox lineInfo, float forcedAdvance) {
        BoxLayoutInfo lastBox = lineInfo.getLastChild();
        return lineInfo.getConsumedWidth() > 0 && forcedAdvance > 0 && FloatUtils.isSignificantlyGreater(forcedAdvance, lineInfo.getAvailableWidth()) &&
                (state.current.isAbsolute() || lastBox != null && lastBox.canBreakAfter());
    }

    /**
     * Closes the current last line and opens the next one below it. It returns true when layout
     * must stop because a line does not fit before the break. Float space for the new line is
     * measured at the closed line's bottom. If opening the line placed pending floats, the floats
     * are applied and the space is measured again.
     */
    private boolean relayoutLine(LineState state, float forcedAdvance, FloatFormatter floatFormatter, InlineBox current,
            float availableWidth, float availableHeight) {
        BlockBox container = getBox();
        InlineFormattingData lineData = getBox().getInlineFormattingData();
        LineBox lineInfo = lineData.getLastLine();

        lineInfo.markLineBreak();
        finishLine(lineInfo, availableHeight, false, container.getViewRoot().getBidiProcessor());
        // The check happens before a new line is opened, so on true no line is added and the
        // caller leaves its loop.
        if (!lineInfo.fitsBreak(PageContainerBox.BreakType.NEXT)) {
            return true;
        }
        // The bottom of the closed line is the top of the next one.
        state.breakResult = measureInlineBox(container, current, lineInfo.getBottom(), startOffset);
        state.leading = state.breakResult.getLeftSpace();
        state.trailing = state.breakResult.getRightSpace();
        state.available = Math.max(0, availableWidth - state.leading - state.trailing);
        state.leadingStart = state.leading;

        boolean relayout = startNewLine(state.leadingStart, state.available, availableWidth, state.box, availableHeight);
        LineBox relayoutInfo = lineData.getLastLine();
        if (relayout) {
            relayoutInfo.applyFloats(availableHeight);

            state.breakResult = measureInlineBox(container, current, relayoutInfo.getBottom(), startOffset);
            state.leading = state.breakResult.getLeftSpace();
            state.trailing = state.breakResult.getRightSpace();
            state.available = Math.max(0, availableWidth - state.leading - state.trailing);
        }
        if (FloatUtils.isSignificantlyLess(state.available, forcedAdvance) &&
                FloatUtils.isNotSignificantlyGreater(forcedAdvance, availableWidth)) {
            state.available = setLineBounds(availableWidth, floatFormatter.getFloatClearance(current, true));
        }
        // The newly opened line must itself fit before the break.
        return !relayoutInfo.fitsBreak(PageContainerBox.BreakType.NEXT);
    }

    /**
     * Once the current box is used up, moves through the following siblings until one yields a
     * fragment or none are left. When the pagination toolkit creates break twins for a box at this
     * line, a layout task runs and its result replaces the box. Returns true when the new
     * fragment's width before its first break forces a new line.
     */
    private boolean layoutRemainingInline(LineState state, boolean hasSpecialBreak, int currentRunLength, byte level,
            FloatFormatter floatFormatter, float availableWidth, float availableHeight) {
        BlockBox container = getBox();
        LineBox lineInfo = container.getInlineFormattingData().getLastLine();
        PageBreakResolver tk = container.getViewRoot().getPaginationToolkit();
        LayoutTask ltask = new LayoutTask(container.getViewRoot());
        boolean forceAdvance = false;
        while (state.current == null && state.box != null) {
            state.box = skipFloatsAndAnchors(state.box.getNextSibling());
            BreakTwins twins = tk.createFragmentFor(container, state.box, lineInfo);
            if (twins != null) {
                BlockBox oldLast = container.getLastChild();
                ltask.setPositionInfo(twins);
                ltask.execute();
                state.box = ltask.getResult();
                // Children added after the old last child, up to the task result, are out-of-flow
                // boxes that must be queued as floats or anchors.
                if (oldLast != state.box) {
                    for (BlockBox aktBox = oldLast.getNextSibling(); aktBox != null && aktBox != state.box; aktBox = aktBox.getNextSibling()) {
                        if (aktBox.isFloatedBox()) {
                            queueFloat((FloatBox)aktBox);
                        } else if (aktBox.isPageFloatAnchor()) {
                            addPageFloat((PageFloatAnchor)aktBox);
                        }
                    }
                }
            }
            // Boxes without a parent are not laid out; the loop moves on to the next sibling.
            if (state.box != null && state.box.getParent() != null) {
                state.setLineCurrent(layoutInlineChild(state.box, hasSpecialBreak, currentRunLength, level));
                if (state.current != null) {
                    float nextAdvance = ((InlineBox)state.box).measureWidthBefore(lineInfo.getAvailableWidth());
                    forceAdvance = needsLineBreakForFloat(state, lineInfo, nextAdvance);
                }
            }
        }
        return forceAdvance;
    }

    /**
     * Records only fragments that are floated DOM-generated footnote call pseudo elements. The
     * list is created when the first one arrives.
     */
    private void addFootnote(BoxLayoutInfo footnote) {
        if (footnote.getInlineInfo().isDOMGeneratedFootnoteCallPseudoElement() &&
            footnote.isFloated()) {
            if (footnoteCalls == null) {
                footnoteCalls = new RemovableList<BoxLayoutInfo>();
            }
            footnoteCalls.add(footnote);
        }
    }

    /**
     * Walks the chain of sub-fragments that an InlineDelegateFragment exposes, so nested footnote
     * calls are recorded too.
     */
    private void collectFootnotes(BoxLayoutInfo footnote) {
        addFootnote(footnote);
        BoxLayoutInfo pseudoElement = getNextPseudoElement(footnote);
        while (pseudoElement != null) {
            addFootnote(pseudoElement);
            pseudoElement = getNextPseudoElement(pseudoElement);
        }
    }

    private BoxLayoutInfo getNextPseudoElement(BoxLayoutInfo footnote) {
        if (footnote instanceof InlineDelegateFragment) {
            InlineDelegateFragment delegate = (InlineDelegateFragment)footnote;
            return delegate.getSubFragment();
        }
        return null;
    }

    /**
     * Created with room for two anchors when the first one arrives.
     */
    private void addPageFloat(PageFloatAnchor anchor) {
        if (pageFloatAnchors == null) {
            pageFloatAnchors = new ArrayList<PageFloatAnchor>(2);
        }
        pageFloatAnchors.add(anchor);
    }

    /**
     * Appends a new line and moves every pending float onto it. The list indent is subtracted only
     * for the first line of the first fragment, when no line exists yet and there is no previous
     * twin. Returns true when at least one float was added, which tells relayoutLine to measure
     * the float space again.
     */
    private boolean startNewLine(float leading, float available, float availableWidth, BlockBox current, float availableHeight) {
        if (!hasPreviousLineFragment() && !getBox().hasPreviousTwin()) {
            available -= getListIndentWidth();
        }
        InlineFormattingData lineData = getBox().getInlineFormattingData();
        // The last argument is the container's letter spacing when the line-height-as-minimum
        // quirk is on, and 0 otherwise.
        appendLine(new LineBox(this, leading, available, availableWidth,
            getBox().getViewRoot().getQuirks().getIfcLineHeightAsMinimum() ? lineData.getLetterSpacing() : 0));
        boolean forceAdvance = false;
        if (pendingFloats != null && !pendingFloats.isEmpty()) {
            do {
                FloatBox pending = pendingFloats.removeLast();
                LineBox lineInfo = lineData.getLastLine();
                // With a required width of 0 and an old width of -1, adjustLineWidth measures
                // again at the line's stored clearance. It returns -1 unchanged when both target
                // sides are 0 or less.
                if (!lineInfo.fitsFloat(pending)) {
                    available = adjustLineWidth(current, 0, -1, availableWidth, leading,
                        availableWidth - available - leading);
                    leading = lineInfo.getStartIndent();
                }
                lineInfo.addFloat(pending);
                forceAdvance = true;
            } while (!pendingFloats.isEmpty());
        }
        return forceAdvance;
    }

    /**
     * Aligns the line's children using the all-lines and last-line text-align values, updates the
     * text scale, and then lays out collected page floats, limited to availableHeight plus the
     * line bottom.
     */
    private void finishLine(LineBox line, float availableHeight, boolean isLast, BidiProcessor bidiProcessor) {
        InlineFormattingData lineData = getBox().getInlineFormattingData();
        line.alignChildren(lineData.getTextAlignAll(), availableHeight, isLast, bidiProcessor, lineData.getTextAlignLast());
        lineData.updateTextScale(line);
        placePageFloats(availableHeight + line.getBottom());
    }

    /**
     * Each anchor is laid out at x offset 0, and the list is then cleared so a later line does not
     * lay it out again.
     */
    private void placePageFloats(float lineEnd) {
        if (!CollectionUtils.isEmpty(pageFloatAnchors)) {
            BoxLayouter cssLayouter = getBox().getViewRoot().getCSSLayouter();
            for (PageFloatAnchor anchor : pageFloatAnchors) {
                cssLayouter.layoutBox(anchor, 0, lineEnd);
            }
            pageFloatAnchors.clear();
        }
    }

    /**
     * The child gets the available width of the current last line.
     */
    private BoxLayoutInfo layoutInlineChild(BlockBox current, boolean hasSpecialBreak, int currentRunLength, byte level) {
        LineBox lineInfo = getBox().getInlineFormattingData().getLastLine();
        return ((InlineBox)current).layoutLine(lineInfo.getAvailableWidth(), hasSpecialBreak, currentRunLength, level);
    }

    /**
     * Applies the chosen split to the container. The first region of a region flow and items of a
     * non-wrapping flex container are never split here; only their footnotes are placed.
     * Otherwise, when findSplitLine returns a non-empty line without a break barrier, the line
     * before it becomes the last line and the rest goes to the next twin. When no line precedes
     * it, the whole box moves on via ColumnSplitter.
     */
    private void handleUndividableSplit(float availableHeight, boolean relayoutFootnotePossible) {
        BlockBox containerSplitBox = getBox();
        PageContainerBox container = containerSplitBox.getUndividableContainer(PageContainerBox.BreakType.NEXT);

        if (container.isRegionFlowContentBox() && ((RegionFlowContent)container).isFirstRegion()) {
            if (relayoutFootnotePossible) {
                placeFootnotesInContainer(container, availableHeight);
            }
            return;
        }
        
        FlexItem flexItem = PageBreakResolver.findEnclosingFlexItem(containerSplitBox);
        if (flexItem != null && !flexItem.getContainer().getFlexData().isWrap()) {
            if (relayoutFootnotePossible) {
                placeFootnotesInContainer(container, availableHeight);
            }
            return;
        }

        LineBox lineInfo = findSplitLine(container, availableHeight, relayoutFootnotePossible);
        if (lineInfo == null || lineInfo.getFirstChild() == null ||
            PageBreakResolver.hasBreakBarrier(lineInfo.getLastChild().getInlineInfo())) {
            setBreakPosition(BreakPosition.SPLIT_NONE);
        } else {
            // The split line starts the next fragment, so the kept part ends at the line before
            // it.
            LineBox next = lineInfo.getPrevLine();
            if (next != null) {
                // Detaching makes that line the last one. Its last child carries the break type,
                // and the next twin is invalidated so it takes over the remaining content.
                detachLine(next);
                next.getLastChild().setBreakType(container.getBreakType());
                containerSplitBox.updateContentHeight(next.getBottom());
                if (containerSplitBox.hasNextTwin()) {
                    BlockBox nextTwinAbstractBox = containerSplitBox.getNextTwin();
                    nextTwinAbstractBox
                            .invalidate(UpdateLevel.NEED_LAYOUT);
                    nextTwinAbstractBox
                            .setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT);
                }
                setHasBeenSplit(true);
                setBreakPosition(BreakPosition.SPLIT_INSIDE);
            } else {
                // The split line is the first line, so nothing fits here and the whole box is
                // pushed past the break.
                ColumnSplitter splitter = new ColumnSplitter(containerSplitBox.getViewRoot());
                splitter.setBox(containerSplitBox);
                ((AbstractBreakOperation) splitter).setBreakType(container.getBreakType());
                splitter.execute();
                setLayoutComplete(false);
                setBreakPosition(BreakPosition.SPLIT_BEFORE);
            }
        }
    }

    /**
     * Picks the line that should start the next fragment, or returns null for no split.
     * isOverflowing holds when a line's bottom does not go significantly past the remaining
     * height. The first orphans-1 lines and the last widows-1 lines are excluded. Example: five
     * lines with orphans 2 and widows 2 give firstLine L2 and splitLimit L4.
     */
    private LineBox findSplitLine(PageContainerBox container, float availableHeight, boolean relayoutFootnotePossible) {
        BlockBox current = getBox();

        if (container == null || !current.getViewRoot().getCSSLayouter().isInsideContainer(container)) {
            return null;
        }
        LineBox lastLine = current.getInlineFormattingData().getLastLine();
        // When the last line already ends within the remaining height and no footnotes need
        // placing, there is nothing to split.
        if (!relayoutFootnotePossible && isOverflowing(lastLine, availableHeight)) {
            return null;
        }
        PageBreakResolver tk = current.getViewRoot().getPaginationToolkit();
        boolean isBreakBlocked = tk.isBreakBlocked(current);
        if (isBreakBlocked && !relayoutFootnotePossible) {
            return null;
        }
        // A forced break inside whose last line ends within the page area needs no split here.
        if (tk.hasForcedBreakInside(current) && !relayoutFootnotePossible && endsBeforeContainer(lastLine, container)) {
            return null;
        }
        if (relayoutFootnotePossible) {
            placeFootnotesInContainer(container, availableHeight);
        }
        if (!isBreakBlocked) {
            if (isOverflowing(lastLine, availableHeight)) {
                return null;
            } else {
                InlineFormattingData lineData = current.getInlineFormattingData();
                LineBox firstLine = lineData.getFirstLine();
                // Skip the orphan lines at the start
                int steps = lineData.getOrphans() - 1;
                while (firstLine != null && steps > 0) {
                    firstLine = firstLine.getNextLine();
                    --steps;
                }

                LineBox splitLimit = lineData.getLastLine();
                if (firstLine != null) {
                    // Skip the widow lines at the end
                    steps = lineData.getWidows() - 1;
                    while (splitLimit != firstLine && splitLimit != null && steps > 0) {
                        splitLimit = splitLimit.getPrevLine();
                        --steps;
                    }
                }

                // If the orphans and widows leave no candidate, or the first candidate does not
                // end within the height, only a top-most class A box may retry with all lines, and
                // it needs at least two of them.
                if (firstLine == null || firstLine == splitLimit || !isOverflowing(firstLine, availableHeight)) {
                    PageContainerBox.BreakType breakType = container.getBreakType();
                    InlineFormattingData lineData1 = getBox().getInlineFormattingData();
                    if (current.isTopMostClassABox(breakType)) {
                        firstLine = lineData1.getFirstLine();
                        splitLimit = lineData1.getLastLine();
                        if (firstLine == splitLimit) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
                // When the top of the limit line is still within the remaining height, the limit
                // line itself is the split line.
                if (fitsInLine(splitLimit, availableHeight)) {
                    return splitLimit;
                }
                // Spacing kept at the bottom of the break shrinks the height used to test
                // candidate lines.
                float lineSpacing = PageBreakResolver.getBottomBreakSpacing(getBox());
                LineBox previousLine;
                if (lineSpacing > 0) {
                    previousLine = findUnsplittableLine(firstLine, splitLimit, availableHeight - lineSpacing);
                    if (previousLine != null) {
                        return previousLine;
                    }
                    if (splitLimit != null) {
                        return splitLimit;
                    } else {
                        return getBox().getInlineFormattingData().getLastLine();
                    }
                }

                previousLine = findUnsplittableLine(firstLine, splitLimit, availableHeight);
                if (previousLine != null) {
                    return previousLine;
                }

            }
        }
        return null;
    }

    /**
     * Returns the first line after firstLine, and before lastLine, that ends within the height.
     * Before returning it, the footnotes of that line and all later lines are removed from the
     * footnote area. Returns null when there is no such line.
     */
    private LineBox findUnsplittableLine(LineBox firstLine, LineBox lastLine, float availableHeight) {
        LineBox previousLine = firstLine.getNextLine();
        while (previousLine != null && previousLine != lastLine) {
            if (!isOverflowing(previousLine, availableHeight)) {
                moveFootnotesToLine(previousLine);
                return previousLine;
            }
            previousLine = previousLine.getNextLine();
        }
        return null;
    }

    /**
     * Lays out every collected footnote in the next undividable container's footnote area. Each
     * one is shifted by the remaining height minus the bottom of its call's line; for example,
     * remaining 500 and bottom 420 give 80.
     */
    private void placeFootnotesInContainer(PageContainerBox container, float availableHeight) {
        if (footnoteCalls != null) {
            PageContainerBox container2 = getBox().getNextUndividableContainer();
            if (container2 != null) {
                FootnoteManager footnoteArea = container2.getLineBoxInfo();
                int size = footnoteCalls.size();
                for (int i = 0; i < size; i++) {
                    BoxLayoutInfo footnote = footnoteCalls.get(i);

                    LineBox lineInfo = footnote.getFloatInfo();
                    /*
                     * layout footnote to its new position
                     */
                    float deltaY = getRemainingContainerHeight(availableHeight) - lineInfo.getBottom();
                    
                    footnoteArea.layoutFootnote(lineInfo, footnote
                            .getInlineInfo(), deltaY);
                }
            }
        }
    }

    /**
     * Walks from the given line to the end of the chain. On each line it takes at most one
     * footnote call whose line is that line, scanning forward from after the previous match
     * because calls are stored in layout order. The collected calls are then removed from the
     * footnote area.
     */
    private void moveFootnotesToLine(LineBox lastlinebox) {
        if (footnoteCalls != null) {
            int size = footnoteCalls.size();
            ArrayList<BoxLayoutInfo> movedFootnotes = new ArrayList<BoxLayoutInfo>();
            int start = 0;
            LineBox current = lastlinebox;
            while (current != null) {
                for (int i = start; i < size; i++) {
                    BoxLayoutInfo footnotefragment =
                        footnoteCalls.get(i);
                    if (footnotefragment.getFloatInfo() == current) {
                        start = i + 1;
                        movedFootnotes.add(footnotefragment);
                        break;
                    }
                }
                current = current.getNextLine();
            }
            PageContainerBox container = getBox().getNextUndividableContainer();
            if (container != null) {
                FootnoteManager footnoteArea = container.getLineBoxInfo();
                footnoteArea.removeFootnotesOf(movedFootnotes);
            }
        }
    }

    /**
     * A float that fits goes straight onto the current last line. Otherwise it joins the front of
     * the pending queue and waits for the next line.
     */
    private void queueFloat(FloatBox floatBox) {
        LineBox lineInfo = getBox().getInlineFormattingData().getLastLine();
        if (lineInfo.fitsFloat(floatBox)) {
            lineInfo.addFloat(floatBox);
        } else {
            if (pendingFloats == null) {
                pendingFloats = new LinkedList<FloatBox>();
            }
            pendingFloats.addFirst(floatBox);
        }
    }

    /**
     * True when the line's bottom is not significantly greater than the remaining container
     * height. For example, remaining 600 and bottom 590 give true.
     */
    private final boolean isOverflowing(LineBox lastLine, float availableHeight) {
        return FloatUtils.isNotSignificantlyGreater(lastLine.getBottom(), getRemainingContainerHeight(availableHeight));
    }

    /**
     * Same test as isOverflowing but with the line's top, so it asks whether the line at least
     * starts within the height.
     */
    private final boolean fitsInLine(LineBox lastLine, float availableHeight) {
        return FloatUtils.isNotSignificantlyGreater(lastLine.getYPos(), getRemainingContainerHeight(availableHeight));
    }

    /**
     * Compares the line bottom with the page area height; the container must be a PageContainerBox
     * for the cast.
     */
    private final boolean endsBeforeContainer(LineBox lastLine, BlockBox container) {
        return (lastLine.getBottom() <= ((PageContainerBox)container).getPageAreaHeight());
    }

    /**
     * Returns the old width unchanged when it is 0, when neither target side is positive, or when
     * the box fits. Otherwise it measures again at the line's stored clearance. It keeps moving
     * the line down by the clearance while the box still does not fit, a float still takes space
     * on a side, and the clearance is positive. The line's width and start indent are updated on
     * each step.
     */
    private float adjustLineWidth(BlockBox current, float widthNeededForBox, float oldLineWidth, float availableWidth,
            float targetLeft, float targetRight) {
        if (oldLineWidth == 0 || (targetLeft <= 0.0f && targetRight <= 0.0f)) {
            return oldLineWidth;
        }
        if (widthNeededForBox > oldLineWidth) {
            // The current box does not fit on available space

            LineBox lineInfo = getBox().getInlineFormattingData().getLastLine();
            FloatFormatter.FloatSpace lineBreak = measureInlineBox(getBox(), current,
                lineInfo.getFootnoteHeight(), startOffset);
            float startMeasure = lineBreak.getLeftSpace();
            float endMeasure = lineBreak.getRightSpace();
            float textIndentAddition = lineBreak.getClearance();
            oldLineWidth = Math.max(0, availableWidth - startMeasure - endMeasure);

            while (widthNeededForBox > oldLineWidth &&
                    (startMeasure > 0 || endMeasure > 0) && textIndentAddition > 0) {
                lineInfo.setFootnoteHeight(lineInfo.getFootnoteHeight() + textIndentAddition);
                lineBreak = measureInlineBox(getBox(), current, lineInfo.getFootnoteHeight(), startOffset);
                startMeasure = lineBreak.getLeftSpace();

                endMeasure = lineBreak.getRightSpace();
                textIndentAddition = lineBreak.getClearance();
                oldLineWidth = Math.max(0, availableWidth - startMeasure - endMeasure);
                lineInfo.setWidth(oldLineWidth);
                lineInfo.setStartIndent(startMeasure);
            }
        }
        return oldLineWidth;
    }

    /**
     * Places leading floats at vertical offset 0 straight through the float formatter, feeding
     * each returned width into the next placement. Anchors are collected. Returns the first
     * in-flow child, or null when a float was split into the next fragment.
     */
    private BlockBox skipFloatsFrom(BlockBox firstChild, float availableWidth, float availableHeight) {
        float nextLeading = availableWidth;
        BlockBox current = firstChild;
        FloatFormatter floatFormatter = getBox().getFloatFormatter();
        while (current != null && (!current.isNormalFlow())) {
            if (current.isFloatedBox()) {
                ((FloatBox)current).setFloatContainer(null);
                nextLeading = floatFormatter.placeFloat((FloatBox)current, 0, nextLeading, availableWidth, availableHeight);
                if (current.hasBeenSplitted(PageContainerBox.BreakType.NEXT)) {
                    return null;
                }
            } else if (current.isPageFloatAnchor()) {
                addPageFloat((PageFloatAnchor)current);
            }
            current = current.getNextSibling();
        }
        return current;
    }

    /**
     * Skip floats and anchors and return the next box in normal flow.
     * 
     * @param current the starting box
     * @return the next box after any anchors or floats
     */
    public BlockBox skipFloatsAndAnchors(BlockBox current) {
        // Floats are passed to queueFloat and anchors to addPageFloat. The result is the first
        // in-flow box from current on, or null.
        while (current != null && (!current.isNormalFlow())) {
            BlockBox nextSibling = current.getNextSibling();
            if (current.isFloatedBox()) {
                queueFloat((FloatBox)current);
            } else if (current.isPageFloatAnchor()) {
                addPageFloat((PageFloatAnchor)current);
            }
            current = nextSibling;
        }
        return current;
    }

    /**
     * Asks the container's float formatter for the space floats take beside a box at the given
     * clearance and offset. The result gives the left and right widths and the next clearance.
     */
    private FloatFormatter.FloatSpace measureInlineBox(BlockBox container, BlockBox current,
                                                                float floatClearance, float currentOffset) {
        return getBox().getFloatFormatter().getFloatSpace(container, current, floatClearance,
            currentOffset);
    }

    /**
     * Returns startLeft unchanged unless a baseline grid was found for the current layout pass, in
     * which case the grid snaps the start position.
     */
    public float applyTextAlign(float startLeft, float startRight, float leadingIndent) {
        if (alignmentAdjuster != null) {
            return alignmentAdjuster.applySnap(startLeft, startRight, leadingIndent, getBox(), alignmentMode);
        }
        return startLeft;
    }

    /**
     * True once this layout pass has added at least one line.
     */
    private final boolean hasPreviousLineFragment() {
        return (getBox().getInlineFormattingData().getFirstLine() != null);

    }

    /**
     * The first line keeps its own vertical position. Each later line starts at the previous
     * line's bottom and is linked in both directions.
     */
    private void appendLine(LineBox newLine) {
        InlineFormattingData lineData = getBox().getInlineFormattingData();
        if (lineData.getFirstLine() == null) {
            lineData.setFirstLine(newLine);
            lineData.setLastLine(newLine);
        } else {
            LineBox lastBox = lineData.getLastLine();
            // pass the y value to the new line.
            newLine.setYPos(lastBox.getBottom());
            newLine.setPrevLine(lastBox);
            lastBox.setNextLine(newLine);
            lineData.setLastLine(newLine);
        }
    }

    /**
     * Only the chain's head and tail are dropped; the line objects themselves are not unlinked.
     */
    private void clearLineState() {
        InlineFormattingData lineData = getBox().getInlineFormattingData();
        if (lineData.getFirstLine() != null) {
            lineData.setFirstLine((LineBox) null);
            lineData.setLastLine((LineBox) null);
        }
    }

    /**
     * Acts only on lines this formatter created. It cuts the chain after the given line and makes
     * that line the last one.
     */
    void detachLine(LineBox lineInfo) {
        if (lineInfo.getFormatter() == this) {
            if (lineInfo.getNextLine() != null) {
                lineInfo.getNextLine().setPrevLine((LineBox)null);
            }
            lineInfo.setNextLine((LineBox)null);
            InlineFormattingData lineData = getBox().getInlineFormattingData();
            lineData.setLastLine(lineInfo);
        }
    }

    /**
     * A negative direction finds the line before the index, a positive one the line after, and
     * zero the line containing it.
     */
    LineBox findLineForDirection(int direction, int rowToMaintain, int caretIndex) {
        if (direction < 0) {
            return findLineBefore(caretIndex);
        } else if (direction > 0) {
            return findLineAfter(caretIndex);
        } else {
            return findLineAt(caretIndex);
        }
    }

    // Find line that contains at least this index
    public LineBox findLineAt(int index) {
        // Checks the first line when the index lies above its top and the last line when it lies
        // below its bottom. Otherwise it walks backward for a line containing the index. Lines
        // without children are skipped, and the first line, which may be null, is the fallback.
        InlineFormattingData lineData = getBox().getInlineFormattingData();
        LineBox lineInfo = lineData.getFirstLine();
        if (lineInfo != null && lineInfo.isTopBelow(index) && !lineInfo.hasNoChildren()) {
            return lineInfo;
        }
        lineInfo = lineData.getLastLine();
        if (lineInfo != null && lineInfo.isBottomAbove(index) && !lineInfo.hasNoChildren()) {
            return lineInfo;
        }
        while (lineInfo != null) {
            if (lineInfo.isWithin((long)index) && !lineInfo.hasNoChildren()) {
                return lineInfo;
            }
            lineInfo = lineInfo.getPrevLine();
        }
        return lineData.getFirstLine();
    }

    // Find line that contains at least this index
    private LineBox findLineBefore(int index) {
        // Returns the last line when the index lies below its bottom. Otherwise it scans from the
        // top while lines end above the index and keeps the last non-empty one. Returns null when
        // there is none.
        InlineFormattingData lineData = getBox().getInlineFormattingData();
        LineBox lineInfo = lineData.getLastLine();
        if (lineInfo != null && lineInfo.isBottomAbove(index) && !lineInfo.hasNoChildren()) {
            return lineInfo;
        }
        LineBox last = null;
        lineInfo = lineData.getFirstLine();
        while (lineInfo != null && lineInfo.isBottomAbove(index)) {
            if (!lineInfo.hasNoChildren()) {
                last = lineInfo;
            }
            lineInfo = lineInfo.getNextLine();
        }
        return last;
    }

    /**
     * Mirror of findLineBefore: returns the first line when the index lies above it, otherwise
     * scans upward from the last line while lines start below the index.
     */
    private LineBox findLineAfter(int index) {
        InlineFormattingData lineData = getBox().getInlineFormattingData();
        LineBox lineInfo = lineData.getFirstLine();
        if (lineInfo != null && lineInfo.isTopBelow(index) && !lineInfo.hasNoChildren()) {
            return lineInfo;
        }
        LineBox last = null;
        lineInfo = lineData.getLastLine();
        while (lineInfo != null && lineInfo.isTopBelow(index)) {
            if (!lineInfo.hasNoChildren()) {
                last = lineInfo;
            }
            lineInfo = lineInfo.getPrevLine();
        }
        return last;
    }

    @Override
    public FormatterFactory.FormatterType getType() {
        return FormatterFactory.FormatterType.INLINE;
    }

    /**
     * Maps the bidi runs of the container's text onto content character counts, leaving out the
     * control characters added for the processor. runIndex and consumed track how far laid-out
     * fragments have advanced through the runs.
     */
    class BidiRuns {
        private BlockBox box;

        public BidiRuns(BidiProcessor bidiProcessor) {
            this.box = InlineFormatter.this.getBox();
            this.processor = bidiProcessor;

            this.text = box.getViewCharSequence();
        }

        private final BidiProcessor processor;
        private final TextModel text;
        private int[] runLengths;
        private byte[] levels;
        private int runIndex = 0;
        private int consumed = 0;

        /**
         * Builds the processor input with start controls, direction marks, the text and closing
         * controls. opcodes records where inserted controls sit. For Fragment text, generated
         * before-boxes other than first-letter ones and inline after-boxes are added around the
         * fragment's text. Returns the first run's length, or -1 when the text is empty or
         * unidirectional.
         */
        int computeBidiRuns() {

            java.util.ArrayList<Integer> opcodes = new java.util.ArrayList<Integer>();

            StringBuilder tmpText;
            if (text == null || !(text instanceof Fragment)) {

                tmpText = new StringBuilder(128);
                boolean rtlLineBreak = BidiProcessor.appendStartControls(tmpText, opcodes, box, false);

                boolean isEnding = BidiProcessor.appendDirectionMarks(tmpText, opcodes, box);
                BidiProcessor.appendText(tmpText, box, opcodes);
                BidiProcessor.closeControls(tmpText, opcodes, isEnding, rtlLineBreak);
            } else {
                tmpText = new StringBuilder(text.length() + 16);
                boolean rtlLineBreak = BidiProcessor.appendStartControls(tmpText, opcodes, box, false);
                boolean isEnding = BidiProcessor.appendDirectionMarks(tmpText, opcodes, box);

                List<BlockBox> extraBoxes = box.getBeforeGeneratedBoxes();
                if (!CollectionUtils.isEmpty(extraBoxes)) {
                    for (BlockBox extraBox : extraBoxes) {
                        if (extraBox.isInline() && !extraBox.isDOMGeneratedPseudoElement(FirstLetterSupport.firstLetterCombination)) {
                            tmpText.append(extraBox.getTextData().getLayoutText());
                        }
                    }
                }

                ((Fragment)text).appendWithBreaks(tmpText, opcodes);

                extraBoxes = box.getAfterGeneratedBoxes();
                if (!CollectionUtils.isEmpty(extraBoxes)) {
                    for (BlockBox extraBox : extraBoxes) {
                        if (extraBox.isInline()) {
                            tmpText.append(extraBox.getTextData().getLayoutText());
                        }
                    }
                }

                BidiProcessor.closeControls(tmpText, opcodes, isEnding, rtlLineBreak);
            }

            if (!StringUtils.isEmpty(tmpText)) {
                processor.process(tmpText.toString(), InlineFormatter.this.getBox().isLeftToRightDirection());
                if (!processor.isUnidirectional()) {
                    int opcodeSize = opcodes.size();
                    int runcount = processor.getRunCount();
                    int currentLength = 0;
                    int prevLength = 0;
                    byte[] runLevels = new byte[runcount];
                    int[] runEnds = new int[runcount];
                    int runPos = 0;

                    for (int i = 0; i < runcount; i++) {
                        runLevels[runPos] = processor.getRunLevel(i);
                        int runLimit = processor.getRunLimit(i);

                        // The counter only moves forward, so opcode positions must be ascending.
                        // Subtracting the controls below the run limit gives the run's end in
                        // content characters; for example, limit 10 with three controls below it
                        // gives 7.
                        while (currentLength < opcodeSize && opcodes.get(currentLength) < runLimit) {
                            ++currentLength;
                        }
                        int relativeRunLength = runLimit - currentLength;
                        // Runs that add no content characters, such as runs made only of controls,
                        // are dropped, so the stored ends strictly increase.
                        if (relativeRunLength > prevLength) {
                            runEnds[runPos++] = relativeRunLength;
                            prevLength = relativeRunLength;
                        }
                    }

                    if (runPos > 0) {
                        levels = new byte[runPos];
                        runLengths = new int[runPos];
                        System.arraycopy(runLevels, 0, levels, 0, runPos);
                        System.arraycopy(runEnds, 0, runLengths, 0, runPos);
                        // runLengths holds cumulative end positions, so only its first entry
                        // equals a run length.
                        return runLengths[0];
                    }
                }

            }
            return -1;
        }

        byte getCurrentLevel() {
            return levels[runIndex];
        }

        /**
         * Finds the first run from the current index whose end lies past the consumed count and
         * returns the characters left in it. If none remains, the last run is used. Example: ends
         * [5, 12] with 7 consumed select run 1 and return 5.
         */
        int nextRunLength() {
            int oldIndex = Math.max(0, runIndex);
            runIndex = -1;
            while (oldIndex < runLengths.length && runIndex < 0) {
                if (runLengths[oldIndex] > consumed) {
                    runIndex = oldIndex;
                }
                ++oldIndex;
            }
            if (runIndex < 0) {
                runIndex = runLengths.length - 1;
            }
            return runLengths[runIndex] - consumed;
        }

        /**
         * Gives the fragment the current run's level, then advances consumed by the fragment's
         * character count.
         */
        void applyRunLevel(BoxLayoutInfo info) {
            if (info != null) {
                info.setDirection(levels[runIndex]);
                consumed = addRunWidth(info, text, consumed);
            }
        }

        private int addRunWidth(BoxLayoutInfo info, TextModel charSequence, int previousWidth) {
            return previousWidth + measureItemLength(info);
        }

        /**
         * A named item counts its name's length, an atomic inline counts 1, and anything else
         * counts 0.
         */
        private int measureItemLength(BoxLayoutInfo info) {
            String name = info.getName();
            if (name != null) {
                return name.length();
            } else if (info.getLineInfo().isAtomicInline()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Makes ArrayList's protected removeRange public so a slice of collected footnote calls can be
     * removed directly.
     */
    final static class RemovableList<E> extends ArrayList<E> {
        private static final long serialVersionUID = -3095956126079804135L;

        @Override
        public void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex, toIndex);
        }
    }

    /**
     * Without bidi runs every fragment gets level 0.
     */
    private static final byte getBidiLevel(BidiRuns bidi) {
        return bidi != null ? bidi.getCurrentLevel()
            : (byte) 0;
    }

    /**
     * Mutable bundle of the line being filled: the current fragment and its box, the remaining
     * width, and the last float-space result with its left and right widths.
     */
    private class LineState {
        private BoxLayoutInfo current;
        BlockBox box;
        float available;
        FloatFormatter.FloatSpace breakResult;
        float leading;
        float trailing;
        float leadingStart;

        public void setLineCurrent(BoxLayoutInfo boxLayoutInfo) {
            this.current = boxLayoutInfo;
        }
    }

    /**
     * Resets the last line to the full width with start indent 0 and stores the given value as its
     * footnote height. Returns the width so the caller can use it as the remaining room.
     */
    private float setLineBounds(float availableWidth, float encroachedLineWidth) {
        LineBox line = getBox().getInlineFormattingData().getLastLine();
        line.setFootnoteHeight(encroachedLineWidth);
        line.setStartIndent(0);
        line.setWidth(availableWidth);
        return availableWidth;
    }
}
