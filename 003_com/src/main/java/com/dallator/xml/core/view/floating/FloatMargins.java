/*
 * Holds four edge margins plus an offset and a flag. A negative margin means the edge is unset:
 * the getters report an unset edge as 0, and hasRight and hasBottom tell an unset edge from a zero
 * one.
 */
package com.dallator.xml.core.view.floating;

public final class FloatMargins {

    /** Shared instance without any margins set */
    public static final FloatMargins NONE = new FloatMargins();

    /**
     * -1 marks each edge as unset. The fields are package-private, so only code in this package
     * sets them, and NONE starts with all four unset.
     */
    float left = -1, top = -1, right = -1, bottom = -1;

    float offset = 0.0F;

    boolean flagged = false;

    public final float getLeft() {
        return left >= 0.0F ? left : 0.0F;
    }

    public final float getTop() {
        return top >= 0.0F ? top : 0.0F;
    }

    public final float getRight() {
        return hasRight() ? right : 0.0F;
    }

    public final float getBottom() {
        return hasBottom() ? bottom : 0.0F;
    }

    public boolean hasRight() {
        return right >= 0.0F;
    }

    public boolean hasBottom() {
        return bottom >= 0.0F;
    }

    public float getOffset() {
        return offset;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
