/*
 * Immutable set of size inputs for one grid item during an intrinsic-sizing pass: the sizing mode,
 * width and height with definite flags, minimum and maximum values, and two further values.
 * Accessors that take a columnAxis flag choose between width and height data, but the choice
 * differs per accessor, so each one is described where it is declared. withHeight returns a
 * changed copy.
 */
package com.dallator.xml.core.view.css.grid;

import com.dallator.xml.core.view.css.block.IntrinsicSizing;

final class ItemSizing {
    private final IntrinsicSizing sizing;

    private final boolean widthDefinite;
    private final float width;
    private final boolean heightDefinite;
    private final float height;
    private final boolean widthAutoDefinite;
    private final float minWidth;
    private final boolean heightAutoDefinite;
    private final float minHeight;
    private final boolean maxWidthDefinite;
    /**
     * maxWidthDefinite is paired with maxHeight and maxWidthFlag with maxWidth, matching how
     * getMaxDefinite and getMaxSize read them.
     */
    private final float maxHeight;
    private final boolean maxWidthFlag;
    private final float maxWidth;
    private final float baseline;
    private final float extent;

    public ItemSizing(final IntrinsicSizing sizing,
                      final boolean widthDefinite,
                      final float width,
                      final boolean heightDefinite,
                      final float height,
                      final boolean widthAutoDefinite,
                      final float minWidth,
                      final boolean heightAutoDefinite,
                      final float minHeight,
                      final boolean maxWidthDefinite,
                      final float maxHeight,
                      final boolean maxWidthFlag,
                      final float maxWidth,
                      final float baseline,
                      final float extent) {
        this.sizing = sizing;
        this.widthDefinite = widthDefinite;
        this.width = width;
        this.heightDefinite = heightDefinite;
        this.height = height;
        this.widthAutoDefinite = widthAutoDefinite;
        this.minWidth = minWidth;
        this.heightAutoDefinite = heightAutoDefinite;
        this.minHeight = minHeight;
        this.maxWidthDefinite = maxWidthDefinite;
        this.maxHeight = maxHeight;
        this.maxWidthFlag = maxWidthFlag;
        this.maxWidth = maxWidth;
        this.baseline = baseline;
        this.extent = extent;
    }

    public IntrinsicSizing getSizing() {
        return sizing;
    }

    public boolean isMinContent() {
        return sizing == IntrinsicSizing.MIN_CONTENT;
    }

    public boolean isMaxContent() {
        return sizing == IntrinsicSizing.MAX_CONTENT;
    }

    public boolean isLayout() {
        return sizing == IntrinsicSizing.LAYOUT;
    }

    public boolean isWidthDefinite() {
        return widthDefinite;
    }

    public float getWidth() {
        return width;
    }

    public boolean isHeightDefinite() {
        return heightDefinite;
    }

    public float getHeight() {
        return height;
    }

    /**
     * true reads the height and false the width.
     */
    public boolean isDefinite(final boolean columnAxis) {
        return (columnAxis ? isHeightDefinite() : isWidthDefinite());
    }

    public float getSize(final boolean columnAxis) {
        return (columnAxis ? getHeight() : getWidth());
    }

    /**
     * Unlike isDefinite, true reads the width side: the result is definite when the width is
     * definite or widthAutoDefinite is set.
     */
    public boolean isMinDefinite(final boolean columnAxis) {
        if (columnAxis) {
            return (isWidthDefinite() || widthAutoDefinite);
        }
        else {
            return (isHeightDefinite() || heightAutoDefinite);
        }
    }

    /**
     * true gives the larger of width and minWidth (e.g. width 50 and minWidth 80 give 80), and
     * false does the same for height. The size is used whether or not it is definite.
     */
    public float getMinSize(final boolean columnAxis) {
        if (columnAxis) {
            return Math.max(getWidth(), minWidth);
        }
        else {
            return Math.max(getHeight(), minHeight);
        }
    }

    /**
     * true reads heightAutoDefinite and false reads widthAutoDefinite.
     */
    public boolean getDefiniteFlag(final boolean columnAxis) {
        return (columnAxis ? heightAutoDefinite : widthAutoDefinite);
    }

    /**
     * true gives minHeight and false gives minWidth.
     */
    public float getMinLimit(final boolean columnAxis) {
        return (columnAxis ? minHeight : minWidth);
    }

    /**
     * true reads maxWidthFlag and false reads maxWidthDefinite, matching the pairing in
     * getMaxSize.
     */
    public boolean getMaxDefinite(final boolean columnAxis) {
        return (columnAxis ? maxWidthFlag : maxWidthDefinite);
    }

    /**
     * true gives maxWidth and false gives maxHeight.
     */
    public float getMaxSize(final boolean columnAxis) {
        return (columnAxis ? maxWidth : maxHeight);
    }

    /**
     * Returns the baseline value given to the constructor; getMinimumHeight likewise returns
     * extent.
     */
    public float getMinimumWidth() {
        return baseline;
    }

    public float getMinimumHeight() {
        return extent;
    }

    /**
     * Copies every value and marks the height definite; the receiver is unchanged.
     */
    public ItemSizing withHeight(final float height) {
        return new ItemSizing(sizing,
                widthDefinite, width,
                true, height,
                widthAutoDefinite, minWidth,
                heightAutoDefinite, minHeight,
                maxWidthDefinite, maxHeight,
                maxWidthFlag, maxWidth,
                baseline, extent);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[");
        sb.append("sizing=").append(sizing);
        sb.append(", ");
        sb.append("width=").append(getWidth()).append(" (").append(isWidthDefinite() ? "definite" : "indefinite").append(")");
        sb.append(", ");
        sb.append("height=").append(getHeight()).append(" (").append(isHeightDefinite() ? "definite" : "indefinite").append(")");
        sb.append("]");
        return sb.toString();
    }
}
