/*
 * Mutable bag of paint settings for a box: visibility flags, bounds, per-side offsets and insets,
 * opacity, corner radii, border styles and colors, a corner clipper and a transform.
 */
package com.dallator.xml.core.view.background;

import com.dallator.xml.core.util.FloatRect;

import java.awt.geom.AffineTransform;

final public class PaintStyle {
    public boolean showBorder;
    public boolean showBackground;
    public FloatRect bounds;

    public float topOffset;
    public float rightOffset;
    public float bottomOffset;
    public float leftOffset;

    public float topInset;
    public float rightInset;
    public float bottomInset;
    public float leftInset;

    public float opacity = -1f;
    public boolean hasClip;
    public BorderRadii metrics;
    public BorderStyles borders;
    public BorderColors outline;
    public CornerClipper shape;
    public AffineTransform transform;

    public PaintStyle() {
    }

    /**
     * Deep-copies bounds, radii, border styles, outline and transform, so the copy can be edited
     * without touching the source. The corner clipper field shape is not copied and stays null.
     * PaintShapes.buildShapes relies on the deep copy when it reshapes bounds and radii per
     * fragment.
     */
    public PaintStyle(PaintStyle source) {
        this();

        showBorder = source.showBorder;
        showBackground = source.showBackground;
        topOffset = source.topOffset;
        rightOffset = source.rightOffset;
        bottomOffset = source.bottomOffset;
        leftOffset = source.leftOffset;
        topInset = source.topInset;
        rightInset = source.rightInset;
        bottomInset = source.bottomInset;
        leftInset = source.leftInset;
        opacity = source.opacity;

        hasClip = source.hasClip;

        bounds = source.bounds != null ? new FloatRect(source.bounds) : null;
        metrics = source.metrics != null ? new BorderRadii(source.metrics) : null;
        borders = source.borders != null ? new BorderStyles(source.borders) : null;
        outline = source.outline != null ? new BorderColors(source.outline) : null;

        transform = source.transform != null ? new AffineTransform(source.transform) : null;
    }
}
