/*
 * Turns a descriptor's color stops into sorted fraction and color arrays for a multi-stop gradient
 * paint, plus the line length those fractions span. The constructor fills fractions from stop
 * positions and applies one distribution mode. It then merges duplicates, forces strictly
 * increasing values and caps them at 1. The parallel fractions and colors lists are the state
 * every step edits. Getters expose the arrays, report whether all colors are equal, and give an
 * average color for when no gradient can be drawn.
 */
package com.dallator.xml.core.view.css.gradients;

import com.dallator.util.awt.AWTToolkit;
import com.dallator.xml.core.view.css.LengthProperty;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.ArrayList;

public final class ComputedColorStops
{
    /**
     * ArrayList.removeRange is protected; this subclass makes it public so a run of stops can be
     * dropped from both lists in one call.
     */
    static final class ArrayListExt<E> extends ArrayList<E>
    {
        @Override
        public void removeRange(int from, int to)
        {
            super.removeRange(from, to);
        }
    }

    /**
     * Modes for applyDistribution. DISABLED clips stops to 0..1. ZERO_TO_MAX keeps stops from 0 up
     * and rescales them. MIN_TO_MAX rotates one repeat period to start at 0 and rescales.
     * UNDEFINED and unknown values leave the fractions as filled.
     */
    public static final int DISTRIBUTION_UNDEFINED = 0;
    public static final int DISTRIBUTION_DISABLED = 1;
    public static final int DISTRIBUTION_ZERO_TO_MAX = 2;
    public static final int DISTRIBUTION_MIN_TO_MAX = 3;

    private static final Float ZERO_FRACTION = Float.valueOf(0f);

    /**
     * Entry i of fractions and of colors describes the same stop, so every insert or removal must
     * touch both lists at the same index.
     */
    private final ArrayListExt<Float> fractions = new ArrayListExt<Float>();
    private final ArrayListExt<Color> colors = new ArrayListExt<Color>();

    private final float gradientLineLength;

    public ComputedColorStops(final GradientDescriptor gradient, final float gradientLineLength, final int distributionMode)
    {
        final int numberOfColorStops = gradient.getColorStopCount();
        float computedGradientLineLength;
        // Order matters here. Duplicates are merged before fractions are made strictly increasing,
        // so identical neighbours are not spread apart. The cap below one runs last because the
        // increase step can push the final fraction past 1.
        if (numberOfColorStops >= 2)
        {
            fillFromDescriptor(gradient, gradientLineLength);
            computedGradientLineLength = applyDistribution(gradientLineLength, distributionMode);
            removeDuplicateStops();
            ensureIncreasingFractions();
            clampFractionsBelowOne();
        }
        else if (numberOfColorStops == 1)
        {
            // A single stop becomes one color at fraction 0 without any distribution; zero stops
            // leave both lists empty.
            colors.add(gradient.getColorStop(0).getColor());
            fractions.add(ZERO_FRACTION);
            computedGradientLineLength = gradientLineLength;
        }
        else
        {
            computedGradientLineLength = gradientLineLength;
        }
        this.gradientLineLength = computedGradientLineLength;
    }

    public float[] getFractionArray()
    {
        final int n = fractions.size();
        final float[] array = new float[n];
        for (int i = 0; i < n; i++)
        {
            array[i] = fractions.get(i).floatValue();
        }
        return array;
    }

    public Color[] getColorArray()
    {
        return colors.toArray(new Color[0]);
    }

    /**
     * Returns false for an empty list, so a solid color is never taken from zero stops.
     */
    public boolean getAllColorsAreEqual()
    {
        final int n = colors.size();
        if (n > 0)
        {
            final Color firstColor = colors.get(0);
            for (int i = 1; i < n; i++)
            {
                if (!colors.get(i).equals(firstColor))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each segment between neighbouring stops adds both of its end colors, premultiplied by alpha,
     * with half the segment's weight. That weight is the segment length over the total span when
     * the span is at least 1, otherwise an equal share per segment. Example with opaque stops at
     * 0, 0.25 and 1: the weights are 0.125 and 0.375, so the three colors count 0.125, 0.5 and
     * 0.375.
     */
    public Color getAverageColor()
    {
        final int n = colors.size();
        if (n > 1)
        {
            final ColorSpace colorSpace = colors.get(0).getColorSpace();
            final int numberOfComponents = colorSpace.getNumComponents();
            final int colorStops = fractions.size();

            final float[] components = new float[numberOfComponents];
            float totalAlpha = 0f;
            final float totalStops = fractions.get(colorStops - 1).floatValue() - fractions.get(0).floatValue();
            final float normalization = (totalStops >= 1f) ? (1f / (2f * totalStops)) : (0.5f);
            final float equalWeight = (1f / (n - 1)) * 0.5f;
            float weight;
            float alpha;
            for (int i = 0; i < n-1; i++)
            {
                if (totalStops >= 1f)
                {
                    weight = normalization * (fractions.get(i + 1).floatValue() - fractions.get(i).floatValue());
                }
                else
                {
                    weight = equalWeight;
                }

                final float[] firstColorComponents = colors.get(i).getColorComponents(null);
                alpha = colors.get(i).getAlpha() / 255f;
                for (int j = 0; j < numberOfComponents; j++)
                {
                    components[j] += firstColorComponents[j] * alpha * weight;
                }
                totalAlpha += alpha * weight;

                final float[] secondColorComponents = colors.get(i + 1).getColorComponents(null);
                alpha = colors.get(i + 1).getAlpha() / 255f;
                for (int j = 0; j < numberOfComponents; j++)
                {
                    components[j] += secondColorComponents[j] * alpha * weight;
                }
                totalAlpha += alpha * weight;
            }

            // Alpha is clamped to 0..1, and components are divided by it only when it is nonzero.
            totalAlpha = Math.min(Math.max(totalAlpha, 0f), 1f);
            if (totalAlpha != 0f)
            {
                for (int i = 0; i < numberOfComponents; i++)
                {
                    components[i] = Math.min(Math.max(components[i] / totalAlpha, 0f), 1f);
                }
            }
            return new Color(colorSpace, components, totalAlpha);
        }
        else if (n == 1)
        {
            return colors.get(0);
        }
        return null;
    }

    public float getGradientLineLength()
    {
        return gradientLineLength;
    }

    /**
     * A percentage position is used as its value; a pixel length is divided by the line length,
     * e.g. 50 px on a 200 px line gives 0.25. A first or last stop without a position gets 0 or 1.
     * Other unpositioned stops stay null until the next positioned stop fills them. The last stop
     * always gets a value, so no entry is null when the loop ends.
     */
    private void fillFromDescriptor(final GradientDescriptor gradient, final float gradientLineLength)
    {
        final int numberOfColorStops = gradient.getColorStopCount();
        int previousIndexWithFraction = -1;
        float previousFraction = -Float.MAX_VALUE;
        ColorStop colorStop;
        LengthProperty position;
        float fraction;
        int gapsCount;
        float stepSize;
        for (int i = 0; i < numberOfColorStops; i++)
        {
            colorStop = gradient.getColorStop(i);
            colors.add(colorStop.getColor());
            fractions.add(null);

            position = colorStop.getPosition();
            if (position != null)
            {
                if (position.isPercentage())
                {
                    fraction = position.getValue();
                }
                else
                {
                    fraction = position.getPixel() / gradientLineLength;
                }
            }
            else if (i == 0)
            {
                fraction = 0f;
            }
            else if (i == (numberOfColorStops - 1))
            {
                fraction = 1f;
            }
            else
            {
                continue;
            }
            // A position below an earlier one is raised to it, e.g. 0.6 then 0.4 becomes 0.6, 0.6.
            // This keeps the list sorted for findStopIndex.
            if (fraction < previousFraction)
            {
                fraction = previousFraction;
            }
            fractions.set(i, Float.valueOf(fraction));
            previousFraction = fraction;

            // interpolate skipped color stops
            gapsCount = i- previousIndexWithFraction;
            if (gapsCount > 1)
            {
                // stepSize is the whole difference and is divided per step. With 0 at index 0 and
                // 1 at index 3, gapsCount is 3, so indices 1 and 2 get 1/3 and 2/3.
                stepSize = (fractions.get(i).floatValue() - fractions.get(previousIndexWithFraction).floatValue());
                for (int j=1; j<gapsCount; j++)
                {
                    fractions.set(previousIndexWithFraction + j, Float.valueOf(fractions.get(previousIndexWithFraction).floatValue() + (j * stepSize) / gapsCount));
                }
            }
            previousIndexWithFraction = i;
        }
    }

    private float applyDistribution(float gradientLineLength, final int distributionMode)
    {
        float computedGradientLineLength;
        switch (distributionMode)
        {
        case  DISTRIBUTION_DISABLED:
            // Stops at exactly 0 and 1 carry the gradient's color there, so trimming everything
            // outside 0..1 keeps the visible colors.
            insertStop(0f);
            insertStop(1f);
            trimStops(0f, true);
            trimStops(1f, false);
            computedGradientLineLength = gradientLineLength;
            break;

        case  DISTRIBUTION_ZERO_TO_MAX:
            insertStop(0f);
            trimStops(0f, true);
            // The line length scales with the old span, e.g. stops from 0 to 2 give a line twice
            // as long.
            computedGradientLineLength = normalizeFractions(gradientLineLength);
            break;

        case  DISTRIBUTION_MIN_TO_MAX:
            // After rotation the list runs from the aligned point through one full period; for
            // stops 0.2 and 0.6 that is 0.4, 0.6, 0.6, 0.8, which normalizes to 0, 0.5, 0.5, 1
            // over 0.4 of the line length.
            final float alignedFraction = alignToRepeatPeriod(0f);
            insertStop(alignedFraction);
            repeatStopsForward(alignedFraction);
            computedGradientLineLength = normalizeFractions(gradientLineLength);
            break;

        default:
            computedGradientLineLength = gradientLineLength;
            break;
        }
        return computedGradientLineLength;
    }

    /**
     * Nothing happens if a stop already sits exactly at fraction. Below the first stop the first
     * color is copied, and past the last the last color is copied. Between two stops the color is
     * interpolated at the relative position, e.g. 0.4 between 0.2 and 0.6 uses 0.5.
     */
    private void insertStop(final float fraction)
    {
        final int index = findStopIndex(fraction);
        if (index < 0)
        {
            final int indexOfHigherStop = -(index + 1);
            if (indexOfHigherStop == 0)
            {
                fractions.add(0, Float.valueOf(fraction));
                colors.add(0, colors.get(0));
            }
            else if (indexOfHigherStop == fractions.size())
            {
                fractions.add(Float.valueOf(fraction));
                colors.add(colors.get(indexOfHigherStop - 1));
            }
            else
            {
                final float lowerFraction = fractions.get(indexOfHigherStop - 1).floatValue();
                final float higherFraction = fractions.get(indexOfHigherStop).floatValue();
                final float interpolationPosition = (fraction - lowerFraction) / (higherFraction - lowerFraction);
                fractions.add(indexOfHigherStop, Float.valueOf(fraction));
                colors.add(indexOfHigherStop, AWTToolkit.interpolateColor(colors.get(indexOfHigherStop - 1), colors.get(indexOfHigherStop), interpolationPosition));
            }
        }
    }

    /**
     * Removes stops below fraction when trimLowerEnd is true, otherwise stops above it. An exact
     * match is kept: the index is moved past it on the upper end. Without a match the insertion
     * point is the boundary.
     */
    private void trimStops(final float fraction, final boolean trimLowerEnd)
    {
        int index = findStopIndex(fraction);
        if (index < 0)
        {
            index = -(index + 1);
        }
        else if (!trimLowerEnd)
        {
            index++;
        }
        if (trimLowerEnd)
        {
            if (index > 0)
            {
                fractions.removeRange(0, index);
                colors.removeRange(0, index);
            }
        }
        else
        {
            if (index < fractions.size())
            {
                fractions.removeRange(index, fractions.size());
                colors.removeRange(index, colors.size());
            }
        }
    }

    /**
     * Shifts fraction by repeat periods (last minus first) into the range the stops cover; a
     * fraction already inside is returned unchanged. Example: stops 0.2 and 0.6 with fraction 0
     * give 0.6 - (0.2 % 0.4) = 0.4.
     */
    private float alignToRepeatPeriod(final float fraction)
    {
        float alignedFraction;
        final float firstFraction = fractions.get(0).floatValue();
        final float lastFraction = fractions.get(fractions.size() - 1).floatValue();
        final float repeatPeriod = lastFraction - firstFraction;
        if (fraction < firstFraction)
        {
            alignedFraction = lastFraction - (firstFraction % repeatPeriod);
        }
        else if (fraction > lastFraction)
        {
            alignedFraction = firstFraction - (lastFraction % repeatPeriod);
        }
        else
        {
            alignedFraction = fraction;
        }
        return alignedFraction;
    }

    /**
     * Each stop before fractionStart is appended one period later with its color, then those
     * leading stops are removed. A copy of the new first stop then closes the period. Nothing
     * changes unless fractionStart matches a stop past index 0.
     */
    private void repeatStopsForward(final float fractionStart)
    {
        final int startIndex = findStopIndex(fractionStart);
        if (startIndex > 0)
        {
            final float firstFraction = fractions.get(0).floatValue();
            final float lastFraction = fractions.get(fractions.size() - 1).floatValue();
            float repeatedFraction;
            for (int i = 0; i < startIndex; i++)
            {
                repeatedFraction = lastFraction + (fractions.get(i).floatValue() - firstFraction);
                fractions.add(Float.valueOf(repeatedFraction));
                colors.add(colors.get(i));
            }
            fractions.removeRange(0, startIndex);
            colors.removeRange(0, startIndex);

            repeatedFraction = lastFraction + (fractions.get(0).floatValue() - firstFraction);
            fractions.add(Float.valueOf(repeatedFraction));
            colors.add(colors.get(0));
        }
    }

    /**
     * Subtracts the first fraction and divides by the span, so stops run from 0 to 1. A zero span
     * sets every fraction to 0 and returns length 0, which avoids dividing by zero.
     */
    private float normalizeFractions(float gradientLineLength)
    {
        float normalizedGradientLineLength;
        final int count = fractions.size();
        final float firstFraction = fractions.get(0).floatValue();
        final float span = fractions.get(count - 1).floatValue() - firstFraction;
        if (span > 0f)
        {
            for (int i = 0; i < count; i++)
            {
                fractions.set(i, Float.valueOf((fractions.get(i).floatValue() - firstFraction) / span));
            }
            normalizedGradientLineLength = gradientLineLength * span;
        }
        else
        {
            for (int i = 0; i < count; i++)
            {
                fractions.set(i, ZERO_FRACTION);
            }
            normalizedGradientLineLength = 0f;
        }
        return normalizedGradientLineLength;
    }

    /**
     * Binary search over the sorted fractions. It returns the index of an equal value, or
     * -(insertion point + 1) when none matches. With duplicates, any one of the equal indices may
     * come back.
     */
    private int findStopIndex(final float fraction)
    {
        int startIndex = 0;
        int endIndex = fractions.size() - 1;
        int currentIndex;
        float currentFraction;
        while (startIndex <= endIndex)
        {
            currentIndex = ((startIndex + endIndex) / 2);
            currentFraction = fractions.get(currentIndex).floatValue();
            if (fraction < currentFraction)
            {
                endIndex = currentIndex - 1;
            }
            else if (fraction > currentFraction)
            {
                startIndex = currentIndex + 1;
            }
            else
            {
                return currentIndex;
            }
        }
        return -(startIndex + 1);
    }

    /**
     * Walks backwards so removing entry i leaves the unvisited lower indices in place. Only
     * neighbours with equal fraction and equal color merge, so a hard color change at one fraction
     * survives.
     */
    private void removeDuplicateStops()
    {
        for (int i = fractions.size() - 1; i > 0; i--)
        {
            if (fractions.get(i).equals(fractions.get(i - 1)) &&
                colors.get(i).equals(colors.get(i - 1)))
            {
                fractions.remove(i);
                colors.remove(i);
            }
        }
    }

    /**
     * A value not above its predecessor is bumped to the next float up, e.g. two stops at 0.5
     * become 0.5 and the float just above it. LinearGradientPaint rejects fractions that are not
     * strictly increasing, and starting just below zero lets a first fraction of 0 stand.
     */
    private void ensureIncreasingFractions()
    {
        float previousFraction = -Float.MIN_VALUE;
        final int n = fractions.size();
        float fraction, newFraction;
        for (int i = 0; i < n; i++)
        {
            fraction = fractions.get(i).floatValue();
            if (fraction <= previousFraction)
            {
                newFraction = Math.nextAfter(previousFraction, Float.POSITIVE_INFINITY);
                fractions.set(i, Float.valueOf(newFraction));
            }
            else
            {
                newFraction = fraction;
            }
            previousFraction = newFraction;
        }
    }

    /**
     * Walks backwards from just above 1, capping the last fraction at 1 and keeping each earlier
     * one below its successor. For example, 1 followed by the float above 1 becomes the float
     * below 1 followed by 1.
     */
    private void clampFractionsBelowOne()
    {
        float nextFraction = Math.nextAfter(1f, Float.POSITIVE_INFINITY);
        float fraction, newFraction;
        for (int i = fractions.size() - 1; i >= 0; i--)
        {
            fraction = fractions.get(i).floatValue();
            if (fraction >= nextFraction)
            {
                newFraction = Math.nextAfter(nextFraction, Float.NEGATIVE_INFINITY);
                fractions.set(i, Float.valueOf(newFraction));
            }
            else
            {
                newFraction = fraction;
            }
            nextFraction = newFraction;
        }
    }
}
