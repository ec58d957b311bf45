package com.dallator.xml.core.view.css.flex;

/**
 * Per-item scratch state for one flex layout pass; FlexItem creates it lazily and drops it in
 * clearMetrics.
 */
class FlexItemMetrics
{

    /**
     * Caveat: {@link #hypotheticalSize} does not include outer surrounding
     * (border/padding).
     */
    public float hypotheticalSize;

    /**
     * The cached main size of the flex item.
     */
    public float frozenSize = 0;

    /**
     * Keeps track of how much the flex item grew.
     */
    public float contributionOffset = 0;

    /**
     * -1 marks a base size that has not been set yet.
     */
    public float crossBase = -1;

    public float mainBase = -1;

    public boolean laidOut = false;

    public boolean frozen = false;

    public boolean locked = false;
    
    /**
     * NaN until a minimum is computed; comparisons with NaN are always false, so callers must set
     * it before clamping.
     */
    public float minSize = Float.NaN;

    public float maxSize = Float.NaN;

    /**
     * The flex base size, valid once computed is set.
     */
    public float baseSize;

    public boolean computed = false;

    /**
     * NaN until the height of the item laid out for measuring is cached.
     */
    public float cachedHeight = Float.NaN;

    /**
     * Set while the item is laid out for measuring.
     */
    public boolean inLayout = false;

}
