/*
 * Lays out one line of inline content inside a block. Boxes arrive one at a time through
 * appendBox, which links them into a logical chain, charges their width against the space left
 * beside floats, decides whether the line must wrap, and folds each box's vertical metrics into a
 * LineMetrics accumulator through commitBox. alignContent then finishes the line: it rolls back a
 * trailing preserved space, trims edge white space, optionally truncates with an ellipsis, places
 * the line below its predecessor, reorders boxes for bidi text, sets horizontal offsets for
 * text-align and justification, and finally sets vertical offsets from the collected per-box
 * baseline offsets. A line's yPos is derived from the previous line's yPos and height, so lines
 * must be aligned in order starting from the first. currentMetrics lives only from the first
 * commitBox until finishMetrics, which hands its offsets, one per committed box in logical order,
 * to positionBoxes.
 */
package com.dallator.xml.core.view.inline;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.BreakIterator;
import com.dallator.css.CssKeyword;
import com.dallator.util.FloatTolerance;
import com.dallator.util.TextUtils;
import com.dallator.util.bidi.BidiHelper;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.InlineWhiteSpaceCollapser;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.floating.FloatBox;
import com.dallator.xml.core.view.floating.FloatMargins;
import com.dallator.xml.core.view.font.FontResolver;
import com.dallator.xml.core.view.hyphenation.HyphenationProperties;

import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

/**
 * The LineBox represents a line of inline content within a block. It can contain
 * text as well as inline boxes or inline block boxes.
 * <p/>
 * LineBox instances are part of a double-linked list, and point to the block that they are
 * part of. The height and baseline of a LineBox grow with the boxes appended to it.
 */
public final class LineBox {

    /**
     * Used by truncateWithEllipsis: the single character is chosen when the block's font can
     * display it, otherwise THREE_DOTS is appended instead.
     */
    private final static char ELLIPSIS_CHAR = '\u2026';
    private final static String ELLIPSIS_STRING = new String(new char[]{ELLIPSIS_CHAR});
    private final static String THREE_DOTS = "...";

    // markers for the bounds of unicode-bidi: isolate content while reordering
    private final static Object ISOLATE_START_MARKER = new Object();
    /**
     * Compared by identity only; being plain Objects, they fail every instanceof LayoutBox test,
     * which is how computeBidiLevels tells them apart and how extractBoxes drops them after
     * reordering.
     */
    private final static Object ISOLATE_END_MARKER = new Object();

    /**
     * Containing block; it supplies the layout context, the float formatter, content coordinates,
     * font metrics and the InlineLayout that may move this line vertically.
     */
    private final com.dallator.xml.core.view.layout.LayoutBox block;

    private LineBox nextLine;
    private LineBox prevLine;

    /**
     * Incremented on every appendBox call; alignContent sizes its box array with it, so it must
     * match the length of the logical chain that starts at firstBox.
     */
    private int boxCount;
    /**
     * Head of the logical chain; lastBox is its tail, and appendBox links each new box after
     * lastBox.
     */
    private LayoutBox firstBox;
    LayoutBox lastBox;
    /**
     * Visual first and last boxes, set by alignContent after any bidi reordering; both stay null
     * on a line that has never been aligned with boxes.
     */
    private LayoutBox leftBox;

    private LayoutBox rightBox;
    private ArrayList<FloatBox> floats;
    /**
     * Float margins that intrude on this line, or null; setFloatBox stores null when the margins
     * have neither a right nor a bottom part.
     */
    private FloatMargins floatBox;
    /**
     * Used as a vertical amount: it is added to yPos for float lookups, to topEdge in getBounds,
     * and as the gap after the previous line in alignContent.
     */
    private float offsetX;
    private float yPos;
    private float height;
    /**
     * Subtracted from fullWidth before any float margins in computeAvailableWidth.
     */
    public final float inset;
    private final float fullWidth;
    /**
     * Sum of appended box widths including hyphen widths; every method that changes a box's text
     * (trimSpace, truncateWithEllipsis, appendHyphen) subtracts the old width and adds the new so
     * getRemainingWidth stays consistent.
     */
    private float consumedWidth;
    /**
     * Starting line height for a new LineMetrics; finishMetrics overwrites it with the final line
     * height.
     */
    private float baseHeight;
    private float minLineHeight;
    /**
     * Resolved alignment stored by alignContent; it keeps START until then.
     */
    private CssKeyword textAlign = CssKeyword.START;
    /**
     * Created lazily by commitBox and cleared by finishMetrics, so a non-null value means the line
     * is still being filled.
     */
    private LineMetrics currentMetrics;
    /**
     * Snapshot taken before a trailing preserved single space is accumulated, with the height at
     * that moment; commitBox clears both on every call, so only a space committed last can be
     * rolled back.
     */
    private LineMetrics savedMetrics;
    private float savedHeight;
    // offset of the baseline from the top of the line
    private float baseline;
    /**
     * Cached result of canBreakWith; once true it stays true, and markOverflow forces it to true.
     */
    private boolean breakChecked;
    public int nestingLevel;
    // number of lines before this one that it continues; InlineLayout.finishLine counts it
    int chainCount;
    /**
     * Absolute edges in block content coordinates, valid only after computeEdges has run with the
     * current yPos and height.
     */
    private float leftEdge;
    private float topEdge;
    private float rightEdge;
    private float bottomEdge;

    /**
     * Stores floatBox directly, so unlike setFloatBox it keeps margins that have neither a right
     * nor a bottom part.
     */
    public LineBox(final com.dallator.xml.core.view.layout.LayoutBox block, final FloatMargins floatBox, final float inset, final float fullWidth, final float baseHeight, final float minLineHeight) {
        super();
        this.block = block;
        this.fullWidth = fullWidth;
        this.baseHeight = baseHeight;
        this.minLineHeight = minLineHeight;
        this.floatBox = floatBox;
        this.inset = inset;
    }

    public ViewRoot getLayoutContext() {
        return block.getLayoutContext();
    }

    /**
     * Precondition: the block's layout node must be an InlineLayout, otherwise the cast throws.
     */
    public InlineLayout getLayoutState() {
        return (InlineLayout) block.getLayoutNode();
    }

    public com.dallator.xml.core.view.layout.LayoutBox getBlock() {
        return block;
    }

    boolean isFirstLine() {
        return prevLine == null;
    }

    boolean isLastLine() {
        return nextLine == null;
    }

    public LineBox getPrevLine() {
        return prevLine;
    }

    void setPrevLine(final LineBox prevLine) {
        this.prevLine = prevLine;
    }

    public LineBox getNextLine() {
        return nextLine;
    }

    void setNextLine(final LineBox nextLine) {
        this.nextLine = nextLine;
    }

    public LineBox getAdjacentLine(final boolean forward) {
        return forward ? getNextLine() : getPrevLine();
    }

    public LineBox getOppositeLine(final boolean forward) {
        return forward ? getPrevLine() : getNextLine();
    }

    public LayoutBox getFirstBox() {
        return firstBox;
    }

    /**
     * Walks the whole chain through getBoxBefore(null) rather than reading lastBox, so the cost
     * grows with the number of boxes.
     */
    public LayoutBox getLastBox() {
        return getBoxBefore(null);
    }

    /**
     * Whether the line ends at a forced break, that is its last box breaks with {@link LayoutBox.BreakKind#FORCED}.
     */
    boolean endsWithBreak() {
        final LayoutBox last = getLastBox();
        return last != null && last.getBreakOptions() == LayoutBox.BreakKind.FORCED;
    }

    public boolean isEmpty() {
        return firstBox == null;
    }

    public LayoutBox getLeftBox() {
        return leftBox;
    }

    public LayoutBox getRightBox() {
        return rightBox;
    }

    // the box directly before the given bound, following the chain from the first box
    public LayoutBox getBoxBefore(final LayoutBox box2bound) {
        LayoutBox box1 = firstBox;

        if (box1 == box2bound) {
            return null;
        }

        LayoutBox box2 = box1 != null ? box1.getNextLogicalBox() : null;
        outer:
        while (true) {
            while (box2 != null) {
                // scroll box2 until end
                if (box2 == box2bound) {
                    break outer;
                }
                box1 = box2;
                box2 = box2.getNextLogicalBox();
            }
            break;
        }
        return box1;
    }

    /**
     * Same walk as getBoxBefore, but it starts at the visual rightBox and follows getNextBox; null
     * bound returns the last box reached, and a null rightBox returns null.
     */
    public LayoutBox getRightBoxBefore(final LayoutBox box2bound) {
        LayoutBox box1 = rightBox;

        if (box1 == box2bound) {
            return null;
        }

        LayoutBox box2 = box1 != null ? box1.getNextBox() : null;
        outer:
        while (true) {
            while (box2 != null) {
                // scroll box2 until end
                if (box2 == box2bound) {
                    break outer;
                }
                box1 = box2;
                box2 = box2.getNextBox();
            }
            break;
        }
        return box1;
    }

    public void setFloats(final ArrayList<FloatBox> floats) {
        this.floats = floats;
    }


    public ArrayList<FloatBox> getFloats() {
        return floats;
    }


    /**
     * Asks the block's float formatter for the clearance of the band that starts at yPos and is
     * height tall.
     */
    private FloatMargins findFloatAt(final float yPos, final float height) {
        final com.dallator.xml.core.view.layout.LayoutBox block = getBlock();
        return block.getOrCreateFloatFormatter().computeClearanceOf(block, yPos, height);
    }

    public FloatMargins getFloatBox() {
        return floatBox;
    }

    /**
     * @param floatBox a float box (= the Rect surrounding the floated
     *                 element)
     */
    public void setFloatBox(final FloatMargins floatBox) {
        // Margins without a right or bottom part are dropped so that getFloatOffset and
        // computeAvailableWidth treat the line as free of floats.
        if (floatBox == null || (!floatBox.hasRight() && !floatBox.hasBottom())) {
            this.floatBox = null;
        } else {
            this.floatBox = floatBox;
        }
    }

    // full width minus float bound, minus inset
    public float getAvailableWidth() {
        return computeAvailableWidth(floatBox);
    }

    /**
     * Available width is fullWidth minus inset minus the margin's left and top values. Example:
     * fullWidth 500, inset 20, left 100, top 30 gives 350; with no float it gives 480.
     */
    public float computeAvailableWidth(final FloatMargins floatBox) {
        final float fullAvailableWidth = getFullWidth() - inset;
        if (floatBox == null) {
            return fullAvailableWidth;
        }
        return fullAvailableWidth - floatBox.getLeft() - floatBox.getTop();
    }

    /**
     * Does nothing when the height is unchanged; otherwise it stores the new height and, if asked,
     * re-queries floats for the band yPos + offsetX with the new height, since a taller line may
     * meet other floats.
     */
    public void updateHeight(final float height, final boolean updateFloat) {
        if (height != this.height) {
            setHeight(height);
            if (updateFloat) {
                setFloatBox(findFloatAt(yPos + offsetX, height));
            }
        }
    }

    private void setHeight(final float height) {
        this.height = height;
    }

    public float getHeight() {
        return height;
    }

    public float getConsumedWidth() {
        return consumedWidth;
    }

    /**
     * Goes negative once appended boxes overflow the available width.
     */
    public float getRemainingWidth() {
        return getAvailableWidth() - consumedWidth;
    }

    public float getFullWidth() {
        return fullWidth;
    }

    /**
     * Use the width of the floatBox always for offset calculations.
     *
     * @return returns the width of the floatBox or 0 if no float
     */
    public float getFloatOffset() {
        return floatBox != null ? floatBox.getLeft() : 0;
    }

    public void setOffsetX(final float x) {
        this.offsetX = x;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getBaseline() {
        return baseline;
    }

    public float getYPos() {
        return yPos;
    }

    public void setYPos(final float yPos) {
        this.yPos = yPos;
    }

    public float getBottomY() {
        return yPos + height;
    }

    public float getLeftEdge() {
        return leftEdge;
    }

    public float getTopEdge() {
        return topEdge;
    }

    public float getRightEdge() {
        return rightEdge;
    }

    public float getBottomEdge() {
        return bottomEdge;
    }

    /**
     * Valid only after computeEdges; the rectangle starts at leftEdge shifted by the float offset
     * and at topEdge plus offsetX, and spans the available width and the line height.
     */
    public FloatRect getBounds() {
        // visual bound = left edge plus float offset
        return new FloatRect(getLeftEdge() + getFloatOffset(), getTopEdge() + offsetX, getAvailableWidth(), getHeight());
    }

    /**
     * Must be rerun after yPos or height changes, because the edges are cached copies and are not
     * kept in step.
     */
    public void computeEdges() {
        leftEdge = block.getContentX();
        topEdge = block.getContentY() + block.getContentOffsetY() + yPos;
        rightEdge = leftEdge + getAvailableWidth();
        bottomEdge = topEdge + height;
    }

    /**
     * True when bottomEdge is below the given value within FloatTolerance; isTopWithin tests
     * topEdge against it the same way from the other side.
     */
    public boolean isBottomWithin(final int height) {
        return FloatTolerance.isLessThan(bottomEdge, height);
    }

    public boolean isTopWithin(final int height) {
        return FloatTolerance.isGreaterThan(topEdge, height);
    }

    /**
     * True when y2 lies between topEdge and bottomEdge inclusive, each comparison within
     * FloatTolerance.
     */
    public boolean isWithinBounds(final long y2) {
        return FloatTolerance.isNotGreaterThan(topEdge, y2) &&
                FloatTolerance.isNotLessThan(bottomEdge, y2);
    }

    public CssKeyword getTextAlign() {
        return textAlign;
    }

    /**
     * NOTE: size can be null. Empty sized can still be accepted on a line.
     *
     * @param size  the fragment size (can be null)
     * @return      <code>true</code> if the line can accept the fragment size
     */
    public boolean canAccept(final FragmentBuilder.FragmentSize size) {
        // A null fragment size always fits.
        if (size == null) {
            return true;
        }

        FloatMargins floatBox = this.floatBox;
        // A fragment taller than the current line may meet other floats, so the float margins are
        // looked up again for the taller band before the width check.
        if (FloatTolerance.isGreaterThan(size.getHeight(), getHeight())) {
            floatBox = findFloatAt(yPos + offsetX, size.getHeight());
        }
        // Zero or negative widths always fit. Example: available width 300, consumed 250, fragment
        // width 60: 60 exceeds 50, so the fragment is refused.
        if (size.getWidth() > 0 && FloatTolerance.isGreaterThan(size.getWidth(), computeAvailableWidth(floatBox) - consumedWidth)) {
            return false;
        }
        return true;
    }

    /**
     * Appends the box to the logical chain, lays it out in the remaining width, decides whether
     * the line must wrap after it, commits its metrics, and returns a non-null size whose forced
     * flag carries that wrap decision.
     */
    public FragmentBuilder.FragmentSize appendBox(final LayoutBox layoutBox, final float boundHeight) {
        // Counted before commitBox runs, so commitBox's boxCount > 0 test already includes this
        // box.
        boxCount++;
        if (this.firstBox == null || lastBox == null) {
            this.firstBox = layoutBox;
            // The first box on the line starts the width sum afresh.
            consumedWidth = 0;
        } else {
            final LayoutBox lastBox = this.lastBox;
            lastBox.setNextLogicalBox(layoutBox);
            lastBox.setNextInline(layoutBox);
        }

        // Clears the new box's outgoing links so it ends both chains.
        layoutBox.setNextLogicalBox(null);
        layoutBox.setNextInline(null);

        layoutBox.setLine(this);
        lastBox = layoutBox;
        // The full width, hyphen included, is charged first; trimSpace below takes back whatever a
        // trimmed leading space was worth.
        consumedWidth += layoutBox.getWidthWithHyphen();

        // leading white space is trimmed when the new box is the first renderable one
        LayoutBox target = firstBox;
        while (target != null && !target.isRenderable2()) {
            target = target.getNextLogicalBox();
        }

        if (target != null && target == layoutBox) {
            trimSpace(target, true);
        }

        // The remaining width passed here already excludes this box's own width.
        FragmentBuilder.FragmentSize size = layoutBox.layoutNext(getRemainingWidth(), boundHeight);

        if (size != null) {
            size.mergeUntil(fullWidth);
        }

        boolean wrap;
        final boolean hasWrap = layoutBox.hasBreakOptions();
        // By operator precedence this is hasWrap OR isAddHyphen OR (all of: something is already
        // on the line, the fragment does not fit, the raw text is empty or does not end with a
        // no-break space, and the box has a break before it or starts at a word boundary).
        if (hasWrap
                || layoutBox.isAddHyphen()
                || (getConsumedWidth() > 0)
                && !canAccept(size)
                && (TextUtils.isEmpty((CharSequence) layoutBox.getRawText()) || !layoutBox.getRawText().endsWith("\u00A0"))
                && (layoutBox.hasBreakBefore3() || layoutBox.startsAtWordBoundary())) {
            wrap = true;
        } else {
            wrap = false;
        }

        // boundHeight is passed on as commitBox's maxContentWidth.
        commitBox(layoutBox, wrap, boundHeight);
        // A missing size is replaced by an empty one so the caller always receives the forced
        // flag.
        if (size == null) {
            size = new FragmentBuilder.FragmentSize();
        }
        size.setForced(wrap);
        return size;
    }

    /**
     * Undoes the accumulate step of the last committed box when it was a single preserved space;
     * the snapshot already holds that box's entry in offsets, so positionBoxes still finds one
     * offset per box.
     */
    private void restoreSavedMetrics() {
        if (savedMetrics != null) {
            currentMetrics = savedMetrics;
            updateHeight(savedHeight, true);
        }
    }

    // adds the box's vertical metrics to the line and updates the line height
    private void commitBox(final LayoutBox box, final boolean wrap, final float maxContentWidth) {

        // A fragmented start box is cast to InlineTextBox and laid out now if it has not been, so
        // its height is known before its metrics are used.
        if (box.isFragmentedStart()) {
            final InlineTextBox tb = (InlineTextBox) box;
            if (!tb.isLayouted()) {
                tb.getContextLayoutEngine().layoutBox(tb, getRemainingWidth(), maxContentWidth);
            }
        }

        if (currentMetrics == null) {
            currentMetrics = new LineMetrics(this);
        }

        // Clearing the snapshot here means that only a preserved space committed last can be
        // rolled back by restoreSavedMetrics.
        savedMetrics = null;
        savedHeight = 0;

        InlineTextBox tw = box.asTextBox();

        // A line-breaking box has break options, no text and zero width.
        final boolean isLineBreakingBox = box.hasBreakOptions() && TextUtils.isEmpty((CharSequence) box.getText()) && box.getWidth() == 0;
        boolean applyMetrics;
        // A br on a line that already has content adds only the current ascent as its offset when
        // its container sits inside a parent that is not an inline delegate; its metrics are not
        // folded in, so it cannot grow the line. With no container, or a container whose parent is
        // null or an inline delegate, its metrics apply as usual.
        if (!currentMetrics.empty && isLineBreakingBox && tw.hasTagName("br")) {

            final com.dallator.xml.core.view.layout.LayoutBox container = tw.getParent();

            if (container == null) {
                applyMetrics = true;
            } else {
                if (container.getParent() == null || container.getParent().isInlineDelegate()) {
                    applyMetrics = true;
                } else {
                    applyMetrics = false;
                    currentMetrics.offsets.add(currentMetrics.ascent);
                    currentMetrics.empty = false;
                }
            }
        } else {
            applyMetrics = true;
        }

        InlineTextBox textBox = null;
        float verticalAlignOffset = 0;
        float offset = 0;

        if (applyMetrics) {

            // The line stops being empty once a box has text or a non-zero outer height or width.
            if (currentMetrics.empty &&
                    (!tw.isEmpty() || tw.getOuterHeight() > 0 || tw.getOuterWidth() > 0)) {
                currentMetrics.empty = false;
            }

            // Alignment is taken from the nearest ancestor that is not baseline-aligned.
            textBox = resolveBaselineParent(tw);

            // The two offsets differ only for SUPER, where the "above" variant adds half the gap
            // between line height and line spacing; the first raises the ascent, the second is
            // recorded and accumulated.
            verticalAlignOffset = computeVerticalOffset(box, tw, textBox, true);
            offset = computeVerticalOffset(box, tw, textBox, false);

            currentMetrics.offsets.add(offset);

            // a single preserved space does not add to the line when wrapping, else it may be rolled back
            if (tw.getOwner().isTextBox() && tw.getOwner().isPreserved() && TextUtils.SPACE_STRING.equals(tw.getText())) {
                if (wrap) {
                    applyMetrics = false;
                } else {
                    // The snapshot is taken after this box's offset was added but before its
                    // metrics are accumulated.
                    savedMetrics = new LineMetrics(currentMetrics);
                    savedHeight = height;
                }
            }
        }

        if (applyMetrics) {
            // The ascent is raised to the larger "above" offset so the baseline leaves room for
            // superscripts.
            if (currentMetrics.ascent < verticalAlignOffset) {
                currentMetrics.ascent = verticalAlignOffset;
            }

            currentMetrics.accumulate(offset, box, textBox);
        }

        // Content height is the larger of the tallest top- or bottom-aligned box and ascent plus
        // descent.
        float overflowHeight = Math.max(currentMetrics.maxTopAligned, currentMetrics.ascent + currentMetrics.descent);

        float baselineOffset = currentMetrics.ascent;
        // An empty line, or one without boxes, takes no height.
        if (currentMetrics.empty || boxCount <= 0) {
            overflowHeight = 0;
        } else {
            // When the line height differs from the content height, the baseline moves down by
            // half the difference if baseHeight exceeds the content or compat mode is off (line
            // height 20, content 16 moves it by 2); otherwise the baseline becomes the larger of
            // aboveBase and the block's layout offset. Either way the line takes the line height.
            if (currentMetrics.lineHeight != overflowHeight) {
                if (baseHeight > overflowHeight || !getLayoutContext().isLineHeightCompat()) {
                    baselineOffset += (currentMetrics.lineHeight - overflowHeight) / 2;
                } else {
                    baselineOffset = Math.max(currentMetrics.aboveBase, block.getLayoutOffset());
                }
                overflowHeight = currentMetrics.lineHeight;
            }
        }

        // When height or baseline changed, InlineLayout.adjustWidth returns the new yPos; blocks
        // with a marker pseudo element skip this.
        if ((overflowHeight != this.height || baselineOffset != currentMetrics.baselineOffset) && !block.hasMarkerPseudoElement()) {
            final InlineLayout layout = getLayoutState();
            setYPos(layout.adjustWidth(yPos, baselineOffset, overflowHeight));
        }
        updateHeight(overflowHeight, true);

        // Stored so the next commit can detect a baseline change.
        currentMetrics.baselineOffset = baselineOffset;
    }

    /**
     * Returns how far the box's top lies above the line baseline: accumulate derives descent as
     * box height minus this value, and positionBoxes places the box at baseline minus it. TOP
     * gives 0, BOTTOM the box height minus its descent with leading, and keywords without a case
     * fall back to the measured baseline offset.
     */
    private float computeVerticalOffset(final LayoutBox box,
                                        final InlineTextBox tw,
                                        final InlineTextBox textBox,
                                        final boolean above) {
        final CssKeyword verticalAlign = textBox.getVerticalAlign();

        if (verticalAlign != null) {
            switch (verticalAlign) {
                case TOP:
                    return 0;
                case BOTTOM:
                    return box.getHeight() - tw.getTextMetricsOrCreate().getDescentWithLeading();
                // Relative to the nearest ancestor that is not visible content; for text or empty
                // boxes it is corrected by half the difference between the box's line spacing and
                // getContentWidth2.
                case TEXT_BOTTOM:
                    com.dallator.xml.core.view.layout.LayoutBox flowContainer = findContainerParent(tw);
                    float d = box.getHeight() -
                            flowContainer.getTextMetricsOrCreate().getDescentWithLeading();
                    if (tw.isTextBox() || tw.isEmpty()) {
                        d -= (tw.getTextMetricsOrCreate().getLineSpacing() - box.getContentWidth2()) / 2;
                    }
                    return d;
                case TEXT_TOP:
                    flowContainer = findContainerParent(tw);
                    float a = flowContainer.getTextMetricsOrCreate().getDefaultAscentWithLeading();
                    if (tw.isTextBox() || tw.isEmpty()) {
                        a += (tw.getTextMetricsOrCreate().getLineSpacing() - box.getContentWidth2()) / 2;
                    }
                    return a;
                case MIDDLE:
                    flowContainer = findContainerParent(tw);
                    // Half of the container's average advance plus the box height.
                    return (flowContainer.getTextMetricsOrCreate().getAverageAdvance() +
                            box.getHeight()) / 2;
                case SUB:
                    final float subShift = textBox.getContextFlexAlignmentResolver().measureBaselineOffset(tw, false, false);
                    flowContainer = findContainerParent(tw);
                    // Measured offset minus half the container's underline offset.
                    return subShift - flowContainer.getTextMetricsOrCreate().getUnderlineOffset() / 2;
                case SUPER:
                    final float superShift = textBox.getContextFlexAlignmentResolver().measureBaselineOffset(tw, false, false);
                    flowContainer = findContainerParent(tw);
                    // Measured offset plus the container's underline offset; the "above" variant
                    // also adds half of line height minus line spacing.
                    return superShift + flowContainer.getTextMetricsOrCreate().getUnderlineOffset() +
                            (!above ? 0 : (TextHelper.lineHeight(tw) - tw.getTextMetricsOrCreate().getLineSpacing()) / 2);
                default:
                    break;
            }
            return textBox.getContextFlexAlignmentResolver().measureBaselineOffset(tw, false, false);
        } else {
            // Without a vertical-align keyword the box's own vertical align offset is added to the
            // measured baseline offset.
            return textBox.getVerticalAlignOffset() + textBox.getContextFlexAlignmentResolver().measureBaselineOffset(tw, false, false);
        }
    }


    public int getNestingLevel() {
        return nestingLevel;
    }

    /**
     * Finishes the line: settles width and metrics, places the line vertically, orders boxes
     * visually, resolves the alignment, sets each box's horizontal offset, and finally positions
     * boxes vertically.
     */
    public void alignContent(CssKeyword textAlign, float width, final boolean lastLine, final CssKeyword lastTextAlign) {
        // Done first so a trailing preserved space does not count toward the final height.
        restoreSavedMetrics();
        // the last box no longer carries its hyphen width
        final LayoutBox last = getLastBox();
        if (last != null) {
            final float wh = last.getWidthWithHyphen();
            final float w = last.getWidth();
            // Example: width with hyphen 42 and plain width 36 lower consumedWidth by 6.
            if (wh != w) {
                consumedWidth -= wh;
                consumedWidth += w;
            }
        }

        if (block.getInlineFormattingData().isEllipsized()) {
            // needs to be called after consumedWidth is set
            truncateWithEllipsis();
        }

        // The first line starts at offsetX; later ones start offsetX below the bottom of the
        // previous line, so the previous line must already be aligned.
        if (isFirstLine()) {
            setYPos(offsetX);
        } else {
            setYPos(prevLine.yPos + prevLine.height + offsetX);
        }

        // Must run before positionBoxes: it fixes baseline and height and clears currentMetrics,
        // returning the per-box offsets.
        final float[] item = finishMetrics();
        final LineBox lb = this;
        if (!block.hasMarkerPseudoElement()) {
            setYPos(getLayoutState().adjustWidth(lb.yPos, lb.baseline, lb.height));
        }

        // A line without boxes still gets its height, baseline and yPos before returning.
        if (this.firstBox == null || lastBox == null) {
            return;
        }

        // Filled in logical order; iSlaves counts boxes that have a paint result, and
        // reservedWidth sums their widths so that space can be shared out again below.
        final LayoutBox[] boxes = new LayoutBox[boxCount];
        int iSlaves = 0;

        float reservedWidth = 0;
        final boolean justify = textAlign == CssKeyword.JUSTIFY || lastTextAlign == CssKeyword.JUSTIFY;
        final boolean justifyValid = justify && boxCount > 1;
        // separations[i + 1] marks a justification gap before box i + 1, so index 0 is always
        // false.
        final boolean[] separations = justifyValid ? new boolean[boxCount] : null;
        int separationCount = 0;

        LayoutBox box = firstBox;
        for (int i = 0; i < boxes.length; i++) {

            boxes[i] = box;

            if (box.hasPaintResult()) {
                iSlaves++;
                reservedWidth += box.getWidthWithHyphen();
            }

            if (justifyValid && i < boxes.length - 1) {
                final boolean separation = needsSeparator(box);
                separations[i + 1] = separation;
                if (separation) {
                    separationCount++;
                }
            }
            box = box.getNextLogicalBox();
        }

        final BidiHelper bidiHelper = getLayoutContext().getBidiHelper();

        // Bidi reordering runs only when some box is not left-to-right.
        if (bidiHelper != null && boxCount > 1) {
            for (int i = 0; i < boxCount; i++) {
                if (!boxes[i].isLtrDirection()) {
                    reorderBidi(bidiHelper, boxes);
                    break;
                }
            }
        }

        // After reordering, the array is in visual order.
        leftBox = boxes[0];
        rightBox = boxes[boxCount - 1];

        final boolean ltr = block.isDirectionLtr();
        // The trailing space of the edge box (last non-splittable box in LTR, first in RTL) is
        // trimmed. In RTL the width change moves that box's x by offsetX. On the last line, while
        // the view is in edit mode, the space is kept.
        final int ix = findEdgeIndex(boxes, ltr);
        // Shadows the field; it holds only the RTL shift of the trimmed edge box.
        float offsetX = 0;
        if (ix >= 0) {
            if (!lastLine || !getLayoutContext().isEditMode()) {
                final LayoutBox lf = boxes[ix];
                float widthBefore = lf.getWidth();
                trimSpace(lf, false);
                if (!ltr) {
                    // Example: a width of 40 that becomes 34 after trimming gives -6, added to
                    // that box's x below.
                    offsetX = lf.getWidth() - widthBefore;
                }
            }
        }

        // When nothing is renderable, no horizontal offsets or vertical positions are set.
        if (hasNoContent(boxes)) {
            return;
        }

        float offset = getFloatOffset();
        // Free space on the line plus the width reserved by paint-result boxes; the passed-in
        // value is replaced here.
        width = getRemainingWidth() + reservedWidth;
        // Text indent applies only to the first line of an LTR block that has no previous twin.
        if (isFirstLine() && ltr && !block.hasPrevTwin()) {
            offset += block.getInlineFormattingData().getIndentWidth();
        }
        // Without free space every alignment collapses to START.
        if (FloatTolerance.isNotGreaterThan(width, 0)) {
            textAlign = CssKeyword.START;
        } else {
            // On the last line, or when a box from the edge onward has break options,
            // lastTextAlign wins; AUTO instead keeps textAlign but turns JUSTIFY into START.
            if (lastLine || hasSignificantBox(boxes, ix, ltr)) {
                if (lastTextAlign == CssKeyword.AUTO) {
                    if (textAlign == CssKeyword.JUSTIFY) {
                        textAlign = CssKeyword.START;
                    }
                } else {
                    textAlign = lastTextAlign;
                }
            }
        }

        // Justification needs at least two boxes and no paint-result boxes.
        if (textAlign == CssKeyword.JUSTIFY && (boxCount <= 1 || iSlaves > 0)) {
            textAlign = CssKeyword.START;
        }

        // Alignment shifts apply only when no box has a paint result. START and END map to LEFT or
        // RIGHT by direction; RIGHT shifts by all free space and CENTER by half (width 120 shifts
        // by 60); LEFT and JUSTIFY add nothing here.
        if (iSlaves <= 0 && textAlign != null) {
            switch (textAlign) {
                case START:
                case END:
                    // start in ltr and end in rtl align left
                    if ((textAlign == CssKeyword.START) == ltr) {
                        textAlign = CssKeyword.LEFT;
                    } else {
                        textAlign = CssKeyword.RIGHT;
                        offset += width;
                    }
                    break;
                case RIGHT:
                    offset += width;
                    break;
                case CENTER:
                    offset += width / 2;
                    break;
                default:
                    break;
            }
        }
        this.textAlign = textAlign;

        float character = 0;
        int step = 0;
        float acc = offset;
        // The effective count is 1 only when justifying with at least one gap.
        for (int i = 0, effectiveSeparationCount = justifyValid & textAlign == CssKeyword.JUSTIFY && separationCount > 0 ? 1 : 0; i < boxes.length; i++) {
            float cw = boxes[i].getWidthWithHyphen();

            // Each gap gets a cumulative share, step times width over the gap count, and acc moves
            // by the change, so rounding does not add up. Example: width 10 and 3 gaps put the
            // boxes after them 3.33, 6.67 and 10 further right.
            if (effectiveSeparationCount != 0 && separations[i]) {
                final float oc = character;
                character = ++step * width / separationCount;
                acc += character - oc;
            } else if (iSlaves > 0 && boxes[i].hasPaintResult()) {
                final float oc = character;
                character = ++step * width / iSlaves;
                cw = character - oc;

                // The space passed to paintText is the full width minus the widths of all later
                // boxes and minus the float margin on the trailing side: top in LTR, left in RTL.
                float fullWidth = getFullWidth();
                for (int j = boxCount - 1; j > i; j--) {
                    fullWidth -= boxes[j].getWidthWithHyphen();
                }
                final FloatMargins floatMargin = this.floatBox;
                if (floatMargin != null) {
                    fullWidth -= ltr ? floatMargin.getTop() : floatMargin.getLeft();
                }

                boxes[i].paintText(acc,
                        fullWidth, getFullWidth());
            }

            // Only the trimmed edge box gets the RTL trim shift.
            final float x = i == ix ? acc + offsetX : acc;
            boxes[i].setHorizontalOffset(x);

            acc += cw;
        }

        // Uses the offsets that finishMetrics returned, in logical order.
        positionBoxes(item);
    }

    /**
     * Acts only when the box's owner preserves white space and its text is non-empty, and looks at
     * a single character. A leading white space is dropped and the start offset advanced by one; a
     * trailing one causes a new setTextLayout of the same text with the fourth argument true.
     * consumedWidth drops by however much the box's width shrank.
     */
    private void trimSpace(final LayoutBox box, final boolean left) {

        if (box == null || box.getOwner() == null) {
            return;
        }

        final boolean spaces = box.getOwner().isPreserved();

        if (!spaces) {
            return;
        }

        final String text = box.getText();

        if (text == null) {
            return;
        }

        final int length = text.length();

        if (length <= 0) {
            return;
        }

        if (left) {
            final char c = text.charAt(0);

            if (InlineWhiteSpaceCollapser.isWhiteSpaceChar(c)) {
                final float width = box.getWidth();

                final String s = text.substring(1);
                box.setText(box.getStartOffset() + 1, s);
                consumedWidth -= width - box.getWidth();
            }

        } else {
            final char c = text.charAt(length - 1);

            if (InlineWhiteSpaceCollapser.isWhiteSpaceChar(c)) {
                final float width = box.getWidth();

                box.setTextLayout(box.getStartOffset(), text,
                        box.getBreakOptions(),
                        true,
                        box.isRemoveSoftHyphen(),
                        box.isAddHyphen(),
                        box.getBidiLevel());
                consumedWidth -= width - box.getWidth();
            }
        }
    }

    /**
     * True when no box is renderable and no fragmented start box reports an empty layout box;
     * either one counts as content.
     */
    private boolean hasNoContent(final LayoutBox[] boxes) {
        for (int i = boxes.length - 1; i >= 0; i--) {
            final LayoutBox box = boxes[i];
            if (box.isRenderable2() || (box.isFragmentedStart() && ((com.dallator.xml.core.view.layout.LayoutBox) box).isEmpty())) {
                return false;
            }
        }
        return true;
    }

    /**
     * With isolates, markers are mixed into the items, the mixed array is reordered, and the boxes
     * are copied back without the markers; otherwise the boxes are reordered in place. Only the
     * next-inline links follow the new order; the logical chain is left as it was.
     */
    private void reorderBidi(final BidiHelper bidiHelper, final LayoutBox[] boxes) {
        Object[] items = insertIsolateMarkers(boxes);
        if (items != null) {
            bidiHelper.reorder(items, computeBidiLevels(items));
            extractBoxes(items, boxes);
        } else {
            bidiHelper.reorder(boxes, computeBidiLevels((Object[]) boxes));
        }
        linkBoxes(boxes);
    }

    // from left to right
    private Object[] insertIsolateMarkers(final LayoutBox[] boxes) {
        ArrayList<Object> items = null;
        for (int i = 0; i < boxes.length; i++) {
            final LayoutBox box = boxes[i];
            int extra = 0;
            for (LayoutBox fragment = box; fragment != null; fragment = fragment.getSubFragment()) {
                if (fragment.getOwner().getUnicodeBidi() == CssKeyword.ISOLATE) {
                    if (fragment.isLeftEdge() || i == 0) {
                        if (items == null) {
                            items = new ArrayList<>(boxes.length + 4);
                            for (int j = 0; j < i; j++) {
                                items.add(boxes[j]);
                            }
                        }
                        items.add(ISOLATE_START_MARKER);
                    }
                    if (hasUnresolvedIsolate(fragment)) {
                        extra++;
                    }
                }
            }
            if (items != null) {
                items.add(box);
                for (int j = 0; j < extra; j++) {
                    items.add(ISOLATE_END_MARKER);
                }
            }
        }

        return items == null ? null : items.toArray(new Object[items.size()]);
    }

    // true when the isolate of this fragment ends on this line
    private boolean hasUnresolvedIsolate(final LayoutBox box) {
        // The isolate also ends here when the fragment has no next fragment or its next fragment
        // has a different line-break state.
        if (box.isRightEdge()) {
            return true;
        }

        final AbstractLayoutBox nextFragment = ((AbstractLayoutBox) box).getNextFragment();

        return nextFragment == null || nextFragment.getLineBreakState() != box.getLineBreakState();
    }

    /**
     * Writes the boxes back in their reordered positions; the array length equals the number of
     * LayoutBox items, so every slot is filled.
     */
    private void extractBoxes(final Object[] items, final LayoutBox[] boxes) {
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof LayoutBox) {
                boxes[count++] = (LayoutBox) items[i];
            }
        }
    }

    // bidi levels of the boxes and isolate markers; a start marker takes the level of its end marker
    private byte[] computeBidiLevels(final Object[] items) {
        // The base level is 0 for an LTR block and 1 for RTL.
        final byte baseLevel = (byte) (getBlock().isDirectionLtr() ? 0 : 1);
        final byte[] levels = new byte[items.length];
        final ArrayList<Integer> startIndices = new ArrayList<>();
        final ArrayList<Byte> startLevels = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            final Object item = items[i];
            byte level = baseLevel;
            if (item instanceof LayoutBox) {
                level = ((LayoutBox) item).getBidiLevel();
            } else if (item == ISOLATE_START_MARKER) {
                level = resolveIsolateLevel(items, i, false, baseLevel);
                startLevels.add(Byte.valueOf(level));
                startIndices.add(Integer.valueOf(i));
            } else if (item == ISOLATE_END_MARKER) {
                // Each end marker is paired with the most recent unmatched start marker; both take
                // the lower of the end's resolved level and the start's level. Example: a start
                // resolving to 0 and an end resolving to 2 both become 0.
                level = (byte) Math.min(resolveIsolateLevel(items, i, true, baseLevel), startLevels.remove(startLevels.size() - 1).byteValue());
                levels[startIndices.remove(startIndices.size() - 1).intValue()] = level;
            }
            levels[i] = level;
        }
        return levels;
    }

    // level of the nearest box outside the isolate, searching forward or backward from index
    private byte resolveIsolateLevel(final Object[] items, final int index, final boolean forward, final byte baseLevel) {
        byte level = baseLevel;
        final int end = forward ? items.length : -1;
        final int direction = forward ? 1 : -1;
        int depth = 0;
        for (int i = index + direction; i != end; i += direction) {
            final Object item = items[i];
            if (item instanceof LayoutBox) {
                if (depth == 0) {
                    level = ((LayoutBox) item).getBidiLevel();
                    break;
                }
            } else if (item == ISOLATE_START_MARKER) {
                depth += direction;
            } else if (item == ISOLATE_END_MARKER) {
                depth -= direction;
            }
        }
        if (depth < 0) {
            level += depth * -2;
        }
        return level;
    }

    /**
     * Links next-inline in array order and ends the chain with null; the array must not be empty.
     */
    private void linkBoxes(final LayoutBox[] boxes) {
        final int last = boxes.length - 1;
        for (int i = 0; i < last; i++) {
            boxes[i].setNextInline(boxes[i + 1]);
        }
        boxes[last].setNextInline(null);
    }

    /**
     * In LTR this is the last non-empty box, in RTL the first; -1 when every box is empty. The
     * scan uses boxCount rather than the array length.
     */
    private int findEdgeIndex(final LayoutBox[] lbs, final boolean ltr) {
        if (ltr) {
            for (int i = boxCount - 1; i >= 0; i--) {
                if (!lbs[i].isEmptyBox()) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < boxCount; i++) {
                if (!lbs[i].isEmptyBox()) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * True when a box from the edge index toward the line's trailing side (higher indices in LTR,
     * lower in RTL) has break options; an index of -1 gives false.
     */
    private boolean hasSignificantBox(final LayoutBox[] lbs, final int ri, final boolean ltr) {
        if (ri >= 0) {
            if (ltr) {
                for (int i = ri; i < boxCount; i++) {
                    if (lbs[i].hasBreakOptions()) {
                        return true;
                    }
                }
            } else {
                for (int i = ri; i >= 0; i--) {
                    if (lbs[i].hasBreakOptions()) {
                        return true;
                    }
                }

            }
        }
        return false;

    }

    /**
     * True only when the block, the first box's owner and every float have container flow; an
     * empty line skips the owner check.
     */
    public boolean isComplete() {

        final com.dallator.xml.core.view.layout.LayoutBox block = this.block;

        if (!block.hasContainerFlow()) {
            return false;
        }

        if (!isEmpty() && !getFirstBox().getOwner().hasContainerFlow()) {
            return false;
        }

        if (floats != null && !floats.isEmpty()) {
            for (final FloatBox floatBox : floats) {
                if (!floatBox.hasContainerFlow()) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Cuts the line at the block's content width: the box that crosses the limit minus the
     * ellipsis width is shortened and gets the ellipsis, and every later box is emptied.
     */
    private void truncateWithEllipsis() {
        final float limit = block.getContentWidth();

        final LayoutBox[] boxes = new LayoutBox[boxCount];
        // start offset of each box
        final float[] offsets = new float[boxes.length + 1];
        offsets[0] = 0;
        int offset = -1;
        LayoutBox box = firstBox;
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = box;
            final float x = offsets[i] + box.getWidth();
            // Records the first box whose end passes the limit. Example: limit 100 and the sums
            // above make index 2 the first.
            if (offset < 0 && FloatTolerance.isGreaterThan(x, limit)) {
                offset = i;
            }
            offsets[i + 1] = x;
            box = box.getNextLogicalBox();
        }

        // no truncation
        if (offset < 0) {
            return;
        }

        final String ellipsis = block.getFontMetrics().canDisplay2(ELLIPSIS_CHAR) ? ELLIPSIS_STRING : THREE_DOTS;
        final FontRenderContext context = getLayoutContext().getFontRenderContext();

        // room left for text before the ellipsis
        final float limit2 = Math.max(0, limit - block.getFontMetrics().measureWidth(ellipsis, context));

        // Steps back until a box starts within the room; since limit2 is never negative, index 0
        // (start 0) always stops the loop. Example: ellipsis width 15 gives room 85; box 2 starts
        // at 90, so box 1 (start 40) is cut to fit 45.
        while (FloatTolerance.isGreaterThan(offsets[offset], limit2)) {
            offset--;
        }

        final LayoutBox targetBox = boxes[offset];
        final String text1 = targetBox.getText();
        if (text1 == null) {
            return;
        }
        // The box's getLocale result serves as the font; without one, the owner's font metrics
        // measure the break.
        RenderableFont font = targetBox.getLocale();
        if (font == null) {
            font = targetBox.getOwner().getFontMetrics();
        }

        final String text = text1.substring(0, font.findBreakIndex(text1, limit2 - offsets[offset], context));
        consumedWidth -= targetBox.getWidth();
        targetBox.setText(targetBox.getStartOffset(), text + ellipsis);
        consumedWidth += targetBox.getWidth();
        TextHelper.unwrap(targetBox).setOrderIndex(ellipsis.length());

        // the boxes after the truncated one are emptied
        for (LayoutBox b = targetBox.getNextLogicalBox(); b != null; b = b.getNextLogicalBox()) {
            // Widths are subtracted before the texts are emptied.
            consumedWidth -= b.getWidth();
            b.setText(0, "");
        }

    }

    public void markOverflow() {
        breakChecked = true;
    }

    /**
     * Joins the texts of all boxes and asks the first box owner's break iterator for a boundary
     * before the end; failing that, it tries again with string appended. Example: "ab cd" usually
     * yields a boundary at 3, which is before 5. Empty text returns false without caching
     * anything.
     */
    public boolean canBreakWith(final String string) {
        if (breakChecked) {
            return true;
        }
        LayoutBox box = getFirstBox();
        final InlineTextBox lf;
        if (box != null) {
            lf = box.getOwner();
        } else {
            lf = null;
        }

        final StringBuilder sb = new StringBuilder();

        while (box != null) {
            sb.append(box.getText());
            box = box.getNextLogicalBox();
        }

        if (sb.length() == 0) {
            return false;
        }

        final BreakIterator breakIterator = lf.getBreakIterator();

        breakIterator.setText(sb.toString());

        breakChecked = breakIterator.next() < sb.length();

        if (!breakChecked) {
            sb.append(string);
            breakIterator.setText(sb.toString());
            breakChecked = breakIterator.next() < sb.length();
        }

        return breakChecked;
    }

    /**
     * Without metrics the line gets height 0 and, in compat mode, a baseline from the block's
     * default ascent or minLineHeight, else 0, and no offsets. Otherwise baseHeight and baseline
     * take the final values, the offsets are copied into an array, and all per-line metric state
     * is cleared so a new layout pass starts fresh.
     */
    private float[] finishMetrics() {
        if (currentMetrics == null) {
            if (getLayoutContext().isLineHeightCompat()) {
                baseline = Math.max(block.getTextMetricsOrCreate().getDefaultAscentWithLeading(), minLineHeight);
            } else {
                baseline = 0;
            }
            setHeight(0);
            return new float[0];
        } else {
            baseHeight = currentMetrics.lineHeight;
            baseline = currentMetrics.baselineOffset;

            final float[] offsets = new float[currentMetrics.offsets.size()];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = currentMetrics.offsets.get(i);
            }
            currentMetrics = null;
            savedMetrics = null;
            savedHeight = 0;
            return offsets;
        }
    }

    /**
     * Top- and bottom-aligned boxes are centred within their getContentWidth2 extent at the top or
     * bottom of the line; all others sit at baseline minus their offset, so baseline 14 and offset
     * 10 give 4. The margin offset and yPos are added last.
     */
    private void positionBoxes(final float[] offsets) {
        float top = 0;
        LayoutBox box = firstBox;
        int i = 0;
        while (box != null) {
            final InlineTextBox textBox = resolveBaselineParent(box.asTextBox());
            final CssKeyword verticalAlign = textBox.getVerticalAlign();
            if (verticalAlign == CssKeyword.TOP) {
                top = (box.getContentWidth2() - box.getHeight()) / 2;
            } else if (verticalAlign == CssKeyword.BOTTOM) {
                top = height
                        - box.getHeight()
                        - (box.getContentWidth2() - box.getHeight()) / 2;
            } else {
                top = baseline - offsets[i];
            }
            box.setVerticalOffset(yPos + top + block.getContextFlexAlignmentResolver().getMarginOffset(box.asTextBox()));
            box = box.getNextLogicalBox();
            i++;
        }
    }

    // climbs baseline-aligned inline parents
    private InlineTextBox resolveBaselineParent(final InlineTextBox tb) {
        // Stops at the first ancestor that is not baseline-aligned or whose parent is not inline;
        // inline parents are cast to InlineTextBox.
        InlineTextBox flowContainer = tb;
        while (flowContainer.getVerticalAlign() == CssKeyword.BASELINE) {
            final com.dallator.xml.core.view.layout.LayoutBox parent = flowContainer.getParent();
            if (parent.isInline()) {
                flowContainer = (InlineTextBox) parent;
            } else {
                break;
            }
        }
        return flowContainer;
    }

    /**
     * Climbs past every ancestor that reports visible content; it returns null if all of them do.
     */
    private com.dallator.xml.core.view.layout.LayoutBox findContainerParent(InlineTextBox container) {
        com.dallator.xml.core.view.layout.LayoutBox flow = container.getParent();
        while (flow != null && flow.isVisibleContent()) {
            flow = flow.getParent();
        }
        return flow;
    }

    // whether a justification gap belongs between the box and the box after it
    public static boolean needsSeparator(LayoutBox box) {
        // No gap after a blank box that is first in its line-break state, before a missing or
        // blank next box, or when the box's text is missing. A space or no-break space on either
        // side gives a gap; between two letters or digits, the break iterator decides on the
        // joined text.
        String pText = getTextForBreak(box);
        if (pText != null && !(box == box.getLineBreakState().getFirstBox() && InlineWhiteSpaceCollapser.isBlankSpaces(pText))) {
            final String mText = getTextForBreak(box.getNextLogicalBox());

            if (mText != null && !InlineWhiteSpaceCollapser.isBlankSpaces(mText)) {
                final char a = pText.charAt(pText.length() - 1);
                if (isSpace(a)) {
                    return true;
                } else {
                    final char b = mText.charAt(0);
                    if (isSpace(b)) {
                        return true;
                    } else {
                        if (UCharacter.isLetterOrDigit(a) && UCharacter.isLetterOrDigit(b)) {
                            final BreakIterator breakIterator = box.getOwner().getBreakIterator();
                            breakIterator.setText(pText + mText);
                            return breakIterator.isBoundary(pText.length());
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean isSpace(final char c) {
        return c == ' ' || c == '\u00a0';
    }

    /**
     * Returns null for no box, the text of a text box with non-empty text, and otherwise "-". That
     * character is neither a space nor a letter, so such a neighbour gets a gap only when the
     * other side has a space.
     */
    private static String getTextForBreak(final LayoutBox box) {
        if (box == null) {
            return null;
        }

        final LayoutBox unwrap = TextHelper.unwrap(box);
        if (unwrap.getOwner().isTextBox()) {
            final String text = unwrap.getText();
            if (!TextUtils.isEmpty((CharSequence) text)) {
                return text;
            }
        }
        return "-";
    }

    /**
     * Acts only when the unwrapped last box's renderer is a hyphenated TextWrapper. The hyphen
     * text comes from the owner's pseudo content, or from resolveHyphenCharacter with the box's
     * getLocale when none is set; a box without an owner uses the default hyphen. If the box has a
     * getLocale value, empty text and a set hyphen text, that value is cleared. The hyphen is
     * appended to both the raw and the shown text, and consumedWidth is adjusted.
     */
    public boolean appendHyphen() {

        final LayoutBox lb = TextHelper.unwrap(getLastBox());

        if (!(lb.getRenderer() instanceof TextWrapper)) {
            return false;
        }

        String tail;
        boolean hyphenated = ((TextWrapper) lb.getRenderer()).isHyphenated();

        if (hyphenated) {
            if (lb.getOwner() != null) {
                tail = lb.getOwner().getPseudoContent().getHyphenCharacterTextOrNull();
                if (lb.getLocale() != null && lb.getText().length() == 0 && tail != null) {
                    lb.setLocale(null);
                } else if (tail == null) {
                    tail = lb.getOwner().getPseudoContent().resolveHyphenCharacter(lb.getLocale());
                }
            } else {
                tail = HyphenationProperties.DEFAULT_HYPHEN_CHARACTER;
            }

            final String text = lb.getText() + tail;

            consumedWidth -= lb.getWidth();
            lb.setRawText(text);
            lb.setText(lb.getStartOffset(), text);
            consumedWidth += lb.getWidth();
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("LineBox [yPos: ");
        sb.append(getYPos());
        sb.append(", width: ");
        sb.append(this.getAvailableWidth());
        sb.append(", height: ");
        sb.append(this.getHeight());
        sb.append(", consumedWidth: ");
        sb.append(consumedWidth);
        sb.append(", fullWidth: ");
        sb.append(fullWidth);

        sb.append(" , firstLF: ");
        sb.append(firstBox);
        sb.append(", lastLF: ");
        sb.append(lastBox);

        return sb.toString();
    }

    /**
     * Vertical metrics gathered while boxes are committed; a copy serves as the rollback snapshot.
     */
    private final static class LineMetrics {
        /**
         * One baseline offset per committed box, in logical order.
         */
        List<Float> offsets = new ArrayList<Float>();
        float ascent = 0;
        float descent = 0;
        // above and below baseline, both positive
        float aboveBase = 0;
        float belowBase = 0;
        // Always positive
        float lineHeight = 0;
        float baselineOffset = 0;
        float maxTopAligned = 0;
        boolean empty = true;

        /**
         * Copies every value and the offsets into a new list, so later additions do not change the
         * snapshot.
         */
        public LineMetrics(final LineMetrics parent) {
            super();

            this.offsets.addAll(parent.offsets);

            this.ascent = parent.ascent;
            this.descent = parent.descent;
            this.aboveBase = parent.aboveBase;
            this.belowBase = parent.belowBase;
            this.lineHeight = parent.lineHeight;
            this.baselineOffset = parent.baselineOffset;
            this.maxTopAligned = parent.maxTopAligned;
            this.empty = parent.empty;
        }

        /**
         * Starts from the line's baseHeight. In compat mode it seeds a strut: ascent 12,
         * minLineHeight 10 and line spacing 16 give ascent 12 and descent 4; with
         * TextHelper.lineHeight 20, aboveBase is 12 - 16 + 20 = 16, belowBase 4, and the line
         * height is at least 20.
         */
        public LineMetrics(final LineBox parent) {
            super();

            lineHeight = parent.baseHeight;

            if (parent.getLayoutContext().isLineHeightCompat()) {
                // the block's own font metrics form a minimal strut
                final FontResolver fonts = parent.getBlock().getTextMetricsOrCreate();

                final float baseline = Math.max(fonts.getDefaultAscentWithLeading(), parent.minLineHeight);
                final float lineSpacing = fonts.getLineSpacing();

                final float arrowOffset = TextHelper.lineHeight(parent.getBlock());

                ascent = Math.max(0, baseline);
                descent = Math.max(0, lineSpacing - baseline);
                aboveBase = Math.max(0, baseline - lineSpacing + arrowOffset);
                belowBase = Math.max(0, arrowOffset - aboveBase);
                if (lineHeight < aboveBase + belowBase) {
                    lineHeight = aboveBase + belowBase;
                }

            }
        }

        /**
         * Top- and bottom-aligned boxes only raise maxTopAligned and the line height. Other boxes
         * raise the descent and split getContentWidth2 around the baseline: offset 12, height 16
         * and content 20 give descent 4, above 16 and below 4. The line height is then kept at
         * least aboveBase plus belowBase.
         */
        public void accumulate(final float offset, final LayoutBox box, final InlineTextBox relativeTo) {
            final CssKeyword verticalAlign = relativeTo.getVerticalAlign();
            if (verticalAlign == CssKeyword.TOP || verticalAlign == CssKeyword.BOTTOM) {
                maxTopAligned = Math.max(maxTopAligned, box.getHeight());
                lineHeight = Math.max(lineHeight, box.getContentWidth2());
            } else {
                descent = Math.max(descent, box.getHeight() - offset);
                float aboveOffsetEffective = offset - box.getHeight() + box.getContentWidth2();
                if (aboveOffsetEffective < 0) {
                    aboveOffsetEffective = 0;
                }

                float belowOffsetEffective = box.getContentWidth2() - aboveOffsetEffective;
                if (belowOffsetEffective < 0) {
                    belowOffsetEffective = 0;
                }

                if (aboveBase < aboveOffsetEffective) {
                    aboveBase = aboveOffsetEffective;
                }

                if (belowBase < belowOffsetEffective) {
                    belowBase = belowOffsetEffective;
                }
            }

            if (lineHeight < aboveBase + belowBase) {
                lineHeight = aboveBase + belowBase;
            }
        }
    }
}
