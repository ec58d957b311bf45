package com.dallator.xml.core.view.css;

import com.dallator.util.Bidi.BidiProcessor;
import com.dallator.util.StringToolkit;

import java.awt.Point;
import java.text.BreakIterator;
import java.util.ArrayList;

/** State based, mutable class for realizing in-place formatting with floats. */
public class LineBox {

    /**
     * Top of the line relative to its block parent; set by layout.
     */
    int yPos;

    /**
     * The width, will be reduced if floats are inserted. The width only includes the region
     * for fragment placement w/o any margins or borders or padding.
     */
    private int width;

    /**
     * The current height of the LineBox. Will be adapted in
     * {@link #alignVertically()}. The height of this LineBox specifies the region for
     * fragment placement w/o any margins or borders or padding.
     */
    private int height;

    /**
     * Width of the line with no floats; floats are measured against it.
     */
    private int fullWidth;

    /** Current usage of the line box. */
    private int consumedWidth;

    /** The horizontal shift caused by left floats. */
    private int xFloatShift;

    /** Lets this box start below the current bottom end of all preceding floats. */
    private int yFloatShift;

    /** Computed by {@link #alignVertically()}. */
    private int lineHeight;

    /** Base line relative to the top of this line box. */
    private int baseLine;

    private int absPosX1;
    private int absPosY1;
    private int absPosX2;
    private int absPosY2;

    InlineFormatter inlineFormatter;

    private short usedTextAlignment;

    LineBox nextLineBox;
    LineBox previousLineBox;

    private int fragmentCount;

    private LineFragment firstLineFragment;
    LineFragment lastLineFragment;

    private LineFragment leftVisualLineFragment;
    private LineFragment rightVisualLineFragment;

    /** List of {@link FloatedBoxView}s. */
    private ArrayList floatedViews;

    public LineBox(InlineFormatter inlineFormatter, int xShift, int firstLineWidth, int width, int baseLineHeight) {
        this.inlineFormatter = inlineFormatter;
        this.width = firstLineWidth;
        this.fullWidth = width;
        this.lineHeight = baseLineHeight;

        this.height = 0;
        this.baseLine = 0;
        this.xFloatShift = xShift;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getWidth() {
        return width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getHeight() {
        return height;
    }

    public final int getConsumedWidth() {
        return consumedWidth;
    }

    public final int getRemainingWidth() {
        return width - consumedWidth;
    }

    public final int getFullWidth() {
        return fullWidth;
    }

    public final void setXFloatShift(int xFloatShift) {
        this.xFloatShift = xFloatShift;
    }

    public final int getXFloatShift() {
        return xFloatShift;
    }

    public final void setYFloatShift(int yFloatShift) {
        this.yFloatShift = yFloatShift;
    }

    public final int getYFloatShift() {
        return yFloatShift;
    }

    public final int getBaseLine() {
        return baseLine;
    }

    /** Returns the vertical position of the top of the line box relative to its block parent. */
    public final int getYPos() {
        return yPos;
    }

    public final int getAbsPosX1() {
        return absPosX1;
    }

    public final int getAbsPosY1() {
        return absPosY1;
    }

    public final int getAbsPosX2() {
        return absPosX2;
    }

    public final int getAbsPosY2() {
        return absPosY2;
    }

    /**
     * Needs the parent's absolutePosition to be current; the Y range is inclusive, so a line of
     * height 10 at 0 spans 0..9.
     */
    public final void computeAbsolutePosition() {
        BoxView parent = getBoxView();
        Point contentOffset = parent.getBoxData().getContentOffset();
        absPosX1 = parent.absolutePosition.x + contentOffset.x;
        absPosY1 = parent.absolutePosition.y + contentOffset.y + yPos;
        absPosX2 = absPosX1 + width;
        absPosY2 = absPosY1 + height - 1;
    }

    /** Should be called only after {@link #computeAbsolutePosition} was computed. */
    final boolean endsBefore(long y) {
        return absPosY2 < y;
    }

    /** Should be called only after {@link #computeAbsolutePosition} was computed. */
    final boolean startsAfter(long y) {
        return absPosY1 > y;
    }

    /** Should be called only after {@link #computeAbsolutePosition} was computed. */
    final boolean spansY(long y) {
        return absPosY1 <= y && absPosY2 >= y;
    }

    public final InlineFormatter getInlineFormatter() {
        return inlineFormatter;
    }

    final BoxView getBoxView() {
        return inlineFormatter.getView();
    }

    final boolean isFirstLineBox() {
        return previousLineBox == null;
    }

    final boolean isLastLineBox() {
        return nextLineBox == null;
    }

    /**
     * Return the previous LineBox in this.parent, or null.
     */
    public final LineBox getPreviousLineBox() {
        return previousLineBox;
    }

    /**
     * Return the next LineBox in this.parent, or null.
     */
    public final LineBox getNextLineBox() {
        return nextLineBox;
    }

    /**
     * Return the first fragment in this LineBox, or null.
     * @return LineFragment or null
     */
    public final LineFragment getFirstLineFragment() {
        return firstLineFragment;
    }

    /** Return the last fragment in this LineBox, or null if this LineBox is empty. */
    public final LineFragment getLastLineFragment() {
        // Walks the fragment list from the start instead of reading lastLineFragment.
        return getPreviousLineFragment(null);
    }

    final boolean hasNoFragments() {
        return firstLineFragment == null;
    }

    /**
     * Return the leftmost LineFragment in visual order.
     *
     * @return LineFragment or null
     */
    public final LineFragment getLeftVisualLineFragment() {
        return leftVisualLineFragment;
    }

    /**
     * Return the rightmost LineFragment in visual order.
     *
     * @return LineFragment or null
     */
    public final LineFragment getRightVisualLineFragment() {
        return rightVisualLineFragment;
    }

    /** Return the LineFragment preceding 'fragment', or null if 'fragment' is the
     * first LineFragment.
     * @return LineFragment or null
     */
    public LineFragment getPreviousLineFragment(LineFragment fragment) {
        LineFragment result = firstLineFragment;
        if (result == fragment) { //special case for empty search
            return null;
        }
        if (result != null) {
            for (LineFragment nextFragment = result.getNextLineFragment(); nextFragment != null && nextFragment != fragment; nextFragment = nextFragment.getNextLineFragment()) {
                result = nextFragment;
            }
        }
        return result;
    }

    /** Return the LineFragment preceding 'fragment' in visual order, or null. */
    LineFragment getPreviousVisualLineFragment(LineFragment fragment) {
        LineFragment result = leftVisualLineFragment;
        if (result == fragment) { //special case for empty search
            return null;
        }
        if (result != null) {
            for (LineFragment nextFragment = result.getNextVisualLineFragment(); nextFragment != null && nextFragment != fragment; nextFragment = nextFragment.getNextVisualLineFragment()) {
                result = nextFragment;
            }
        }
        return result;
    }

    /**
     * Return the next LineBox in up- or downstream direction in this.parent, or null.
     * @return LineBox or null
     */
    final LineBox getAdjacentLineBox(boolean upstream) {
        return upstream ? getPreviousLineBox() : getNextLineBox();
    }

    public final short getUsedTextAlignment() {
        return usedTextAlignment;
    }

    /**
     * Compares against the width still left after earlier floats.
     */
    final boolean canFitFloatedBox(FloatedBoxView floatedBoxView) {
        return consumedWidth + floatedBoxView.getWidth() <= width;
    }

    /**
     * Left floats also push the content start right; every float narrows the width.
     */
    final void addFloatedBox(FloatedBoxView floatedBoxView) {
        int floatWidth = floatedBoxView.getWidth();

        if (floatedViews == null) {
            floatedViews = new ArrayList(2);
        }
        floatedViews.add(floatedBoxView);
        floatedBoxView.lineBox = this;

        if (floatedBoxView.isLeftFloat(true)) {
            xFloatShift += floatWidth;
        }
        width -= floatWidth;
    }

    /** Append the LineFragment to this LineBox. */
    public void add(LineFragment fragment) {
        // Counted before linking; layout sizes its arrays from this count.
        fragmentCount++;

        // Either end missing means an empty box, so the list and consumedWidth start over.
        if (firstLineFragment == null || lastLineFragment == null) {
            firstLineFragment = fragment;
            consumedWidth = 0;
        }
        else {
            // link the new fragment behind the current last one
            lastLineFragment.setNextLineFragment(fragment);
            lastLineFragment.setNextVisualLineFragment(fragment);
        }
        fragment.setNextLineFragment(null); //leave no dangling references
        fragment.setNextVisualLineFragment(null); //leave no dangling references
        fragment.setLineBox(this);
        lastLineFragment = fragment;

        consumedWidth += fragment.getWidth();

        // remove leading white space if the new fragment is the first non-empty one of the line
        LineFragment firstNonEmptyFragment = firstLineFragment;
        while (firstNonEmptyFragment != null && !firstNonEmptyFragment.isNotEmptyFragment()) {
            firstNonEmptyFragment = firstNonEmptyFragment.getNextLineFragment();
        }
        if (firstNonEmptyFragment != null && firstNonEmptyFragment == fragment) {
            trimWhiteSpace(firstNonEmptyFragment, true);
        }
    }

    /**
     * Sets yPos, trims trailing white space, places fragments horizontally by textAlign and then
     * vertically; an empty box only gets its position.
     */
    final void layout(short textAlign, int lamaHeight, boolean lastLineInBlock, BidiProcessor processor) {
        if (isFirstLineBox()) {
            adjustWidthForFloats(lamaHeight);
            yPos = yFloatShift;
        }
        else {
            // Below a float the line starts at the float's end or after the previous line,
            // whichever is lower; widths are adjusted once yPos is known.
            if (yFloatShift > 0) {
                this.yPos = Math.max(yFloatShift, previousLineBox.yPos + previousLineBox.height);
                adjustWidthForFloats(lamaHeight);
            }
            else {
                // yPos is set first so the float width check uses this line's own top.
                this.yPos = previousLineBox.yPos + previousLineBox.height;
                adjustWidthForFloats(lamaHeight);
            }
        }

        if (firstLineFragment == null || lastLineFragment == null) {
            return;
        }

        assert fragmentCount > 0;
        assert lastLineFragment.getNextLineFragment() == null;

        // collect the fragments in an array and record break opportunities for justified text (342)
        LineFragment[] fragments = new LineFragment[fragmentCount];
        LineFragment lineFragment = firstLineFragment;
        int leadersCount = 0;
        // Justification only applies with at least two fragments; inlineBreaks[i] marks a break
        // before fragment i.
        int breaksAllowed = textAlign == 342 && fragmentCount > 1 ? 1 : 0;
        boolean[] inlineBreaks = breaksAllowed != 0 ? new boolean[fragmentCount] : null;
        int breaks = 0;
        for (int i = 0; i < fragments.length; i++) {
            fragments[i] = lineFragment;
            if (lineFragment.hasGeneratedLeader()) {
                leadersCount++;
            }

            if (breaksAllowed != 0 && (i < fragments.length - 1)) {
                boolean isBreak = isBreakOpportunity(lineFragment);
                inlineBreaks[i + 1] = isBreak;
                if (isBreak) {
                    breaks++;
                }
            }
            lineFragment = lineFragment.getNextLineFragment();
        }
        assert fragments[fragmentCount - 1] == lastLineFragment;
        // arrange direction of fragments in this line
        BidiProcessor bidiProcessor = null;
        if (processor != null && fragmentCount > 1) {
            for (int i = 0; i < fragmentCount; i++) {
                if (!fragments[i].isLeftToRightTextDirection()) {
                    reorderBidi(processor, fragments);
                    break;
                }
            }
        }
        // Array order after any bidi reordering, so this is visual left and right.
        leftVisualLineFragment = fragments[0];
        rightVisualLineFragment = fragments[fragmentCount - 1];

        // remove white space from the line end
        boolean removeFirstFromLineStart = inlineFormatter.getView().isLeftToRightDirection();

        int firstNonEmptyIndex = findFirstNonEmptyIndex(fragments, removeFirstFromLineStart);
        int firstNonEmptyShift = 0;
        if (firstNonEmptyIndex >= 0) {
            // not for the last line of a block in edit mode
            if (!lastLineInBlock || !inlineFormatter.getView().getViewRoot().isEditMode()) {
                LineFragment nonEmptyFragment = fragments[firstNonEmptyIndex];
                int formerWidth = nonEmptyFragment.getWidth();
                trimWhiteSpace(nonEmptyFragment, false);
                if (!removeFirstFromLineStart) {
                    // Right-to-left lines shift that fragment by the removed width, a negative
                    // amount, so its text stays in place.
                    firstNonEmptyShift = nonEmptyFragment.getWidth() - formerWidth;
                }
            }
        }

        if (areAllFragmentsEmpty(fragments)) {
            return;
        }

        // compute left and right borders for content
        int xPos = xFloatShift;
        int remainingWidth = width - consumedWidth;

        // Indent only on the first line of the first piece of a split box, and only for
        // left-to-right text.
        if (isFirstLineBox() && removeFirstFromLineStart && !getBoxView().hasPreviousTwin()) {
            xPos += inlineFormatter.getIndentWidth();
        }

        if (textAlign == 342 &&
            (lastLineInBlock || remainingWidth <= 0 ||
             fragmentCount <= 1 || leadersCount > 0 ||
             hasForcedNewLine(fragments, firstNonEmptyIndex, removeFirstFromLineStart))) {
            // justification is not applied here, fall back to 'start' (340)
            textAlign = 340;
        }

        // horizontal alignment, not used with generated leaders
        if (leadersCount <= 0) {
            switch (textAlign) {
                case 157:
                    xPos += remainingWidth;
                    break;
                case 160:
                    if (remainingWidth > 0) {
                        xPos += remainingWidth / 2;
                    }
                    else if (!removeFirstFromLineStart) {
                        xPos += remainingWidth; // overflow to the left
                    }
                    break;
                case 340:
                case 341:
                    // resolve start/end against the direction
                    if (textAlign == 340 == removeFirstFromLineStart) {
                        textAlign = 159;
                    }
                    else {
                        textAlign = 157;
                        xPos += remainingWidth;
                    }
                    break;
                default:
                    break;
            }
        }
        this.usedTextAlignment = textAlign;

        int distributedShift = 0; // part of the remaining width distributed so far
        int distributedIndex = 0;

        int actualWidth;
        // breaksActive is nonzero only when justification survived and a break exists.
        int breaksCountAdd = (textAlign == 342 && breaks > 0 ? 1 : 0);
        int breaksActive = breaksAllowed & breaksCountAdd;
        for (int i = 0; i < fragmentCount; i++) {
            actualWidth = fragments[i].getWidth();

            if (breaksActive != 0 && inlineBreaks[i]) {
                int previousShift = distributedShift;
                distributedIndex++;
                // Works out the share of the total so rounding never loses pixels: 10px over 3
                // breaks gives shifts 3, 3, 4.
                distributedShift = distributedIndex * remainingWidth / breaks;

                xPos += (distributedShift - previousShift);
            }
            else if (leadersCount > 0 && fragments[i].hasGeneratedLeader()) {
                int previousShift = distributedShift;
                distributedIndex++;
                // Leaders take the free width the same way, split across leadersCount.
                distributedShift = distributedIndex * remainingWidth / leadersCount;
                actualWidth = distributedShift - previousShift;
                fragments[i].setGeneratedLeaderFragmentWidth(xPos, actualWidth);
            }
            int actualXPos = xPos;
            if (i == firstNonEmptyIndex) {
                actualXPos += firstNonEmptyShift;
            }
            fragments[i].setXPos(actualXPos);
            xPos += actualWidth;
        }

        //vertical alignment
        alignVertically();
    }

    /**
     * Scans from the end because trailing fragments are the likeliest to hold content.
     */
    private boolean areAllFragmentsEmpty(LineFragment[] fragments) {
        for (int i = fragments.length - 1; i >= 0; i--) {
            if (fragments[i].isNotEmptyFragment()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes one white-space character from the start, or from the end when leftSpace is false,
     * and lowers consumedWidth by the width change; pre-formatted text is left alone.
     */
    private void trimWhiteSpace(LineFragment fragment, boolean leftSpace) {
        if (fragment == null || fragment.getInlineBoxView() == null) {
            return;
        }
        String fragmentText;
        if (!fragment.getInlineBoxView().getCollapseWhiteSpaces()) {
            return; //pre-formatted
        }
        fragmentText = fragment.getFragmentText();
        if (fragmentText == null) {
            return;
        }
        int l;
        if ((l = fragmentText.length()) > 0) {
            if (leftSpace) {
                if (WhiteSpaceManager.isWS(fragmentText.charAt(0))) {
                    int formerWidth = fragment.getWidth();
                    fragment.setFragmentText(fragment.getFragmentTextOffset() + 1, fragmentText.substring(1));
                    consumedWidth -= formerWidth - fragment.getWidth();
                }
            }
            else if (WhiteSpaceManager.isWS(fragmentText.charAt(l - 1))) {
                int formerWidth = fragment.getWidth();

                fragment.setFragmentText(fragment.getFragmentTextOffset(), fragmentText,
                                         fragment.getForcesNewLine(), true,
                                         fragment.getRemoveSoftHyphen(), fragment.getAddHyphen(), fragment.getBidiLevel());
                consumedWidth -= formerWidth - fragment.getWidth();
            }
        }
    }

    /**
     * Only the visual links are rebuilt; the logical next links stay unchanged.
     */
    private void reorderBidi(BidiProcessor bidiProcessor, LineFragment[] fragments) {
        // collect in logical order
        byte[] bidiLevels = new byte[fragmentCount];
        for (int i = 0; i < fragmentCount; i++) {
            bidiLevels[i] = fragments[i].getBidiLevel();
        }
        // re-order visually
        bidiProcessor.reorderVisually(fragments, bidiLevels);
        // re-set the list
        for (int i = fragmentCount - 2; i >= 0; i--) {
            fragments[i].setNextVisualLineFragment(fragments[i + 1]);
        }
        fragments[fragmentCount - 1].setNextVisualLineFragment(null);
    }

    private int findFirstNonEmptyIndex(LineFragment[] fragments, boolean firstToLast) {
        if (firstToLast) { // LTR: from last to first
            for (int i = fragmentCount - 1; i >= 0; --i) {
                if (!fragments[i].hasEmptyContent()) {
                    return i;
                }
            }
        }
        else { // RTL: from first to last
            for (int i = 0; i < fragmentCount; ++i) {
                if (!fragments[i].hasEmptyContent()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Scans from the trimmed fragment toward the line end in reading direction.
     */
    private boolean hasForcedNewLine(LineFragment[] fragments, int firstNonEmptyIndex, boolean firstToLast) {
        if (firstNonEmptyIndex >= 0) {
            if (firstToLast) { // LTR: towards the line end
                for (int i = firstNonEmptyIndex; i < fragmentCount; ++i) {
                    if (fragments[i].getForcesNewLine()) {
                        return true;
                    }
                }
            }
            else { // RTL: towards the line start
                for (int i = firstNonEmptyIndex; i >= 0; --i) {
                    if (fragments[i].getForcesNewLine()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each float may narrow width again at this line's yPos; fullWidth is the upper bound.
     */
    void adjustWidthForFloats(int lamaHeight) {
        if (floatedViews != null && !floatedViews.isEmpty()) {
            int size = floatedViews.size();
            for (int i = 0; i < size; i++) {
                width = inlineFormatter.getView().getFloatFormatter().adjustLineWidth((FloatedBoxView)floatedViews.get(i),
                                                          yPos, width, fullWidth, lamaHeight);
            }
        }
    }

    /** set layout values to fragments. */
    private void alignVertically() {
        int i;
        int[] verticalAlignments = new int[fragmentCount];

        // run through all fragments and...
        LineFragment lineFragment = firstLineFragment;
        i = 0;
        int maxVAlign = 0;
        int maxVAlignBaseline = 0;
        int maxOverHang = 0;
        int maxUnderHang = 0;
        boolean isEmpty = true;
        while (lineFragment != null) {
            isEmpty = false;
            InlineBoxView parent = lineFragment.getLeafInlineBoxView();

            // get the vertical-align style of the parent
            LengthProperty verticalAlign = getVerticalAlignProperty(parent);

            // ... keep the vertical align value in a table
            int va = 0;
            BoxView parentView = (BoxView)parent.getParent();

            switch (verticalAlign.getNumericalValue()) {
                // Lengths with type 5 to 10 and percentages raise the fragment by their resolved
                // pixel; other numeric units add nothing.
                case 0:
                    // absolute lengths (px to pc) or percentages: an offset from the baseline
                    if ((verticalAlign.getPrimitiveType() >= 5 &&
                         verticalAlign.getPrimitiveType() <= 10) || verticalAlign.isPercentage()) {
                        va = verticalAlign.pixel;
                    }
                    // fall through
                default:
                    va += lineFragment.getBaseline();
                    break;
                case 156: // top
                case 158: // bottom
                    // Top and bottom only need the final height, so they are left out of the
                    // baseline maximum.
                    break; // va stays 0, set after the maxVAlign adjustments below
                case 353: // middle
                    va = Math.round(lineFragment.getBaseline() - parentView.getXHeight() / 2f);
                    break;
                case 354:
                    va = Math.round(lineFragment.getBaseline() + parentView.getXHeight());
                    break;
                case 355:
                    va = parentView.getFormatter().getFontAscent();
                    break;
                case 356:
                    va = Math.round((lineFragment.getBaseline() + parentView.getXHeight()) / 2f);
                    break;
                case 357:
                    va = lineFragment.getFragmentHeight() - parentView.getFormatter().getFontDescent();
                    break;
            }

            verticalAlignments[i] = va;

            if (maxVAlign < va) {
                maxVAlign = va;
            }

            // check which part of the fragment is the overhang and which the underhang with respect to the line-height
            switch (verticalAlign.getNumericalValue()) {
                case 156:
                case 158:
                    //only height is changed here
                    height = Math.max(height, lineFragment.getFragmentHeight());
                    lineHeight = Math.max(lineHeight, lineFragment.getFragmentLineHeight());
                    break;
                default:
                    maxVAlignBaseline =
                            Math.max(maxVAlignBaseline, lineFragment.getFragmentHeight() - va); // the part below the base-line

                    int overHang = va - lineFragment.getFragmentHeight() + lineFragment.getFragmentLineHeight();
                    if (overHang < 0) {
                        overHang = 0;
                    }
                    int underHang = lineFragment.getFragmentLineHeight() - overHang;
                    if (underHang < 0) {
                        underHang = 0;
                    }
                    if (maxOverHang < overHang) {
                        maxOverHang = overHang;
                    }
                    if (maxUnderHang < underHang) {
                        maxUnderHang = underHang;
                    }
                    break;
            }

            lineFragment = lineFragment.getNextLineFragment();
            i++;
        }

        // height of the line-box if not spread by the line-height
        if (maxVAlign + maxVAlignBaseline > height) {
            height = maxVAlign + maxVAlignBaseline;
        }

        if (lineHeight < maxOverHang + maxUnderHang) {
            lineHeight = maxOverHang + maxUnderHang;
        }

        // A line with no fragments takes no vertical space.
        if (isEmpty || fragmentCount <= 0) { // special case fragmentCount == 0
            height = 0;
        }
        else if (lineHeight != height) {
            if (lineHeight > height) {
                // Extra line height is split so half goes above the content.
                maxVAlign += (lineHeight - height) / 2; // half leading
            }
            else {
                maxVAlign = Math.max(maxOverHang, inlineFormatter.getBaseline());
            }
            height = lineHeight;
        }

        baseLine = maxVAlign;

        lineFragment = firstLineFragment;
        i = 0;

        while (lineFragment != null) {
            int yPosShift;

            LengthProperty verticalAlign = getVerticalAlignProperty(lineFragment.getLeafInlineBoxView());
            //position is calculated with respect to the updated height of this LineBox
            switch (verticalAlign.getNumericalValue()) {
                case 156: // top
                    yPosShift = 0;
                    break;
                case 158: // bottom
                    yPosShift = height - lineFragment.getFragmentHeight();
                    break;
                default:
                    // Lines each fragment's own baseline up on the shared baseline.
                    yPosShift = maxVAlign - verticalAlignments[i];
                    break;
            }
            lineFragment.setYPos(yPos + yPosShift);
            lineFragment = lineFragment.getNextLineFragment();
            i++;
        }
    }

    /** Follows inherited (352) vertical-align values up through inline parents. */
    private LengthProperty getVerticalAlignProperty(InlineBoxView parent) {
        // Stops at the first non-inline parent, whose value is used even if it is still inherit.
        while (parent.verticalAlign.getNumericalValue() == 352 && parent.getParent().isInline()) {
            parent = (InlineBoxView)parent.getParent();
        }
        return parent.verticalAlign;
    }

    /**
     * Needs a next fragment; a space on either side counts as a break, non-alphanumeric edges
     * without one do not, and other pairs are decided by the line break iterator on the joined
     * text.
     */
    private boolean isBreakOpportunity(LineFragment fragment) {
        String previousFragmentText = getEffectiveText(fragment);
        char end = previousFragmentText.charAt(previousFragmentText.length() - 1);
        if (isSpace(end)) {
            return true;
        }

        String nextFragmentText = getEffectiveText(fragment.getNextLineFragment());
        char start = nextFragmentText.charAt(0);
        if (isSpace(start)) {
            return true;
        }

        if (!Character.isLetterOrDigit(end) || !Character.isLetterOrDigit(start)) {
            return false;
        }

        BreakIterator breakIterator = fragment.getInlineBoxView().getViewRoot().getLineBreakIterator();
        breakIterator.setText(previousFragmentText + nextFragmentText);
        return breakIterator.isBoundary(previousFragmentText.length());
    }

    private boolean isSpace(char last) {
        return last == ' ';
    }

    /**
     * Delegates are unwrapped to their innermost fragment; non-text or empty text gives "-", which
     * never counts as a space or letter.
     */
    private String getEffectiveText(LineFragment fragment) {
        while (fragment instanceof InlineDelegateFragment) {
            fragment = ((InlineDelegateFragment)fragment).getSubFragment();
        }
        // there might be possible breaks in text only
        if (fragment.getInlineBoxView().getFormatter().isTextFormatter()) {
            String fragmentText = fragment.getFragmentText();
            if (!StringToolkit.isEmpty(fragmentText)) {
                return fragmentText;
            }
        }
        // don't connect words
        return "-";
    }

    /** Returns the closest caret position of all fragments of this line box, or null if it is empty. */
    public BoxViewBoundary getBoxViewBoundary(int x, int y) {
        if (firstLineFragment == null) {
            return null;
        }

        BoxViewBoundary result = firstLineFragment.getCaretFromFragment(x, y);
        LineFragment currentFragment = firstLineFragment.getNextLineFragment();
        while (currentFragment != null) {
            result = BoxViewBoundary.chooseCloser(result, currentFragment.getCaretFromFragment(x, y), x, y);
            currentFragment = currentFragment.getNextLineFragment();
        }
        return result;
    }

    public String toString() {
        return new StringBuffer().append("LineBox [yPos: ").append(yPos).append
                                         (", width: ").append(width).append
                                         (", height: ").append(height).append
                                         (", consumedWidth: ").append(consumedWidth).append
                                         (", fullWidth: ").append(fullWidth).append
                                         (" , firstLF: ").append(firstLineFragment).append
                                         (", lastLF: ").append(lastLineFragment).toString();
    }
}
