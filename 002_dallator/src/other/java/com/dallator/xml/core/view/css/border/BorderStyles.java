/*
 * Holds one short style code for each box side, where the value 1 marks a side as default or
 * unset. fillDefaults replaces the sides still at 1. The two has methods test for any side that
 * differs from 1 or equals 1. getSide reads the sides by index.
 */
package com.dallator.xml.core.view.css.border;

/**
 * <code>{@link BorderStyles}</code> border style specification.
 */
public class BorderStyles {

    /**
     * Every side starts at 1, the same marker that fillDefaults and the has methods test.
     */
    private short top = 1;
    private short right = 1;
    private short bottom = 1;
    private short left = 1;

    public BorderStyles() {
        super();
    }

    public BorderStyles(final short style) {
        super();
        setAll(style);
    }

    public BorderStyles(final BorderStyles other) {
        copyFrom(other);
    }

    public void setTop(final short top) {
        this.top = top;
    }

    public short getTop() {
        return top;
    }

    public void setBottom(final short bottom) {
        this.bottom = bottom;
    }

    public short getBottom() {
        return bottom;
    }

    public void setLeft(final short left) {
        this.left = left;
    }

    public short getLeft() {
        return left;
    }

    public void setRight(final short right) {
        this.right = right;
    }

    public short getRight() {
        return right;
    }

    public void setAll(final short style) {
        top = style;
        right = style;
        bottom = style;
        left = style;
    }

    public void copyFrom(final BorderStyles other) {
        top = other.top;
        right = other.right;
        bottom = other.bottom;
        left = other.left;
    }

    public boolean hasNonDefault() {
        // True if any side differs from 1.
        return top != 1 || right != 1 || bottom != 1 || left != 1;
    }

    public boolean hasDefault() {
        // True if any side is still 1, so a mixed box can satisfy both this and hasNonDefault.
        return top == 1 || right == 1 || bottom == 1 || left == 1;
    }

    /**
     * Only sides still at 1 take the default, and styles set explicitly are kept.
     */
    public void fillDefaults(final short defaultStyle) {
        if (top == 1) {
            top = defaultStyle;
        }
        if (right == 1) {
            right = defaultStyle;
        }
        if (bottom == 1) {
            bottom = defaultStyle;
        }
        if (left == 1) {
            left = defaultStyle;
        }
    }

    /**
     * Index 0 is top, 1 right, 2 bottom and 3 left; any other index returns the default 1.
     */
    public short getSide(final int side) {
        switch (side) {
            case 0:
                return top;
            case 1:
                return right;
            case 2:
                return bottom;
            case 3:
                return left;
        }
        return 1;
    }

    @Override
    public Object clone() {
        return new BorderStyles(this);
    }

}
