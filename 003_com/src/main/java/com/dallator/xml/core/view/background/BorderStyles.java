/*
 * Mutable set of four border style keywords, one per side, all starting as NONE. The four-argument
 * constructor, setEach and of take sides in top, bottom, left, right order, while setAll, copyFrom
 * and the queries treat every side alike. NONE is compared by identity throughout.
 */
package com.dallator.xml.core.view.background;

import com.dallator.css.CssKeyword;

import static com.dallator.css.CssKeyword.GROOVE;
import static com.dallator.css.CssKeyword.INSET;
import static com.dallator.css.CssKeyword.NONE;
import static com.dallator.css.CssKeyword.OUTSET;
import static com.dallator.css.CssKeyword.RIDGE;

public class BorderStyles {

    private CssKeyword top = CssKeyword.NONE;
    private CssKeyword right = CssKeyword.NONE;
    private CssKeyword bottom = CssKeyword.NONE;
    private CssKeyword left = CssKeyword.NONE;

    public BorderStyles() {
    }

    public BorderStyles(CssKeyword style) {
        setAll(style);
    }

    public BorderStyles(CssKeyword top, CssKeyword bottom, CssKeyword left, CssKeyword right) {
        setEach(top, bottom, left, right);
    }

    public BorderStyles(BorderStyles src) {
        copyFrom(src);
    }

    public void setTop(CssKeyword style) {
        this.top = style;
    }

    public CssKeyword getTop() {
        return top;
    }

    public void setBottom(CssKeyword style) {
        this.bottom = style;
    }

    public CssKeyword getBottom() {
        return bottom;
    }

    public void setLeft(CssKeyword style) {
        this.left = style;
    }

    public CssKeyword getLeft() {
        return left;
    }

    public void setRight(CssKeyword style) {
        this.right = style;
    }

    public CssKeyword getRight() {
        return right;
    }

    public void setAll(CssKeyword all) {
        top = all;
        right = all;
        bottom = all;
        left = all;
    }

    public void setEach(CssKeyword top, CssKeyword bottom, CssKeyword left, CssKeyword right) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
    }

    /**
     * A null source resets every side to NONE instead of failing.
     */
    public void copyFrom(BorderStyles src) {
        if (src != null) {
            top = src.top;
            right = src.right;
            bottom = src.bottom;
            left = src.left;
        } else {
            top = NONE;
            right = NONE;
            bottom = NONE;
            left = NONE;
        }
    }

    /**
     * hasStyle and hasNone are not opposites: with one non-NONE side and three NONE sides, both
     * return true.
     */
    public boolean hasStyle() {
        return top != NONE || right != NONE || bottom != NONE || left != NONE;
    }

    public boolean hasNone() {
        return top == NONE || right == NONE || bottom == NONE || left == NONE;
    }

    /**
     * Replaces only the sides that are NONE, so styles already set are kept, and filling with NONE
     * changes nothing.
     */
    public void fillDefaults(CssKeyword fill) {
        if (top == NONE) {
            top = fill;
        }
        if (right == NONE) {
            right = fill;
        }
        if (bottom == NONE) {
            bottom = fill;
        }
        if (left == NONE) {
            left = fill;
        }
    }

    /**
     * Copies through the copy constructor rather than Object.clone, giving a separate BorderStyles
     * with the same four keywords.
     */
    public Object clone() {
        return new BorderStyles(this);
    }

    /**
     * Rewrites each side through mapInsetOutset: INSET becomes RIDGE, OUTSET becomes GROOVE and
     * other keywords stay. A second call changes nothing, since no INSET or OUTSET is left.
     */
    public void resolveInset() {
        top = mapInsetOutset(top);
        right = mapInsetOutset(right);
        bottom = mapInsetOutset(bottom);
        left = mapInsetOutset(left);
    }

    private CssKeyword mapInsetOutset(CssKeyword style) {
        if (style == INSET) {
            return RIDGE;
        } else if (style == OUTSET) {
            return GROOVE;
        } else {
            return style;
        }
    }

    /**
     * A null result stands for all four sides being NONE. Otherwise a new instance with the given
     * sides is returned.
     */
    static public BorderStyles of(CssKeyword top, CssKeyword bottom, CssKeyword left, CssKeyword right) {
        if (top != NONE || bottom != NONE || left != NONE || right != NONE) {
            return new BorderStyles(top, bottom, left, right);
        }
        return null;
    }

    /**
     * Lists the sides clockwise from top, unlike the order of the constructor arguments.
     */
    public String toString() {
        StringBuilder line = new StringBuilder();
        line.append(getClass().getSimpleName());
        line.append("[top=");
        line.append(top);
        line.append(",right=");
        line.append(right);
        line.append(",bottom=");
        line.append(bottom);
        line.append(",left=");
        line.append(left);
        line.append("]");
        return line.toString();
    }
}
