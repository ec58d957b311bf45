/*
 * Immutable snapshot of one grid item's sizing inputs: the sizing mode, a writing mode, width and
 * height with their definiteness, optional min and max limits, and padding. The dimension-keyed
 * getters translate a grid axis into a physical one. When the requested axis (true for columns)
 * matches whether the writing mode is horizontal, the width values are used; otherwise the height
 * values are used. clampTo is the only way to derive a changed copy, and it changes only the
 * height.
 */
package com.dallator.xml.core.view.grid;

import com.dallator.xml.core.view.flex.FlexFormattingContext.SizingMode;
import com.dallator.xml.core.view.layout.WritingMode;

final class ItemSizing {
    /**
     * The sizing mode; isMinContent, isMaxContent and isLayout compare it by identity.
     */
    private final SizingMode writingMode;
    private final WritingMode direction;

    private final boolean widthDefinite;
    private final float width;

    private final boolean heightDefinite;
    private final float height;

    /**
     * Flag paired with widthMin. getMinSize uses widthMin whether or not this flag is set, while
     * clampTo checks the height counterpart before it applies heightMin.
     */
    private final boolean widthFlag;
    private final float widthMin;

    private final boolean heightFlag;
    private final float heightMin;

    /**
     * Flag paired with widthMax. Only clampTo reads the max flags to decide whether a limit
     * applies, and only for the height.
     */
    private final boolean widthMaxFlag;
    private final float widthMax;

    private final boolean heightMaxFlag;
    private final float heightMax;

    private final float paddingWidth;
    private final float paddingHeight;

    public ItemSizing(SizingMode writingMode, WritingMode direction,
                      boolean widthDefinite, float width,
                      boolean heightDefinite, float height,

                      boolean widthFlag, float widthMin,
                      boolean heightFlag, float heightMin,

                      boolean widthMaxFlag, float widthMax,
                      boolean heightMaxFlag, float heightMax,

                      float paddingWidth, float paddingHeight) {
        this.writingMode = writingMode;
        this.direction = direction;

        this.widthDefinite = widthDefinite;
        this.width = width;

        this.heightDefinite = heightDefinite;
        this.height = height;

        this.widthFlag = widthFlag;
        this.widthMin = widthMin;
        this.heightFlag = heightFlag;
        this.heightMin = heightMin;

        this.widthMaxFlag = widthMaxFlag;
        this.widthMax = widthMax;
        this.heightMaxFlag = heightMaxFlag;
        this.heightMax = heightMax;

        this.paddingWidth = paddingWidth;
        this.paddingHeight = paddingHeight;
    }

    public SizingMode getSizing() {
        return writingMode;
    }

    public boolean isMinContent() {
        return writingMode == SizingMode.MIN_CONTENT;
    }

    public boolean isMaxContent() {
        return writingMode == SizingMode.MAX_CONTENT;
    }

    public boolean isLayout() {
        return writingMode == SizingMode.LAYOUT;
    }

    public WritingMode getDirection() {
        return direction;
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
     * For a horizontal writing mode the column axis maps to width and the row axis to height. For
     * a vertical one the mapping swaps, so isDefinite(true) reports whether the height is
     * definite.
     */
    public boolean isDefinite(boolean columnDimension) {
        boolean directionDimension = direction.isHorizontal();
        if (columnDimension != directionDimension) {
            return isHeightDefinite();
        }
        return isWidthDefinite();
    }

    public float getSize(boolean columnDimension) {
        boolean directionDimension = direction.isHorizontal();
        if (columnDimension != directionDimension) {
            return getHeight();
        }
        return getWidth();
    }

    /**
     * True when the size on the chosen axis is definite or carries the min flag.
     */
    public boolean hasFlagged(boolean columnDimension) {
        boolean directionDimension = direction.isHorizontal();
        if (columnDimension == directionDimension) {
            return isWidthDefinite() || widthFlag;
        }
        return isHeightDefinite() || heightFlag;
    }

    /**
     * Larger of the size and the min value on that axis, e.g. width 40 with widthMin 60 gives 60.
     * Neither the min flag nor definiteness is consulted, so an indefinite size still takes part.
     */
    public float getMinSize(boolean columnDimension) {
        boolean directionDimension = direction.isHorizontal();
        if (columnDimension == directionDimension) {
            return Math.max(getWidth(), widthMin);
        }
        return Math.max(getHeight(), heightMin);
    }

    /**
     * This getter and the three after it use the same axis mapping as getSize, and each returns
     * the raw flag or value without combining it with anything.
     */
    public boolean getFlagged(boolean columnDimension) {
        boolean directionDimension = direction.isHorizontal();
        if (columnDimension != directionDimension) {
            return heightFlag;
        }
        return widthFlag;
    }

    public float getMinValue(boolean columnDimension) {
        boolean directionDimension = direction.isHorizontal();
        if (columnDimension != directionDimension) {
            return heightMin;
        }
        return widthMin;
    }

    public boolean isMaxFlagged(boolean columnDimension) {
        boolean directionDimension = direction.isHorizontal();
        if (columnDimension != directionDimension) {
            return heightMaxFlag;
        }
        return widthMaxFlag;
    }

    public float getMaxValue(boolean columnDimension) {
        boolean directionDimension = direction.isHorizontal();
        if (columnDimension != directionDimension) {
            return heightMax;
        }
        return widthMax;
    }

    public float getPaddingWidth() {
        return paddingWidth;
    }

    public float getPaddingHeight() {
        return paddingHeight;
    }

    /**
     * Returns a copy whose height is the given value after clamping, marked definite; all other
     * fields carry over unchanged. The max is applied before the min, so the min wins when the two
     * conflict. With heightMax 100 and heightMin 120, an input of 150 becomes 100 and then 120.
     * With min 20 and max 100, an input of 10 gives 20.
     */
    public ItemSizing clampTo(float height) {
        // only the height is clamped
        if (heightMaxFlag) {
            height = Math.min(height, heightMax);
        }
        if (heightFlag) {
            height = Math.max(height, heightMin);
        }

        // The height is marked definite whatever the definiteness of the original height was.
        return new ItemSizing(writingMode, direction,
                widthDefinite, width,
                true, height,
                widthFlag, widthMin,
                heightFlag, heightMin,
                widthMaxFlag, widthMax,
                heightMaxFlag, heightMax,
                paddingWidth, paddingHeight);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[");
        sb.append("sizing=");
        sb.append(writingMode);
        sb.append(", width=");
        sb.append(getWidth());
        sb.append(" (");
        sb.append(isWidthDefinite() ? "definite" : "indefinite");
        sb.append(")");
        sb.append(", height=");
        sb.append(getHeight());
        sb.append(" (");
        sb.append(isHeightDefinite() ? "definite" : "indefinite");
        sb.append(")");
        sb.append("]");
        return sb.toString();
    }
}
