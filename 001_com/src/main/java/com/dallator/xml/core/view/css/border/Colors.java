/*
 * Holds one color per edge, where null means that edge has no color set. Callers can test
 * hasAnyColor or containsDisabledColor and fill the gaps with ensureColor; the copy constructor,
 * setColors(Colors) and clone copy all four references.
 */
package com.dallator.xml.core.view.css.border;

import java.awt.Color;

/**
 * A border Colors container specifying a color for each of four edges.
 */
public class Colors {
    private Color top, right, bottom, left;

    public Colors () {
    }

    public Colors (Color color) {
      setColors (color);
    }

    public Colors (Colors other) {
      setColors (other);
    }


    public void setTopColor (Color topColor) {
      this.top = topColor;
    }

    public Color getTopColor () {
      return this.top;
    }

    public void setBottomColor (Color bottomColor) {
      this.bottom = bottomColor;
    }

    public Color getBottomColor () {
      return this.bottom;
    }

    public void setLeftColor (Color leftColor) {
      this.left = leftColor;
    }

    public Color getLeftColor () {
      return this.left;
    }

    public void setRightColor (Color rightColor) {
      this.right = rightColor;
    }

    public Color getRightColor () {
      return this.right;
    }

    public void setColors (Color color) {
      this.top = color;
      this.right = color;
      this.bottom = color;
      this.left = color;
    }

    /**
     * Throws NullPointerException on a null argument, because it reads the argument's fields
     * directly.
     */
    public void setColors (Colors colors) {
      this.top = colors.top;
      this.right = colors.right;
      this.bottom = colors.bottom;
      this.left = colors.left;
    }

    /**
     * True if at least one edge is set, while containsDisabledColor is true if at least one edge
     * is null; both are true for a partly set instance.
     */
    public boolean hasAnyColor () {
      return (this.top != null || this.bottom != null || this.left != null || this.right != null);
    }

    public boolean containsDisabledColor () {
      return (this.top == null || this.bottom == null || this.left == null || this.right == null);
    }

    // use some color for uninitialized sides
    public void ensureColor (Color fallBackColor) {
      // Only null edges are filled, so colors that are already set win over the fallback.
      if (top == null)
        top = fallBackColor;

      if (right == null)
        right = fallBackColor;

      if (bottom == null)
        bottom = fallBackColor;

      if (left == null)
        left = fallBackColor;
    }

    @Override
    public Object clone () {
      return new Colors(this);
    }
}
