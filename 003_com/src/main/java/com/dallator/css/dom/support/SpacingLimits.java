/*
 * Bundles a start value and an end value with three groups of factors read from the resolver's
 * corner radii. Each group holds the width and the height divided by 100, plus the smaller and
 * larger of the two. The five factor methods pass their arguments to the matching ValueResolver
 * computation and fall back to fixed numbers when there is no resolver. All fields are final and
 * set once in the constructor.
 */
package com.dallator.css.dom.support;

import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom2.CornerRadii;
import com.dallator.css.dom2.ValueResolver;

/**
 * Holds a pair of values together with factors taken from the resolver's corner radii
 * (percentages turned into factors); all factors are 1 when no radii are available.
 */
public final class SpacingLimits {

    /**
     * May be null; the factor methods check it on each call.
     */
    private final ValueResolver metrics;

    public final float dFirst, dSecond, dMin, dMax;
    public final float cFirst, cSecond, cMin, cMax;
    public final float bFirst, bSecond, bMin, bMax;

    public final CssValueExt startValue, endValue;

    /**
     * radii.first, radii.second and radii.third fill the d, c and b groups, in that order.
     */
    public SpacingLimits(CssValueExt startValue, CssValueExt endValue, ValueResolver metrics) {
        this.startValue = startValue;
        this.endValue = endValue;
        this.metrics = metrics;

        // A resolver without corner radii leaves every group at 1, while the factor methods still
        // delegate to that resolver.
        CornerRadii radii = metrics != null ? metrics.getCornerRadii() : null;
        if (radii != null) {
            // One percent of each area's width and height: a width of 25 and a height of 75 give dFirst 0.25,
            // dSecond 0.75, dMin 0.25, dMax 0.75.
            dFirst = radii.first.width / 100.0F;
            dSecond = radii.first.height / 100.0F;
            dMin = Math.min(dSecond, dFirst);
            dMax = Math.max(dSecond, dFirst);

            // Follows the same scheme as the first group: a width of 50 and a height of 10 give
            // cFirst 0.5, cSecond 0.1, cMin 0.1 and cMax 0.5.
            cFirst = radii.second.width / 100.0F;
            cSecond = radii.second.height / 100.0F;
            cMin = Math.min(cSecond, cFirst);
            cMax = Math.max(cSecond, cFirst);

            bFirst = radii.third.width / 100.0F;
            bSecond = radii.third.height / 100.0F;
            bMin = Math.min(bSecond, bFirst);
            bMax = Math.max(bSecond, bFirst);
        } else {
            dFirst = dSecond = dMin = dMax = 1f;
            cFirst = cSecond = cMin = cMax = 1f;
            bFirst = bSecond = bMin = bMax = 1f;
        }
    }

    /**
     * Each factor method has its own fallback when there is no resolver: 0.5 for the first two, 1
     * for the third, 2/3 for the fourth and 1.1 for the fifth. None of these fallbacks depends on
     * the radius fields.
     */
    public float firstFactor(CssValueExt border, CssValueExt borderWidth, CssValueExt borderHeight, CssValueExt top, CssValueExt padding) {
        return metrics != null ? metrics.computeCornerWidth(border, borderWidth, borderHeight, top, padding) : 0.5f;
    }

    public float secondFactor(CssValueExt border, CssValueExt borderWidth, CssValueExt borderHeight, CssValueExt top, CssValueExt padding) {
        return metrics != null ? metrics.computeCornerHeight(border, borderWidth, borderHeight, top, padding) : 0.5f;
    }

    public float thirdFactor(CssValueExt border, CssValueExt borderWidth, CssValueExt borderHeight, CssValueExt top, CssValueExt padding) {
        return metrics != null ? metrics.computeEdgeWidth(border, borderWidth, borderHeight, top, padding) : 1f;
    }

    public float fourthFactor(CssValueExt border, CssValueExt borderWidth, CssValueExt borderHeight, CssValueExt top, CssValueExt padding) {
        return metrics != null ? metrics.computeEdgeHeight(border, borderWidth, borderHeight, top, padding) : 2/3f;
    }

    public float fifthFactor(CssValueExt border, CssValueExt borderWidth, CssValueExt borderHeight, CssValueExt top, CssValueExt padding) {
        return metrics != null ? metrics.computeRadius(border, borderWidth, borderHeight, top, padding) : 1.1f;
    }

}
