/*
 * Lays out one page box: its content, its footnote area, its page-margin boxes and its sidenotes,
 * in the order that setOffset runs them. The first child box is laid out as the page content and
 * sets the page's scroll offsets; footnotes are placed after it, and the margin boxes after that.
 * Margin boxes are split into side groups of one to three, and each group is sized in up to three
 * passes. These passes read the box's own length, then its maximum, then its minimum, and share
 * leftover space according to measured content sizes. Sidenotes that do not fit are moved into the
 * page margin last and laid out again.
 */
package com.dallator.xml.core.view.page;

import com.dallator.css.dom.CSSMarginRuleImpl.PageMarginType;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.pagefloat.PageFloatArea;
import com.dallator.xml.core.view.sidenote.SidenoteArea;

import java.awt.geom.Point2D;
import java.util.ArrayList;

public final class PageBoxLayout extends UndividableFootnote {

    /**
     * Each array lists the margin-box types of one page side; collectMarginBoxes keeps a box whose
     * type matches any entry, so a group holds only boxes of one side.
     */
    private static final PageMarginType[] TOP_MARGIN_BOXES = new PageMarginType[]{PageMarginType.AT_TOP_LEFT,
            PageMarginType.AT_TOP_CENTER, PageMarginType.AT_TOP_RIGHT, PageMarginType.AT_TOP};

    private static final PageMarginType[] BOTTOM_MARGIN_BOXES = new PageMarginType[]{PageMarginType.AT_BOTTOM_LEFT,
            PageMarginType.AT_BOTTOM_CENTER, PageMarginType.AT_BOTTOM_RIGHT, PageMarginType.AT_BOTTOM};

    private static final PageMarginType[] LEFT_MARGIN_BOXES = new PageMarginType[]{PageMarginType.AT_LEFT_TOP,
            PageMarginType.AT_LEFT_MIDDLE, PageMarginType.AT_LEFT_BOTTOM};

    private static final PageMarginType[] RIGHT_MARGIN_BOXES = new PageMarginType[]{PageMarginType.AT_RIGHT_TOP,
            PageMarginType.AT_RIGHT_MIDDLE, PageMarginType.AT_RIGHT_BOTTOM};

    /**
     * Pass selectors for getSizeValue and getSizeComponent: pass 0 reads the box's block length,
     * pass 1 its maximum when it has one, and pass 2 its minimum.
     */
    private static final int SIZE_MIN = 0;

    private static final int SIZE_PREFERRED = 1;

    private static final int SIZE_MAX = 2;


    public PageBoxLayout(PageBox owner) {
        super(owner);
    }

    @Override
    public BoxType createLayout() {
        return BoxType.PAGE;
    }

    /**
     * Runs the whole page layout, handing offset unchanged to content, footnote and margin-group
     * layout. The order matters: footnotes are laid out after the content that places them, margin
     * boxes after the footnote size is applied, and sidenotes are repositioned only after
     * refreshFloats.
     */
    @Override
    public void setOffset(float offset) {
        PageBox page = (PageBox) getHost();

        // The scroll offsets set here and on the following lines last only until placeContent
        // replaces both.
        page.setScrollOffsetX(page.getComputedWidth());
        getFootnoteLayout().prepareFootnoteLayout(page);

        ((PageBox) getHost()).setScrollOffsetY(0);

        placeContent(offset);

        getFootnoteLayout().layoutFootnoteBlock(page, offset);
        // the area ends where the page's content box does (getWidth, in the coordinates of the page's
        // children); the page's own height is the full page's
        getFootnoteLayout().applyFootnoteSize(page, page.getWidth());

        layoutMarginBoxes(offset);

        getFloatLayouter().refreshFloats(page);

        resetLayout();

        setSplittable(true);
    }

    /**
     * Lays out only the first child box as the page content, at the page's computed width.
     */
    @Override
    public void placeContent(float offset) {
        PageBox page = (PageBox) getHost();

        LayoutBox child = page.getFirstChildBox();
        if (child != null) {
            getLayoutEngine().layoutBox(child, page.getComputedWidth(), offset);

            // A child with no children of its own that has a previous or next twin is removed from
            // the page after layout.
            if (isDetachable(child)) {
                child.detachFromParent();
            }
        }

        // The content width and the content height become the page's scroll offsets.
        page.setScrollOffsetX(page.getContentWidth());
        page.setScrollOffsetY(getContentHeight());
    }

    private boolean isDetachable(LayoutBox child) {
        return !child.hasChildren() && (child.hasPrevTwin() || child.hasNextTwin());
    }

    /**
     * Example: a first child with top margin 10 and margin-box height 300 gives 310; a page
     * without children gives 0.
     */
    private float getContentHeight() {
        LayoutBox child = ((PageBox) getHost()).getFirstChildBox();
        if (child == null) {
            return 0;
        }

        return child.getMarginTopValue() + child.getMarginBoxHeight();
    }

    /**
     * When any sidenote has content, the content box, the footnote area and the page-float area
     * rebuild their layout trees first; then the right-side and left-side sidenotes are
     * positioned, in that order, against the page's computed width.
     */
    private void resetLayout() {
        PageBox page = (PageBox) getHost();

        if (hasFloats()) {
            LayoutBox contentBox = page.getFirstChildBox();
            if (contentBox != null) {
                contentBox.updateLayoutTree();
            }

            if (page.hasFootnoteArea()) {
                page.getFootnoteArea().updateLayoutTree();
            }

            PageFloatArea pfArea = page.getPageFloatArea();
            if (pfArea != null) {
                pfArea.updateLayoutTree();
            }
        }

        float width = page.getComputedWidth();
        positionFloat(true, width);
        positionFloat(false, width);
    }

    /**
     * True only when the sidenote array exists and some entry has a content child; sidenotes
     * without content do not count.
     */
    private boolean hasFloats() {
        SidenoteArea[] sideNotes = ((PageBox) getHost()).getSideNotes();
        if (sideNotes != null) {
            for (SidenoteArea sideNote : sideNotes) {
                if (sideNote.hasContentChild()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void positionFloat(boolean onRightSide, float width) {
        PageBox page = (PageBox) getHost();
        // The sidenote's first child is invalidated whenever it has content, but the sidenote is
        // moved and laid out again only when it does not fit the page's space and is not already
        // laid out.
        if (page.hasSideNote(onRightSide)) {
            SidenoteArea sideNote = page.getSideNote(onRightSide);
            if (sideNote.hasContentChild()) {
                sideNote.getFirstChildBox().invalidateLayoutSelf();
            }
            if (!fitsInside(page, sideNote) && !sideNote.isLayouted()) {
                float left;
                if (sideNote.isLeft()) {
                    // A left sidenote sits outside the page: padding, before margin, sidenote
                    // space and left margin are added and negated, so 10, 5, 40 and 20 give -75.
                    left = -(page.getPaddingLeft() + page.getBeforeMargin() + page.getSideNoteSpace(true) + page.getMarginLeftValue());
                } else {
                    // A right sidenote starts at the content width, adds the same four parts on
                    // the right, and backs off by its outer width so that its right edge lands at
                    // that point.
                    left = width + page.getPaddingRight() + page.getAfterMargin() + page.getSideNoteSpace(false)
                            + page.getMarginRightValue() - sideNote.getOuterWidth2();
                }
                float top = -page.getFloatTop();
                sideNote.setOffsets(left, top);
                // lay out the repositioned sidenote
                getLayoutEngine().layoutBox(sideNote, sideNote.getComputedWidth(), 0);
            }
        }
    }

    /**
     * A side note fits inside the page when the space the page grants it on its side is not less
     * than the part of its outer width that reaches past the page margin on that side.
     */
    private boolean fitsInside(PageBox page, SidenoteArea sideNote) {
        // Example: margin 30 and outer width 50 leave an overhang of 20, so the sidenote fits when
        // the space is at least 20 within FloatTolerance; an outer width inside the margin gives
        // an overhang of 0.
        boolean left = sideNote.isLeft();
        float margin = left ? page.getMarginLeftValue() : page.getMarginRightValue();
        return FloatTolerance.isNotGreaterThan(Math.max(sideNote.getOuterWidth2() - margin, 0), page.getSideNoteSpace(left));
    }

    /**
     * Works in four phases: each non-bubble margin box lays itself out and registers, the side
     * groups are sized, every box is laid out again at its computed width, and each is given its
     * page offset. The third phase must follow the sizing, which leaves boxes laid out at trial
     * sizes while it measures them.
     */
    private void layoutMarginBoxes(float offset) {
        PageBox page = (PageBox) getHost();

        page.removeUnusedMarginBoxes();
        getBoxTreeBuilder().preparePage(page, true);

        // Holds every page-margin child except the bubble area, absolutely positioned ones
        // included; the side groups below leave those out.
        ArrayList<PageMarginBox> absolutePageBoxesList = new ArrayList<PageMarginBox>();
        LayoutBox box = page.getFirstChild();
        while (box != null) {
            if (box.isPageMargin() && !box.isBubbleArea()) {
                absolutePageBoxesList.add((PageMarginBox) box);
            }
            box = box.getNextSibling();
        }

        for (PageMarginBox marginBox : absolutePageBoxesList) {
            // the margin boxes of running elements, made again above after the page took its
            // styles, take theirs here (the others have them already)
            marginBox.layout();
            getBoxTreeBuilder().register(marginBox);
        }

        // Top and bottom groups pass false and left and right groups pass true as the axis flag;
        // the page offset is passed on as the available width for the measuring layouts.
        layoutMarginGroup(collectMarginBoxes(TOP_MARGIN_BOXES), false, offset);
        layoutMarginGroup(collectMarginBoxes(BOTTOM_MARGIN_BOXES), false, offset);
        layoutMarginGroup(collectMarginBoxes(LEFT_MARGIN_BOXES), true, offset);
        layoutMarginGroup(collectMarginBoxes(RIGHT_MARGIN_BOXES), true, offset);

        LayoutBox child;
        for (PageMarginBox marginBox : absolutePageBoxesList) {
            child = marginBox;
            getLayoutEngine().layoutBox(child, child.getComputedWidth(), 0);
        }

        PageFloatArea pfArea = page.getPageFloatArea();

        // The page-float area's height and the left sidenote space are subtracted from each margin
        // box origin in positionMarginBox.
        float floatsTop = 0;
        if (pfArea != null) {
            floatsTop = pfArea.getHeight(true);
        }
        float floatsInside = page.getSideNoteSpace(true);

        // The bubble area is positioned before the other margin boxes but never enters the sizing
        // groups.
        if (page.getBubbleArea() != null) {
            positionMarginBox(page, page.getBubbleArea(), floatsTop, floatsInside);
        }

        for (PageMarginBox marginBox : absolutePageBoxesList) {
            PageMarginBox marginBox2 = marginBox;
            positionMarginBox(page, marginBox2, floatsTop, floatsInside);
        }
    }

    /**
     * Returns null rather than an empty list when no box matches, and layoutMarginGroup treats
     * that as nothing to do. Boxes come in the page's child order, not in the order of the array.
     */
    private ArrayList<PageMarginBox> collectMarginBoxes(PageMarginType[] pageMarginTypes) {
        ArrayList<PageMarginBox> result = null;
        LayoutBox box = ((PageBox) getHost()).getFirstChild();
        while (box != null) {
            if (box.isPageMargin() && !box.isAbsolutelyPositioned()) {
                PageMarginBox marginBox = (PageMarginBox) box;
                for (int i = 0; i < pageMarginTypes.length; i++) {
                    PageMarginType pageMarginType = pageMarginTypes[i];
                    if (marginBox.getPageMarginType() == pageMarginType) {
                        if (result == null) {
                            result = new ArrayList<PageMarginBox>();
                        }
                        result.add(marginBox);
                    }
                }
            }
            box = box.getNextSibling();
        }
        return result;
    }

    /**
     * Pass 0 always runs; pass 1 runs when some box's length exceeds its maximum, and pass 2 when
     * some box is below its minimum, so each later pass overwrites the sizes the earlier one set.
     */
    private void layoutMarginGroup(ArrayList<PageMarginBox> boxes, boolean isWidth, float availableWidth) {
        if (boxes == null) {
            return;
        }
        layoutBoxesBySize(boxes, isWidth, SIZE_MIN, availableWidth);
        if (anyCanGrow(boxes, isWidth)) {
            layoutBoxesBySize(boxes, isWidth, SIZE_PREFERRED, availableWidth);
        }
        if (anyNeedsShrink(boxes, isWidth)) {
            layoutBoxesBySize(boxes, isWidth, SIZE_MAX, availableWidth);
        }
    }

    private boolean anyCanGrow(ArrayList<PageMarginBox> pageMarginBoxes, boolean isWidth) {
        for (int i = 0; i < pageMarginBoxes.size(); i++) {
            PageMarginBox box = pageMarginBoxes.get(i);
            // Boxes without a maximum never trigger the second pass.
            if (box.hasBlockMax(isWidth)) {
                float preferred = box.getBlockValue(isWidth);
                float max = box.getBlockMaxValue(isWidth);
                if (preferred > max) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean anyNeedsShrink(ArrayList<PageMarginBox> pageMarginBoxes, boolean isWidth) {
        for (int i = 0; i < pageMarginBoxes.size(); i++) {
            PageMarginBox box = pageMarginBoxes.get(i);
            float preferred = box.getBlockValue(isWidth);
            float min = box.getBlockMinValue(isWidth);
            if (preferred < min) {
                return true;
            }
        }
        return false;
    }

    /**
     * A group must hold one to three boxes; any other count, four included, throws
     * IllegalStateException.
     */
    private void layoutBoxesBySize(ArrayList<PageMarginBox> pageMarginBoxes, boolean isWidth, int sizeType, float availableWidth) {
        switch (pageMarginBoxes.size()) {
            case 1:
                layoutSingleBox(pageMarginBoxes.get(0), isWidth, sizeType);
                break;
            case 2:
                layoutTwoBoxes(pageMarginBoxes.get(0), pageMarginBoxes.get(1), isWidth, sizeType, availableWidth);
                break;
            case 3:
                layoutThreeBoxes(pageMarginBoxes.get(0), pageMarginBoxes.get(1), pageMarginBoxes.get(2), isWidth, sizeType, availableWidth);
                break;
            default:
                throw new IllegalStateException("invalid number of page margin boxes");
        }
    }

    private void layoutSingleBox(PageMarginBox left, boolean isWidth, int sizeType) {
        // An auto length takes the whole getDimension value; otherwise the pass's size component
        // is used. setBoxSize then removes the outer extent, so the value given is an outer size.
        if (getSizeValue(left, isWidth, sizeType).isAuto()) {
            setBoxSize(left, left.getDimension(isWidth), isWidth);
        } else {
            setBoxSize(left, getSizeComponent(left, isWidth, sizeType), isWidth);
        }
    }

    private void layoutTwoBoxes(PageMarginBox first, PageMarginBox last, boolean isWidth, int sizeType, float availableWidth) {
        // When either box is centered, the other one is sized as a side box mirrored on both sides
        // of the center.
        if (first.isCentered() || last.isCentered()) {
            PageMarginBox center = null;
            PageMarginBox other = null;
            if (first.isCentered()) {
                center = first;
                other = last;
            } else {
                center = last;
                other = first;
            }
            final boolean autoCenter = getSizeValue(center, isWidth, sizeType).isAuto();
            final boolean autoOther = getSizeValue(other, isWidth, sizeType).isAuto();
            // Both auto: computeThreeBoxSpan gets the other box as both sides, and its share,
            // taken twice from the dimension, leaves the center's size.
            if (autoCenter && autoOther) {
                final float dimension = center.getDimension(isWidth);
                final float width = computeThreeBoxSpan(center, other, other, isWidth, availableWidth);
                setBoxSize(center, dimension - 2 * width, isWidth);
                setBoxSize(other, width, isWidth);
            } else if (autoCenter) {
                final float width = center.getDimension(isWidth) - 2 * getOuterSize(other, isWidth, sizeType);
                setBoxSize(center, width, isWidth);
            } else if (autoOther) {
                // Example: dimension 600 and a center outer size 200 leave 400, and the other box
                // gets half, 200. When neither box is auto, no size changes.
                final float width = other.getDimension(isWidth) - getOuterSize(center, isWidth, sizeType);
                final float width1 = width / 2;
                setBoxSize(other, other.isLeadingAligned() ? width1 : width - width1, isWidth);
            }
            return;
        }
        final boolean autoOne = getSizeValue(first, isWidth, sizeType).isAuto();
        final boolean autoTwo = getSizeValue(last, isWidth, sizeType).isAuto();
        // Neither box centered and both auto: computeTwoBoxSpan sizes the first box, and the last
        // takes the rest of the dimension. With one auto box, that box gets the dimension minus
        // the other's outer size; with none, sizes stay as set.
        if (autoOne && autoTwo) {
            float target = first.getDimension(isWidth);
            float width = computeTwoBoxSpan(first, last, isWidth, availableWidth);
            setBoxSize(first, width, isWidth);
            setBoxSize(last, target - width, isWidth);
        } else if (autoOne) {
            final float width = first.getDimension(isWidth) - getOuterSize(last, isWidth, sizeType);
            setBoxSize(first, width, isWidth);
        } else if (autoTwo) {
            final float width = last.getDimension(isWidth) - getOuterSize(first, isWidth, sizeType);
            setBoxSize(last, width, isWidth);
        }
    }

    private void layoutThreeBoxes(PageMarginBox first, PageMarginBox second, PageMarginBox third, boolean isWidth, int sizeType, float availableWidth) {
        PageMarginBox center = null;
        PageMarginBox left = null;
        PageMarginBox right = null;
        // The center is the first centered box in order; if neither the first nor the second is
        // centered, the third is taken as the center without a check.
        if (first.isCentered()) {
            center = first;
            left = second;
            right = third;
        } else if (second.isCentered()) {
            center = second;
            left = first;
            right = third;
        } else {
            center = third;
            left = first;
            right = second;
        }
        final boolean autoCenter = getSizeValue(center, isWidth, sizeType).isAuto();
        final boolean autoLeft = getSizeValue(left, isWidth, sizeType).isAuto();
        final boolean autoRight = getSizeValue(right, isWidth, sizeType).isAuto();
        // With an auto center both sides get one width, so the center stays in the middle: an auto
        // side copies the fixed side's outer size, and with two fixed sides the larger is used.
        if (autoCenter) {
            if (autoLeft && autoRight) {
                final float target = center.getDimension(isWidth);
                final float width = computeThreeBoxSpan(center, left, right, isWidth, availableWidth);
                setBoxSize(center, target - 2 * width, isWidth);
                setBoxSize(left, width, isWidth);
                setBoxSize(right, width, isWidth);
            } else if (autoLeft) {
                final float target = center.getDimension(isWidth);
                final float width = getOuterSize(right, isWidth, sizeType);
                setBoxSize(center, target - 2 * width, isWidth);
                setBoxSize(left, width, isWidth);
            } else if (autoRight) {
                final float target = center.getDimension(isWidth);
                final float width = getOuterSize(left, isWidth, sizeType);
                setBoxSize(center, target - 2 * width, isWidth);
                setBoxSize(right, width, isWidth);
            } else {
                final float target = center.getDimension(isWidth);
                final float leftMax = getOuterSize(left, isWidth, sizeType);
                final float rightMax = getOuterSize(right, isWidth, sizeType);
                // Example: target 600 and side outer sizes 100 and 150 give a center of 600 - 300
                // = 300; a negative result is clamped to 0.
                final float width = Math.max(target - 2 * Math.max(leftMax, rightMax), 0);
                setBoxSize(center, width, isWidth);
            }
        } else if (autoLeft || autoRight) {
            final float target = center.getDimension(isWidth);
            final float sideInset = getOuterSize(center, isWidth, sizeType);
            final float finalLeftSide = (target - sideInset) / 2;
            if (autoLeft) {
                setBoxSize(left, left.isLeadingAligned() ? finalLeftSide : (target - sideInset) - finalLeftSide, isWidth);
            }
            if (autoRight) {
                setBoxSize(right, right.isLeadingAligned() ? finalLeftSide : (target - sideInset) - finalLeftSide, isWidth);
            }
        }
    }

    /**
     * Returns the size of each side box. Max-content sizes are used when they fit, otherwise
     * min-content sizes. The leftover is shared in proportion, or split in thirds when all sizes
     * are zero.
     */
    private float computeThreeBoxSpan(PageMarginBox center, PageMarginBox left, PageMarginBox right, boolean isWidth, float availableWidth) {
        final float target = center.getDimension(isWidth);
        // try to satisfy max size
        float sideInset = Math.max(getMaxContent(left, isWidth, availableWidth), getMaxContent(right, isWidth, availableWidth));
        float size = getMaxContent(center, isWidth, availableWidth) + 2 * sideInset;
        if (FloatTolerance.isNotGreaterThan(size, target)) {
            // Example: target 600, side max 50, center max 100. Size 200 leaves 400, and the side
            // share 50/200 gives 150. The center is then 300.
            return sideInset + Math.max(0, target - size) * (FloatTolerance.isGreaterThan(size, 0) ? sideInset / size : .33333333f);
        }
        // try to satisfy min size
        sideInset = Math.max(getMinContent(left, isWidth, availableWidth), getMinContent(right, isWidth, availableWidth));
        // When the max-content sizes overflow, min-content sizes are used, and the leftover may be
        // negative, which shrinks every box by its share. Example: target 300, side min 100,
        // center min 200 give size 400; -100 times 0.25 makes each side 75 and the center 150.
        size = getMinContent(center, isWidth, availableWidth) + 2 * sideInset;
        return sideInset + (target - size) * (FloatTolerance.isGreaterThan(size, 0) ? sideInset / size : .33333333f);
    }

    /**
     * Example: target 400 with max-content sizes 60 and 140. The leftover 200 times 0.3 gives the
     * first box 120 and the last box 280. Zero sizes split the leftover in half.
     */
    private float computeTwoBoxSpan(PageMarginBox first, PageMarginBox second, boolean isWidth, float availableWidth) {
        float target = first.getDimension(isWidth);
        float firstSize = getMaxContent(first, isWidth, availableWidth);
        float size = firstSize + getMaxContent(second, isWidth, availableWidth);
        if (FloatTolerance.isNotGreaterThan(size, target)) {
            return firstSize + Math.max(0, target - size) * (FloatTolerance.isGreaterThan(size, 0) ? firstSize / size : .5f);
        }
        // The same fallback for two boxes: target 300 with min sizes 100 and 300 gives size 400,
        // so the first box takes 100 - 25 = 75 and the last 225.
        firstSize = getMinContent(first, isWidth, availableWidth);
        size = firstSize + getMinContent(second, isWidth, availableWidth);
        return firstSize + (target - size) * (FloatTolerance.isGreaterThan(size, 0) ? firstSize / size : .5f);
    }

    /**
     * Outer size is the pass's size component plus the box's outer extent; setBoxSize subtracts
     * the extent again, so a value passed through both comes back as the component.
     */
    private float getOuterSize(PageMarginBox pageMarginBox, boolean isWidth, int sizeType) {
        return getSizeComponent(pageMarginBox, isWidth, sizeType) + pageMarginBox.getOuterExtent(isWidth);
    }

    private void setBoxSize(PageMarginBox pageMarginBox, float size, boolean isWidth) {
        pageMarginBox.setAxisValue(size - pageMarginBox.getOuterExtent(isWidth), isWidth);
    }

    /**
     * Returns the minimal size of the specified page margin box.
     */
    private float getMinContent(PageMarginBox box, boolean isWidth, float availableWidth) {
        // With the flag true the box is laid out and its outer height is measured; this changes
        // the box's layout, which the last layout phase in layoutMarginBoxes redoes.
        if (isWidth) {
            float preferred = box.getDimension(isWidth);
            getLayoutEngine().layoutBox(box, preferred, availableWidth);
            return Math.max(0, box.getOuterHeight());
        }
        return Math.max(0, getContentWidthCalculator().getMinContentWidth(box, box.getDimension(isWidth), LayoutBox.BoxArea.MARGIN_BOX));
    }

    /**
     * Returns the maximal size of the specified page margin box.
     */
    private float getMaxContent(PageMarginBox box, boolean horizontal, float availableWidth) {
        // With the flag true this lays the box out at its min-content width and reads its outer
        // height; with false it asks for the max-content width. Results below 0 become 0.
        if (horizontal) {
            float size = getContentWidthCalculator().getMinContentWidth(box, box.getDimension(horizontal), LayoutBox.BoxArea.MARGIN_BOX);
            getLayoutEngine().layoutBox(box, size, availableWidth);
            return Math.max(0, box.getOuterHeight());
        }
        return Math.max(0, getContentWidthCalculator().getMaxContentWidth(box, box.getDimension(horizontal), LayoutBox.BoxArea.MARGIN_BOX));
    }

    /**
     * Must pick the same length as getSizeComponent for each pass: this one returns the length so
     * callers can test for auto, that one returns its numeric value.
     */
    private LengthValue getSizeValue(PageMarginBox pageMarginBox, boolean isWidth, int sizeType) {
        switch (sizeType) {
            case SIZE_MIN:
                return pageMarginBox.getBlockLength(isWidth);
            case SIZE_PREFERRED:
                return pageMarginBox.hasBlockMax(isWidth) ? pageMarginBox.getBlockMaxLength(isWidth) : pageMarginBox.getBlockLength(isWidth);
            case SIZE_MAX:
                return pageMarginBox.getBlockMinLength(isWidth);
            default:
                throw new IllegalStateException("invalid size type");
        }
    }

    private float getSizeComponent(PageMarginBox pageMarginBox, boolean isWidth, int sizeType) {
        switch (sizeType) {
            case SIZE_MIN:
                return pageMarginBox.getBlockValue(isWidth);
            case SIZE_PREFERRED:
                return pageMarginBox.hasBlockMax(isWidth) ? pageMarginBox.getBlockMaxValue(isWidth) : pageMarginBox.getBlockValue(isWidth);
            case SIZE_MAX:
                return pageMarginBox.getBlockMinValue(isWidth);
            default:
                throw new IllegalStateException("invalid size type");
        }
    }

    /**
     * Absolutely positioned boxes keep their offsets. Other boxes get the positioner's origin
     * moved into the page's content coordinates. Example: origin x 40, left origin 50 and left
     * sidenote space 20 give x = -30.
     */
    private void positionMarginBox(PageBox page, PageMarginBox marginBox, float floatsTop, float floatsInside) {
        if (!marginBox.isAbsolutelyPositioned()) {
            Point2D.Float computeOffset = marginBox.getContextPagePositioner().marginBoxOrigin(marginBox);
            computeOffset.x -= page.getLeftOrigin() + floatsInside;
            computeOffset.y -= page.getTopOrigin() + floatsTop;
            marginBox.setOffsets(computeOffset.x, computeOffset.y);
        }
    }

}
