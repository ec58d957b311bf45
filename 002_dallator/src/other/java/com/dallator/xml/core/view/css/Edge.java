package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

import java.awt.Rectangle;

/**
 * Holds one length per side of a box, used for margin, border or padding depending on direction.
 */
public class Edge {

    public final CssLength top;
    public final CssLength right;
    public final CssLength bottom;
    public final CssLength left;
    /**
     * Selects the property-name row used by applyStyle; must be a valid index into the direction
     * table.
     */
    public short direction;

    public static final short TOP = 0;
    public static final short RIGHT = 1;
    public static final short BOTTOM = 2;
    public static final short LEFT = 3;
    public static final short UNSET = -1;

    public static final short ZERO_VALUE = 0;

    public static final short SIDE_LIMIT = 4;
    public static final short EXTENDED_LIMIT = 5;
    public static final short SIDE_COUNT = 3;

    private static final String directionPropertyNames[][] = ComputedCSSStyleDeclarationStatics.DIRECTION_PROPERTYNAMES_ALL;

    public Edge(short direction) {
        top = new CssLength();
        right = new CssLength();
        bottom = new CssLength();
        left = new CssLength();
        // The UNSET store is overwritten on the next line, so direction always ends as the
        // argument.
        this.direction = UNSET;
        this.direction = direction;
    }

    /**
     * Returns a new rectangle with the given rectangle expanded by the margins
     * of this margin edge instance.
     * 
     * @param insideRect the rectangle inside the edge.
     * @return a new rectangle that contains the given inside rectangle and
     *         margins specified by this instance.
     */

    public Rectangle expand(Rectangle insideRect) {
        // Grows the rectangle outward; for left 2, top 3, right 4, bottom 5, (10,10,100,50)
        // becomes (8,7,106,58).
        return new Rectangle(insideRect.x - left.pixels, insideRect.y - top.pixels, insideRect.width + left.pixels + right.pixels, insideRect.height + top.pixels + bottom.pixels);
    }

    /**
     * Contracts the given rectangle inside the edge.
     * 
     * @param outsideRect the rectangle that contains the returned content rect.
     * @return a new rectangle that fits inside the given rectangle.
     */

    public Rectangle contract(Rectangle outsideRect) {
        Rectangle insideRect = new Rectangle();
        contractInto(outsideRect, insideRect);
        return insideRect;
    }

    /**
     * Contracts the given source rectangle inside this edge and copies the
     * result into the given target rectangle.
     * 
     * @param src rectangle to contract.
     * @param tgt rectangle to receive contracted values.
     */

    public void contractInto(Rectangle src, Rectangle tgt) {
        if ((src != null) && (tgt != null)) {
            // Shrinks inward; width and height can go negative when the edge is wider than the
            // source. Does nothing if either rectangle is null.
            tgt.setBounds(src.x + left.pixels, src.y + top.pixels, src.width - right.pixels - left.pixels, src.height - bottom.pixels - top.pixels);
        }
    }

    /**
     * Applies the style values of all four sides of the edge.
     * 
     * @param style Style to draw information from.
     */

    void applyStyle(CSSStyleDeclarationImpl style, int parentFontSize, float rootFontSize) {
        // Side indices TOP..LEFT (0..3) pick the property name within the row for this direction.
        String directionPropertyName[] = directionPropertyNames[direction];
        applySide(top, style, directionPropertyName, TOP, parentFontSize, rootFontSize);
        applySide(right, style, directionPropertyName, RIGHT, parentFontSize, rootFontSize);
        applySide(bottom, style, directionPropertyName, BOTTOM, parentFontSize, rootFontSize);
        applySide(left, style, directionPropertyName, LEFT, parentFontSize, rootFontSize);
    }

    void applySide(CssLength side, CSSStyleDeclarationImpl style, String directionPropertyName[], short direction, int parentFontSize,
            float rootFontSize) {
        side.apply(style, directionPropertyName[direction], parentFontSize, rootFontSize);
    }

    /**
     * Sets all sides to given value.
     * 
     * @param value new value for all sides.
     */
    void setUniform(int value) {
        setMargins(value, value);
    }

    /**
     * Horizontal value goes to left and right, vertical value to top and bottom.
     */
    void setMargins(int hori, int vert) {
        top.setAbsolute((float) vert);
        bottom.setAbsolute((float) vert);
        right.setAbsolute((float) hori);
        left.setAbsolute((float) hori);
    }

    /**
     * Sets all sides to the given value.
     * 
     * @param value edges value.
     */

    public void setAll(float value) {
        top.setValue(value);
        right.setValue(value);
        bottom.setValue(value);
        left.setValue(value);
    }

    public void reset() {
        setAll(0F);
    }

    public void clearValues() {
        top.clear();
        right.clear();
        bottom.clear();
        left.clear();
    }

    /**
     * Checks if all values for this edge are set to zero.
     * 
     * @return <code>true</code> if no edge is set, <code>false</code>
     *         if an edge is set differently than zero.
     */
    public boolean isZero() {
        // True only when all four sides have type ZERO_VALUE.
        return !((top.getType() != Edge.ZERO_VALUE) || (right.getType() != Edge.ZERO_VALUE) || (bottom.getType() != Edge.ZERO_VALUE) || (left.getType() != Edge.ZERO_VALUE));
    }

    /**
     * Checks if either value for this edge is set to zero.
     * 
     * @return <code>true</code> if at lease one edge value is zero, <code>false</code>
     *         if all edges are set differently than zero.
     */
    public boolean hasZero() {
        return (top.getType() == Edge.ZERO_VALUE)
                || (right.getType() == Edge.ZERO_VALUE)
                || (bottom.getType() == Edge.ZERO_VALUE)
                || (left.getType() == Edge.ZERO_VALUE);
    }

    /**
     * Sets the given value on all sides that are not set.
     * 
     * @param value the value for the unset sides.
     */

    public void fillUnset(float value) {
        // Only sides whose type is ZERO_VALUE receive the value; sides already set keep theirs.
        if (top.getType() == Edge.ZERO_VALUE) {
            top.setValue(value);
        }
        if (right.getType() == Edge.ZERO_VALUE) {
            right.setValue(value);
        }
        if (bottom.getType() == Edge.ZERO_VALUE) {
            bottom.setValue(value);
        }
        if (left.getType() == Edge.ZERO_VALUE) {
            left.setValue(value);
        }
    }

    @Override
    public String toString() {
        return "Edge(" + top + "/" + right + "/" + bottom + "/" + left + ")";
    }

    @Override
    public Object clone() {
        // Sides are copied value by value so the clone shares no CssLength with this edge.
        Edge theClone = new Edge(direction);
        theClone.top.copyFrom(top);
        theClone.right.copyFrom(right);
        theClone.bottom.copyFrom(bottom);
        theClone.left.copyFrom(left);
        return theClone;
    }

} // end of class Edge
