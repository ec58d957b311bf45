/*
 * Holds the sizing state as public fields. hasResolvedSize treats a negative width or height as
 * not yet resolved, and min and max limits start as NaN.
 */
package com.dallator.xml.core.view.flex;

class FlexItemValues {

    public boolean mainAuto = false;
    public boolean crossAuto = false;
    public float marginTotal;

    public float grow = 0.0f;
    public float shrink = 0.0f;
    public float basis = -1.0f;
    public float hypotheticalSize = -1.0f;

    public boolean frozen = false;
    public float minSize = Float.NaN;
    public float maxSize = Float.NaN;

    public float resolvedWidth = -1.0f;
    public float resolvedHeight = -1.0f;

    public boolean hasResolvedSize() {
        return resolvedWidth >= 0 && resolvedHeight >= 0;
    }
}
