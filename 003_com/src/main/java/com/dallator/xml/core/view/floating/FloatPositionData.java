/*
 * Captures one float's horizontal and vertical position, its width and height, and the offsets
 * that move them into the coordinates of an exclusion area, and answers position questions about
 * it. Each position has two forms: the shifted form returns the float's own offset, while the
 * unshifted form adds margin horizontally or gap vertically. The vertical range runs from getInner
 * to getSpace, which adds shift, and computeShift uses that range to tell how far a line must move
 * to clear the float. The float's shape is built lazily through FloatShape and then kept.
 */
package com.dallator.xml.core.view.floating;

import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.view.layout.LayoutBox;

/**
 * Store Float position-relevant information of a {@link FloatBox}.
 */
final class FloatPositionData {

    /**
     * start and startInner are the float's horizontal and vertical offsets and extent is its
     * width. margin and gap are the horizontal and vertical amounts added in unshifted mode, and
     * bound is the width that fitsStart compares right-to-left floats against.
     */
    private final float start, startInner, extent, margin, gap, bound;

    final boolean leftToRight;

    final FloatBox floatBox;

    /** The area to be overlap-checked the float against */
    private final LayoutBox exclusionArea;

    // The nullable cache field
    private FloatShape clipCache;

    // Added to the inner offset
    private float shift;

    /**
     * Changed only through setPlaced and not part of equality.
     */
    private boolean placed = false;

    /**
     * Takes the offsets and the width from the caller. shift starts at 0, so getSpace equals
     * getInner until setShift is called.
     */
    public FloatPositionData(boolean leftToRight, FloatBox floatBox, LayoutBox exclusionArea, float extent, float bound, float margin,
            float gap) {
        this.leftToRight = leftToRight;
        this.start = floatBox.getHorizontalOffset();
        this.startInner = floatBox.getVerticalOffset();
        this.extent = extent;
        this.shift = 0;
        this.floatBox = floatBox;
        this.exclusionArea = exclusionArea;
        this.margin = margin;
        this.gap = gap;
        this.bound = bound;
    }

    /**
     * Derives the offsets from the float's parent. margin is the parent's horizontal offset to the
     * exclusion area plus its outer start width, gap is its vertical spacing to that area, and
     * bound is its content width. extent and shift come from the float's outer width and outer
     * height.
     */
    public FloatPositionData(boolean leftToRight, FloatBox f, LayoutBox exclusionArea) {
        this.leftToRight = leftToRight;
        this.floatBox = f;
        this.exclusionArea = exclusionArea;
        LayoutBox parent = f.getParent();
        this.margin = parent.getOffsetTo(exclusionArea) + parent.getOuterWidthStart();

        this.gap = parent.getSpacingTo(exclusionArea, true);
        this.bound = parent.getContentWidth();
        this.start = f.getHorizontalOffset();
        this.startInner = f.getVerticalOffset();
        this.extent = f.getOuterWidth2();
        this.shift = f.getOuterHeight();
    }

    /** The float's horizontal start position */
    public float getStart() {
        return getStartOffset(false);
    }

    /**
     * The shifted flag returns the raw offset: with start 5 and margin 20, false gives 25 and true
     * gives 5.
     */
    public float getStartOffset(boolean shifted) {
        float offs = shifted ? start : start + margin;
        return offs;
    }

    public float getEnd() {
        return getEndOffset(false);
    }

    public float getEndOffset(boolean shifted) {
        return getStartOffset(shifted) + extent;
    }

    /** @return where the float starts in its parent (its vertical offset) or its width */
    public float getExtent(boolean vertical) {
        return vertical ? startInner : extent;
    }

    public float getInner() {
        return getInnerOffset(false);
    }

    public float getInnerOffset(boolean shifted) {
        float offs = shifted ? startInner : startInner + gap;
        return offs;
    }

    public float getSpace() {
        return getSpaceOffset(false);
    }

    /**
     * With startInner 10, gap 5 and shift 30, getInner gives 15 and getSpace gives 45.
     */
    public float getSpaceOffset(boolean shifted) {
        float offs = getInnerOffset(shifted) + shift;
        return offs;
    }

    /**
     * A left-to-right float fits at the start when its offset is at most 0; a right-to-left float
     * fits when its far edge reaches bound.
     */
    public boolean fitsStart() {
        return leftToRight ? FloatTolerance.isNotGreaterThan(start, 0) : FloatTolerance.isNotLessThan(start + extent, bound);
    }

    /**
     * Compares the margin-adjusted position with the exclusion area's start edge, or with its far
     * edge (start plus content width) for right-to-left floats.
     */
    public boolean fitsEnd() {
        return leftToRight
               ? FloatTolerance.isNotGreaterThan(start + margin, exclusionArea.getOuterWidthStart())
               : FloatTolerance.isNotLessThan(start + margin + extent, exclusionArea.getOuterWidthStart()
                                                                       + exclusionArea.getContentWidth());
    }

    public boolean isPlaced() {
        return placed;
    }

    public void setPlaced(boolean placed) {
        this.placed = placed;
    }

    /** Set a shift amount */
    public void setShift(float shift) {
        this.shift = shift;
    }

    public boolean isClipped() {
        ensureClipCache();
        return clipCache.isShapedByImage();
    }

    /**
     * Built once on first use by isClipped or clipPosition and kept for the object's life; nothing
     * here resets it.
     */
    private void ensureClipCache() {

        if (clipCache == null) {
            clipCache = FloatShape.create(this);
        }
    }

    public float clipPosition(float baseLine, float top, float minFreeWidth, float height) {
        ensureClipCache();
        return clipCache.computeClearance(baseLine, top, minFreeWidth, height);
    }

    /** Compute shift offset to place a given line next to the float.. */
    public float computeShift(float clip, float blocked, float minFreeWidth, float blockHeight) {

        // Acts only when the float's vertical range strictly overlaps the range from blocked to
        // blocked + blockHeight; edges that merely touch give 0. For a left-to-right float it
        // returns how far the float's end passes clip: end 120 and clip 100 give 20. For a
        // right-to-left float it returns how far the float's start falls short of clip +
        // minFreeWidth: clip 50, minFreeWidth 100 and start 130 give 20.
        if (FloatTolerance.isLessThan(getInner(), blocked + blockHeight) && FloatTolerance.isGreaterThan(getSpace(), blocked)) {

            float innerStart, innerEnd;

            innerStart = getStart();
            innerEnd = getEnd();
            if (leftToRight) {
                if (FloatTolerance.isNotGreaterThan(innerEnd, clip)) {
                    return 0;
                } else {
                    return innerEnd - clip;
                }
            } else {
                float desiredEnd = clip + minFreeWidth;
                if (FloatTolerance.isNotLessThan(innerStart, desiredEnd)) {
                    return 0;
                } else {
                    return desiredEnd - innerStart;
                }
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[FloatPositionData for ");
        sb.append(floatBox);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Hashes the same fields that equals compares. placed and clipCache are left out, but shift is
     * included, so setShift changes both equality and the hash.
     */
    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        result = prime * result + ((floatBox == null) ? 0 : floatBox.hashCode());
        result = prime * result + ((exclusionArea == null) ? 0 : exclusionArea.hashCode());
        result = prime * result + Float.floatToIntBits(shift);
        result = prime * result + (leftToRight ? 1231 : 1237);
        result = prime * result + Float.floatToIntBits(start);
        result = prime * result + Float.floatToIntBits(margin);
        result = prime * result + Float.floatToIntBits(gap);
        result = prime * result + Float.floatToIntBits(bound);
        result = prime * result + Float.floatToIntBits(startInner);
        result = prime * result + Float.floatToIntBits(extent);

        return result;
    }

    /**
     * Float fields are compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FloatPositionData other = (FloatPositionData) obj;
        if (floatBox == null) {
            if (other.floatBox != null) {
                return false;
            }
        } else if (!floatBox.equals(other.floatBox)) {
            return false;
        }
        if (exclusionArea == null) {
            if (other.exclusionArea != null) {
                return false;
            }
        } else if (!exclusionArea.equals(other.exclusionArea)) {
            return false;
        }
        if (Float.floatToIntBits(shift) != Float.floatToIntBits(other.shift)) {
            return false;
        }
        if (leftToRight != other.leftToRight) {
            return false;
        }
        if (Float.floatToIntBits(start) != Float.floatToIntBits(other.start)) {
            return false;
        }
        if (Float.floatToIntBits(margin) != Float.floatToIntBits(other.margin)) {
            return false;
        }
        if (Float.floatToIntBits(gap) != Float.floatToIntBits(other.gap)) {
            return false;
        }
        if (Float.floatToIntBits(bound) != Float.floatToIntBits(other.bound)) {
            return false;
        }
        if (Float.floatToIntBits(startInner) != Float.floatToIntBits(other.startInner)) {
            return false;
        }
        if (Float.floatToIntBits(extent) != Float.floatToIntBits(other.extent)) {
            return false;
        }
        return true;
    }

}
