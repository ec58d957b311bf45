package com.dallator.xml.core.view.css.border;

import com.dallator.css.CSSPropertyConstantsUtil;

/**
 * Record to store the border line styles of a box. Boxes have line styles for
 * each side of the border, that means there are
 * {@link #getTop() top}, {@link #getLeft() left}, {@link #getBottom() bottom}
 * and {@link #getRight() right} border styles. The styles are CSS property
 * codes; the default code 1 is used for sides that are not set.
 */
public class BorderStyles
{

    /**
     * Code 1 is the default and marks a side as unset.
     */
    private short top = 1;
    private short right = 1;
    private short bottom = 1;
    private short left = 1;

    public BorderStyles()
    {
    }

    /**
     * Create a new border style object using the same style on all 4 sides.
     *
     * @param style the border style on all 4 sides
     */
    public BorderStyles(short style)
    {
        setAll(style);
    }

    /**
     * Create a new border style object using all given style values.
     *
     * @param styleTop the top border style
     * @param styleBottom the bottom border style
     * @param styleLeft the left border style
     * @param styleRight the right border style
     * @see #of(short, short, short, short)
     */
    public BorderStyles(short styleTop, short styleBottom, short styleLeft, short styleRight)
    {
        setSides(styleTop, styleBottom, styleLeft, styleRight);
    }

    /**
     * Copy constructor with keeping the source unmodified.
     *
     * @param borderStyles the object to copy
     * @see #copyFrom(BorderStyles)
     */
    public BorderStyles(BorderStyles borderStyles)
    {
        copyFrom(borderStyles);
    }

    public void setTop(short pTop)
    {
        this.top = pTop;
    }

    public short getTop()
    {
        return this.top;
    }

    public void setBottom(short pBottom)
    {
        this.bottom = pBottom;
    }

    public short getBottom()
    {
        return this.bottom;
    }

    public void setLeft(short pLeft)
    {
        this.left = pLeft;
    }

    public short getLeft()
    {
        return this.left;
    }

    public void setRight(short pRight)
    {
        this.right = pRight;
    }

    public short getRight()
    {
        return this.right;
    }

    /**
     * Set the same style on all sides.
     *
     * @param style all styles
     */
    public void setAll(short style)
    {
        this.top = style;
        this.right = style;
        this.bottom = style;
        this.left = style;
    }

    /**
     * Set individual styles on the 4 sides.
     *
     * @param styleTop the top border style
     * @param styleBottom the bottom border style
     * @param styleLeft the left border style
     * @param styleRight the right border style
     */
    public void setSides(short styleTop, short styleBottom, short styleLeft, short styleRight)
    {
        this.top = styleTop;
        this.bottom = styleBottom;
        this.left = styleLeft;
        this.right = styleRight;
    }

    /**
     * Overwrite this object with the styles form a given source. If the source
     * is <code>null</code>, all sides are reset to the default style 1.
     *
     * @param borderStyles the style source
     */
    public void copyFrom(BorderStyles borderStyles)
    {
        if (borderStyles != null) {
            this.top = borderStyles.top;
            this.right = borderStyles.right;
            this.bottom = borderStyles.bottom;
            this.left = borderStyles.left;
        } else {
            this.top = 1;
            this.right = 1;
            this.bottom = 1;
            this.left = 1;
        }
    }

    /**
     * Check if at least one side has a style other than the default.
     *
     * @return is at least one side not the default style 1?
     */
    public boolean isStyled()
    {
        return ((this.top != 1)
                || (this.right != 1)
                || (this.bottom != 1)
                || (this.left != 1));
    }

    /**
     * Check if this object has sides with the default style. These sides must be
     * completed by individual lookup.
     *
     * @return at least one side is not set
     */
    public boolean hasUnset()
    {
        // Not the inverse of isStyled: a mix of set and unset sides makes both true.
        return ((this.top == 1)
                || (this.right == 1)
                || (this.bottom == 1)
                || (this.left == 1));
    }

    /**
     * Change all sides that have the default border style.
     *
     * @param beBelowStyle the style to use for incomplete sides
     */
    public void fillUnset(short beBelowStyle)
    {
        if (this.top == 1) {
            this.top = beBelowStyle;
        }
        if (this.right == 1) {
            this.right = beBelowStyle;
        }
        if (this.bottom == 1) {
            this.bottom = beBelowStyle;
        }
        if (this.left == 1) {
            this.left = beBelowStyle;
        }
    }

    @Override
    public Object clone()
    {
        // Returns a copy of this object; it does not go through Object.clone.
        return new BorderStyles(this);
    }

    /**
     * Change border styles so that our graphic implementation can handle them.
     */
    public void normalize()
    {
        // Each side maps to a style code the painter can draw.
        this.top = normalizeValue(this.top);
        this.right = normalizeValue(this.right);
        this.bottom = normalizeValue(this.bottom);
        this.left = normalizeValue(this.left);
    }

    /**
     * Map one style code onto the one used for painting.
     *
     * @param value the style code to check
     * @return 197 for 198; 196 for 199; otherwise the value itself
     */
    private short normalizeValue(short value)
    {
        if (value == 198) {
            return 197;
        } else if (value == 199) {
            return 196;
        } else {
            return value;
        }
    }

    /**
     * Construct and return a {@link BorderStyles} object for the argument styles.
     * If all sides have the default style 1, return {@code null}.
     *
     * @param styleTop top border style
     * @param styleBottom bottom border style
     * @param styleLeft left border style
     * @param styleRight right border style
     * @return the new object or {@code null} if all sides have the default style
     */
    public static BorderStyles of(short styleTop, short styleBottom, short styleLeft, short styleRight)
    {
        // Returns null when all sides are default, so callers must handle null.
        if ((styleTop == 1)
                && (styleBottom == 1)
                && (styleLeft == 1)
                && (styleRight == 1)) {
            return null;
        } else {
            return new BorderStyles(styleTop, styleBottom, styleLeft, styleRight);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append("[top=");
        builder.append(CSSPropertyConstantsUtil.getCSSStringValue(this.top));
        builder.append(",right=");
        builder.append(CSSPropertyConstantsUtil.getCSSStringValue(this.right));
        builder.append(",bottom=");
        builder.append(CSSPropertyConstantsUtil.getCSSStringValue(this.bottom));
        builder.append(",left=");
        builder.append(CSSPropertyConstantsUtil.getCSSStringValue(this.left));
        builder.append("]");
        return builder.toString();
    }

}
