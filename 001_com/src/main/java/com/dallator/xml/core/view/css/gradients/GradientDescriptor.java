/*
 * Holds the stops and repeat flag used by gradient kinds and caches the last Paint built for a
 * box. getPaint reuses the cache only while it holds a non-null paint and the box position and
 * size equal the last call's. Otherwise it calls createPaint, which subclasses override; the base
 * version gives null.
 */
package com.dallator.xml.core.view.css.gradients;

import java.awt.Paint;
import java.util.ArrayList;

public class GradientDescriptor {

    private boolean repeat;
    private ArrayList<ColorStop> colorStops;
    private float cachedX, cachedY, cachedWidth, cachedHeight;
    private Paint cachedPaint;

    public GradientDescriptor() {
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public boolean getRepeat() {
        return repeat;
    }

    public void addColorStop(ColorStop stop) {
        if (stop != null) {
            if (colorStops == null) {
                colorStops = new ArrayList<ColorStop>();
            }
            colorStops.add(stop);
        }
    }

    /**
     * Drops the list itself, so the stop count falls back to 0 and getColorStop returns null.
     */
    public void removeAllColorStops() {
        if (colorStops != null) {
            colorStops.clear();
            colorStops = null;
        }
    }

    public int getColorStopCount() {
        if (colorStops != null) {
            return colorStops.size();
        }
        return 0;
    }

    public ColorStop getColorStop(int index) {
        if (colorStops != null) {
            return colorStops.get(index);
        }
        return null;
    }

    /**
     * Called by subclass setters when a value shaping the paint changes, so the next getPaint
     * rebuilds it.
     */
    protected final void clearCache() {
        cachedPaint = null;
    }

    public final Paint getPaint(float x, float y, float width, float height) {
        if (cachedPaint != null) {
            if ((x == cachedX) && (y == cachedY) && (width == cachedWidth) && (height == cachedHeight)) {
                return cachedPaint;
            }
        }
        cachedX = x;
        cachedY = y;
        cachedWidth = width;
        cachedHeight = height;
        cachedPaint = createPaint(x, y, width, height);
        return cachedPaint;
    }

    protected Paint createPaint(float x, float y, float width, float height) {
        return null;
    }
}
