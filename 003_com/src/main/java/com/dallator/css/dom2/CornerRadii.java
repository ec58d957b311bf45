/*
 * Immutable value holding three corner radii, each a pair of width and height floats; all fields
 * are final and set once by the constructors.
 */
package com.dallator.css.dom2;

public class CornerRadii {
    public static class Radius {
        public final float width;
        public final float height;

        public Radius(float widthPx, float heightPx) {
            width = widthPx;
            height = heightPx;
        }
    }

    public final Radius first;
    public final Radius second;
    public final Radius third;

    public CornerRadii(Radius first, Radius second, Radius third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
