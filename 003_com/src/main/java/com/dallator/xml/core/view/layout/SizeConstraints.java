/*
 * Carries a box's preferred, minimum and optional maximum width and height, plus an optional
 * aspect ratio, as public mutable fields.
 */
package com.dallator.xml.core.view.layout;

/**
 * Size constraints for a box
 */
public final class SizeConstraints {

    public float width;
    public float height;
    public float minWidth;
    public float minHeight;
    /**
     * maxWidth and maxHeight count only when their flag is set, and toString prints none
     * otherwise, as it does for ratio.
     */
    public boolean hasMaxWidth;
    public boolean hasMaxHeight;
    public float maxWidth;
    public float maxHeight;
    public boolean hasRatio;
    public float ratio;

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("w=").append(width).append(", h=").append(height);
        buf.append(", minW=").append(minWidth).append(", minH=").append(minHeight);
        buf.append(", maxW=").append(hasMaxWidth ? maxWidth : "none");
        buf.append(", maxH=").append(hasMaxHeight ? maxHeight : "none");
        buf.append(", ratio=").append(hasRatio ? ratio : "none");
        return buf.toString();
    }
}
