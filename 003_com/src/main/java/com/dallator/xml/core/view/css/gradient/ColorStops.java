/*
 * Turns a gradient's color stops into the sorted position and color arrays a Java2D
 * multiple-gradient paint takes, plus the paint length to use. The constructor does all the work
 * once. computePositions resolves each stop to a fraction of the given length, and applyMode
 * inserts, trims or rotates stops for the spread mode and may rescale the length. The cleanup
 * steps then drop duplicates and make positions strictly increasing and no greater than 1. The two
 * lists are parallel by index, so every helper changes both together, and searchPosition's binary
 * search relies on the positions staying sorted.
 */
package com.dallator.xml.core.view.css.gradient;

import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.core.view.css.CssValue;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.ArrayList;

/**
 * Normalized color stop positions and colors of a gradient.
 */
public final class ColorStops {

    /** Zero */
    private static final Float zero = Float.valueOf(0f);


    /**
     * ArrayList.removeRange is protected; this subclass makes it public so the helpers can cut a
     * run of stops from each list in one call.
     */
    static final class StopList<E> extends ArrayList<E> {
        @Override
        public void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex, toIndex);
        }
    }



    /** Color stops */
    private final StopList<Float> positions;

    /** Color values */
    private final StopList<Color> colors;

    /** Gradient radius */
    private final float radius;



    /**
     * Positions must exist before applyMode can search them, and cleanup runs last because
     * applyMode can insert stops at equal positions. The mode may also return a new length, which
     * getRadius reports. With fewer than two stops the length stays as passed, and with none both
     * lists stay empty.
     */
    public ColorStops(GradientDescriptor gradient, float radius, Spread mode) {
        super();

        positions = new StopList<Float>();
        colors = new StopList<Color>();

        int stops = gradient.getStopCount();
        if (stops >= 2) {
            computePositions(gradient, radius);
            radius = applyMode(radius, mode);
            removeDuplicates();
            enforceIncreasing();
            clampEnd();
        }
        else if (stops == 1) {
            colors.add(gradient.getStop(0).getColor());
            positions.add(zero);
        }

        this.radius = radius;
    }




    /**
     * Returns the color stop positions.
     */
    public float[] getPositions() {
        int n = positions.size();
        float[] values = new float[n];
        for (int i = 0; i < n; i++) {
            values[i] = positions.get(i);
        }

        return values;
    }



    /**
     * Returns the color values.
     */
    public Color[] getColors() {
        return colors.toArray(new Color[0]);
    }



    /**
     * Returns <code>true</code> if all colors are the same.
     */
    public boolean hasSingleColor() {
        // An empty list gives false and a single color gives true; Color.equals compares the full
        // RGBA value.
        int len = colors.size();
        if (len > 0) {
            Color color = colors.get(0);
            for (int i = 1; i < len; i++) {
                if (!colors.get(i).equals(color)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }



    /**
     * Returns the average color.
     */
    public Color averageColor() {
        // Each segment adds both end colors, premultiplied by alpha, with weight a, and the
        // weights add up to 1. With a span of at least 1, a is the segment's share of the span
        // over 2; otherwise every segment gets 1 / (2 * (n - 1)).
        int n = colors.size();
        if (n > 1) {
            ColorSpace cs = colors.get(0).getColorSpace();
            int c = cs.getNumComponents();
            int l = positions.size();

            float[] sum = new float[c];
            float o, alpha = 0;


            // length of the gradient range
            float range = positions.get(l - 1) - positions.get(0);

            float a, ai = 0;
            if (range >= 1) {
                // use available stop positions for interpolation weight
                ai = 1.0f / (2 * range);
            } else {
                ai = 0.5f;
            }
            float a0 = 1.0f / (n - 1) * 0.5f;

            for (int i = 0; i < n - 1; i++) {
                if (range >= 1) {
                    a = (positions.get(i + 1) - positions.get(i)) * ai;
                } else {
                    a = a0;
                }

                // weigh start color
                float[] f = colors.get(i).getColorComponents(null);
                o = colors.get(i).getAlpha() / 255f;
                for (int j=0; j<c; j++) {
                    sum[j] += f[j] * o * a;
                }
                alpha += a * o;

                // weigh end color
                f = colors.get(i + 1).getColorComponents(null);
                o = colors.get(i + 1).getAlpha() / 255f;
                for (int j=0; j<c; j++) {
                    sum[j] += f[j] * o * a;
                }
                alpha += a * o;
            }

            // normalize
            alpha = Math.min(Math.max(alpha, 0), 1);
            // Dividing by alpha undoes the premultiplication. For example, opaque red and
            // transparent blue at weight 0.5 give sum red * 0.5 and alpha 0.5, so the result is
            // pure red at half opacity.
            if (alpha != 0) {
                for (int i=0; i<c; i++) {
                    sum[i] = Math.min(Math.max(sum[i] / alpha, 0), 1);
                }
            }

            Color color = new Color(cs, sum, alpha);
            return color;

        }
        else if (n == 1) {
            return colors.get(0);
        }

        return null;
    }



    /**
     * Returns the radius.
     */
    public float getRadius() {
        return radius;
    }



    /**
     * Computes the positions of each color stop.
     *
     * @param gradient The gradient descriptor
     * @param max The gradient length
     */
    private void computePositions(GradientDescriptor gradient, final float max) {
        // A percentage keeps its number, and any other length is resolved against max and divided
        // by it. A missing position is 0 for the first stop and 1 for the last. A middle stop
        // keeps a null slot until the next positioned stop fills it.
        int i, stops = gradient.getStopCount();
        int lastPositionIndex = -1;
        float lastPositionValue = -Float.MAX_VALUE;
        for (i = 0; i < stops; i++) {
            ColorStop stop = gradient.getStop(i);
            colors.add(stop.getColor());
            positions.add(null);

            // compute the color stop's position
            float pos;
            CssValue position = stop.getPosition();
            if (position != null) {
                if (position.isPercentage()) {
                    pos = position.number;
                } else {
                    pos = position.resolve(max) / max;
                }
            } else if (i == 0) {
                pos = 0;
            } else if (i == stops - 1) {
                pos = 1;
            } else {
                continue;
            }

            // position must be after the last position
            if (pos < lastPositionValue) {
                pos = lastPositionValue;
            }

            positions.set(i, pos);
            lastPositionValue = pos;

            // interpolate stop positions between this stop and the last
            int n = (i - lastPositionIndex);
            if (n > 1) {
                pos = positions.get(i) - positions.get(lastPositionIndex);
                for (int j = 1; j < n; j++) {
                    positions.set(lastPositionIndex + j, positions.get(lastPositionIndex) + pos * j / n);
                }
            }

            lastPositionIndex = i;
        }
    }



    /**
     * Applies the mode to the color stops.
     */
    private float applyMode(float max, Spread mode) {
        float start, end;

        switch (mode) {
        // Adds edge stops at 0 and 1 before dropping everything outside them, so the colors at the
        // edges are kept; the length is unchanged.
        case DISABLED:
            start = 0;
            insertStop(start);
            end = 1;
            insertStop(end);
            trimStops(start, true);
            trimStops(end, false);
            break;
        // Stops past 1 are kept here; normalizing then puts the last stop at 1 and scales the
        // length by the same factor.
        case ZERO_TO_MAX:
            start = 0;
            insertStop(start);
            trimStops(start, true);
            max = normalizePositions(max);
            break;
        // Rotates the list to begin at the wrapped start, then rescales like ZERO_TO_MAX.
        case MIN_TO_MAX:
            start = wrapPosition(0);
            insertStop(start);
            rotateStops(start);
            max = normalizePositions(max);
            break;
        default:
        }

        return max;
    }



    /**
     * Inserts a color stop at the position.
     */
    private void insertStop(float pos) {
        // An existing stop at pos is left alone. Before the first stop the first color is copied,
        // and after the last stop the last color is copied. In between, the neighbors are blended
        // by f; for example, pos 0.3 between 0.2 and 0.6 gives f = 0.25.
        int i = searchPosition(pos);

        if (i < 0) {
            i = -(i + 1);
            if (0 == i) {
                positions.add(0, Float.valueOf(pos));
                colors.add(0, colors.get(0));
            }
            else if (i == positions.size()) {
                positions.add(Float.valueOf(pos));
                colors.add(colors.get(i - 1));
            }
            else {
                float p1 = positions.get(i - 1);
                float p2 = positions.get(i);
                positions.add(i, Float.valueOf(pos));

                float f = (pos - p1) / (p2 - p1);
                colors.add(i, AwtUtils.blendColors(colors.get(i - 1), colors.get(i), f));
            }
        }
    }



    /**
     * Trims the stops starting at the given position.
     */
    private void trimStops(float pos, boolean fromStart) {
        // Stops strictly beyond pos are removed, and a stop exactly at pos is kept. When trimming
        // the end, a found i moves past that stop; without a match, the insertion point marks the
        // cut.
        int i = searchPosition(pos);
        if (i < 0) {
            i = -(i + 1);
        } else {
            if (!fromStart) {
                i++;
            }
        }

        if (fromStart) {
            if (i > 0) {
                positions.removeRange(0, i);
                colors.removeRange(0, i);
            }
        } else {
            if (i < positions.size()) {
                positions.removeRange(i, positions.size());
                colors.removeRange(i, colors.size());
            }
        }
    }



    /**
     * Returns the cyclic position.
     */
    private float wrapPosition(float pos) {
        // A pos inside the span from the first to the last position, such as 0 for stops from -0.5
        // to 0.5, is returned as is.
        float start = positions.get(0);
        float end = positions.get(positions.size() - 1);
        float range = end - start;

        if (pos < start) {
            return end - start % range;
        } else if (pos > end) {
            return start - end % range;
        }

        return pos;
    }



    /**
     * Rotates the color stops starting at <code>pos</code>.
     */
    private void rotateStops(float pos) {
        // Only a match after the first stop changes anything. For example, positions -0.5, 0, 0.5
        // with pos 0 append a copy of the -0.5 stop at 0.5, drop it, then append the 0 stop at
        // 1.0, giving 0, 0.5, 0.5, 1.0.
        int i = searchPosition(pos);
        if (i > 0) {
            float start = positions.get(0);
            float end = positions.get(positions.size() - 1);

            // append new stops equal to the ones at the beginning
            for (int j = 0; j < i; j++) {
                positions.add(end + (positions.get(j) - start));
                colors.add(colors.get(j));
            }

            // remove stops to the left of i
            positions.removeRange(0, i);
            colors.removeRange(0, i);

            // append new stops equal to the one starting at i
            positions.add(end + (positions.get(0) - start));
            colors.add(colors.get(0));
        }
    }



    /**
     * Normalizes the positions.
     */
    private float normalizePositions(float max) {
        // The first position maps to 0 and the last to 1, and the return value is max scaled by
        // the old span, so 0 to 2 with max 100 returns 200. A span of zero or less returns 0,
        // which the radial descriptor treats as degenerate.
        int l = positions.size();
        float start = positions.get(0);
        float range = positions.get(l - 1) - start;

        if (range > 0) {
            for (int i = 0; i < l; i++) {
                positions.set(i, (positions.get(i) - start) / range);
            }

            return range * max;
        } else {
            for (int i = 0; i < l; i++) {
                positions.set(i, zero);
            }

            return 0;
        }
    }



    /**
     * Returns the index of the matching color stop.
     */
    private int searchPosition(float pos) {
        // Follows the Arrays.binarySearch contract: it returns an equal entry's index, or
        // -(insertion point + 1), such as -1 before all stops.
        int low = 0;
        int high = positions.size() - 1;

        while (low <= high) {
            int mid = (low + high) / 2;
            float midValue = positions.get(mid);

            if (pos < midValue) {
                high = mid - 1;
            } else if (pos > midValue) {
                low = mid + 1;
            } else {
                return mid;
            }
        }

        return -(low + 1);
    }



    /**
     * Removes duplicate color stops.
     */
    private void removeDuplicates() {
        // Walks backward so a removal doesn't shift unchecked entries. Equal positions with
        // different colors stay, as a hard color change.
        for (int i = positions.size() - 1; i > 0; i--) {
            if (positions.get(i).equals(positions.get(i - 1)) &&
                    colors.get(i).equals(colors.get(i - 1))) {
                positions.remove(i);
                colors.remove(i);
            }
        }
    }



    /**
     * Guarantee monotonic increasing positions.
     */
    private void enforceIncreasing() {
        // A position not above its predecessor moves one float step past it, since
        // MultipleGradientPaint rejects fractions that are not strictly increasing. The start just
        // below zero leaves a first 0 unchanged.
        float prevValue = -Float.MIN_VALUE;
        int n = positions.size();
        for (int i = 0; i < n; i++) {
            float pos = positions.get(i);
            if (pos <= prevValue) {
                pos = Math.nextAfter(prevValue, Double.POSITIVE_INFINITY);
                positions.set(i, pos);
            }
            prevValue = pos;
        }
    }



    /**
     * Clamps positions greater or equal to 1.
     */
    private void clampEnd() {
        // Starting just above 1 and walking back, 0, 1, 1.2 becomes 0, the float below 1, and 1.
        float prevValue = Math.nextAfter(1, Double.POSITIVE_INFINITY);
        for (int i = positions.size() - 1; i >= 0; i--) {
            float pos = positions.get(i);
            if (pos >= prevValue) {
                pos = Math.nextAfter(prevValue, Double.NEGATIVE_INFINITY);
                positions.set(i, pos);
            }
            prevValue = pos;
        }
    }




    /**
     * Spread modes
     */
    public enum Spread {
        UNDEFINED,
        DISABLED,
        ZERO_TO_MAX,
        MIN_TO_MAX,
    }

}
