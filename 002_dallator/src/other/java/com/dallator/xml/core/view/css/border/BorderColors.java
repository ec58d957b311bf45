/*
 * Holds one mutable color for each box side, where null means the side is unset. fillDefaults
 * replaces only the unset sides. hasColor and hasUncoloredSide test all four sides through
 * ArrowPainter.isVisible. The copy constructor and clone copy the four color references.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.ArrowPainter;

import java.awt.Color;

/**
 * <code>{@link BorderColors}</code> border color specification for a box.
 */
public class BorderColors {

    private Color top;
    private Color right;
    private Color bottom;
    private Color left;

    public BorderColors() {
        super();
    }

    public BorderColors(final Color c) {
        super();
        setAll(c);
    }

    public BorderColors(final BorderColors other) {
        super();
        copyFrom(other);
    }

    public void setTop(final Color top) {
        this.top = top;
    }

    public Color getTop() {
        return top;
    }

    public void setBottom(final Color bottom) {
        this.bottom = bottom;
    }

    public Color getBottom() {
        return bottom;
    }

    public void setLeft(final Color left) {
        this.left = left;
    }

    public Color getLeft() {
        return left;
    }

    public void setRight(final Color right) {
        this.right = right;
    }

    public Color getRight() {
        return right;
    }

    public void setAll(final Color c) {
        top = c;
        right = c;
        bottom = c;
        left = c;
    }

    /**
     * Copies the references directly; a null argument throws NullPointerException.
     */
    public void copyFrom(final BorderColors other) {
        top = other.top;
        right = other.right;
        bottom = other.bottom;
        left = other.left;
    }

    public boolean hasColor() {
        // True as soon as any one side is visible.
        return ArrowPainter.isVisible(top) || ArrowPainter.isVisible(bottom) || ArrowPainter.isVisible(left)
                || ArrowPainter.isVisible(right);
    }

    public boolean hasUncoloredSide() {
        // True if at least one side is not visible, so a box can have both a color and an
        // uncolored side.
        return !ArrowPainter.isVisible(top) || !ArrowPainter.isVisible(bottom) || !ArrowPainter.isVisible(left)
                || !ArrowPainter.isVisible(right);
    }

    /**
     * Only null sides take the default; a side set to an invisible color keeps it.
     */
    public void fillDefaults(final Color defaultColor) {
        if (top == null) {
            top = defaultColor;
        }
        if (right == null) {
            right = defaultColor;
        }
        if (bottom == null) {
            bottom = defaultColor;
        }
        if (left == null) {
            left = defaultColor;
        }
    }

    /**
     * Builds the copy through the copy constructor instead of Object.clone.
     */
    @Override
    public Object clone() {
        return new BorderColors(this);
    }
}
