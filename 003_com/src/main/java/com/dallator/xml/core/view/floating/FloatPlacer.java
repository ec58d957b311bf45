/*
 * Keeps a sorted set of bands of consecutive integer rows, where each row holds one span giving
 * the horizontal interval the floats leave free there. rebuild clears the set and adds every left
 * and right float row by row. Each added row narrows the span already stored for it, and after
 * each addition, bands that overlap or touch are merged. findSpace then walks rows downward from a
 * start row, growing a rectangle while rows fit and restarting lower when it becomes too narrow.
 * removeRange and clear drop bands and set the dirty flag, which only rebuild resets.
 */
package com.dallator.xml.core.view.floating;

import com.dallator.util.FloatTolerance;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

/**
 * Try to handle an arbitrary number of floats and searching for an easily locate-able place
 * for a block next to the floats vertically and horizontally.
 */
public class FloatPlacer {

    /**
     * Row height. All y values are rounded to whole units, so one span stands for one unit of
     * height.
     */
    private static final float UNIT = 1.0F;

    /**
     * Ordered by start row. Bands with equal starts compare equal, so the set keeps only one of
     * them.
     */
    private final TreeSet<Band> bands = new TreeSet<>(new ByStartComparator());

    /**
     * Starts true, so a placer that was never rebuilt reports itself dirty.
     */
    private boolean dirty = true;

    /**
     * Walks the float's vertical range from getInner to getSpace in unit steps, both ends
     * included, and asks the float's shape for the clipped x at each row. For left-to-right floats
     * the free span runs from that x to baseLine; for the others it runs from 0 to baseLine minus
     * that x.
     */
    public void addFloat(FloatPositionData fpd, float baseLine) {

        float top = fpd.getInner(), bottom = fpd.getSpace();

        for (float y = top; y <= bottom; y += UNIT) {
            float clipped = fpd.clipPosition(0, y, baseLine, UNIT);
            if (fpd.leftToRight) {
                addSpan(clipped, y, baseLine, y + UNIT);
            } else {
                // RTL
                addSpan(0, y, baseLine - clipped, y + UNIT);
            }
        }
    }

    private void addSpan(float x, float y1, float x2, float y2) {
        int y = roundCoord(y1);
        // Searching with below = true also finds a band whose last row lies directly above y. A
        // row that continues a band is therefore appended to it rather than starting a new band.
        Band band = findBand(y, true);
        if (band == null) {
            band = new Band(y);
            bands.add(band);
        }

        band.addSpan(x, y1, x2, y2);

        // Merging after each row keeps the bands disjoint and non-adjacent.
        mergeBands();
    }

    private void mergeBands() {

        if (bands.size() < 2) {
            return;
        }

        Iterator<Band> iter = bands.iterator();
        Band merged = iter.next();
        while (iter.hasNext()) {
            Band candidate = iter.next();
            // getEnd is exclusive, so a band starting exactly at the previous band's end also
            // merges. Candidates arrive in ascending order, so the merged band keeps its own start
            // and its place in the TreeSet stays valid.
            if (candidate.getStart() <= merged.getEnd()) {
                merged.mergeFrom(candidate);
                iter.remove();
            } else {
                merged = candidate;
            }
        }
    }

    public void clear() {
        bands.clear();
        dirty = true;
    }

    /** Remove all bands touched by the given vertical range */
    public void removeRange(float top, float bottom) {

        // Caring to remove ranges by the affected bands, which the passed interval has bites of.
        int iStart = roundCoord(top), iEnd = roundCoord(bottom);

        // Whole bands are removed even when the range covers only part of one. After a removal, i
        // jumps to the band's end and the loop's i++ moves past it.
        for (int i = iStart; i <= iEnd; i++) {

            Band band = findBand(i, false);
            if (band != null) {
                i = band.getEnd();
                bands.remove(band);
                dirty = true;
            }
        }
    }

    /**
     * Narrowing keeps the largest left and the smallest right, so the stored spans are the same
     * whichever float is added first. dirty is cleared last because clear sets it.
     */
    public void rebuild(LinkedList<FloatPositionData> lFloats, LinkedList<FloatPositionData> rFloats, float nextLine) {

        clear();

        for (FloatPositionData lf : lFloats) {
            addFloat(lf, nextLine);
        }
        for (FloatPositionData rf : rFloats) {
            addFloat(rf, nextLine);
        }

        dirty = false;
    }

    /** True, if bands were cleared or removed since the last rebuild */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Returns null when no band covers the start row round(yMin). A row without a band counts as
     * fully free between xMin and xMax. A row fits when its span overlaps [xMin, xMax] by at least
     * width, and consecutive fitting rows are intersected into the result until its height reaches
     * height. A non-empty result is returned even if the rows run out first. An empty result falls
     * back to a width-by-height rectangle at xMin and the last run's start row when the last row
     * examined had a span; otherwise it gives null.
     */
    public Rectangle2D.Float findSpace(float xMin, float yMin, float xMax, float height, float width) {

        int previousYPosition = roundCoord(yMin);

        if (isEmptyAt(previousYPosition, false)) {
            return null;
        }

        // Maintain width details with a span object as long as possible (Y unit is addressed by fixed loop)
        Rectangle2D.Float result = new Rectangle2D.Float();
        Span span = null;
        int rStart = previousYPosition, sStart = rStart;
        // Holds the width of a run's first row. On that row it equals the result's width, so
        // rStart is set to the run's start and this value is reset to -1.
        float lastHeight = -1F;

        int yMax = bands.last().getEnd();
        searchLoop: for (int i = previousYPosition; i < yMax; i++) {

            span = findSpanAt(i);
            if (fits(span, xMin, xMax, width)) {

                if (result.isEmpty()) {

                    if (span == null) {
                        result.setRect(xMin, i, xMax - xMin, UNIT);
                    } else {
                        result.setRect(span.getLeft(), i, span.getWidth(), UNIT);
                    }
                    sStart = i;
                    rStart = i;
                    lastHeight = result.width;
                } else {
                    // Continuing a span, shrink it to what we still could do with further down
                    if (span != null) {
                        span.shrinkRect(result);
                    } else {
                        result.height += UNIT;
                    }
                }

                // When intersecting rows leaves the rectangle narrower than width, the run is
                // dropped and the loop's i++ resumes one row below the run's first row. For
                // example, a run that starts at row 10 and fails at row 14 resumes at row 11.
                if (FloatTolerance.isLessThan(result.width, width)) {

                    // Not wide enough, restart the search below the current start row
                    i = rStart;

                    result.setRect(0, 0, 0, 0);
                } else if ((lastHeight >= 0F) && FloatTolerance.isEqual(lastHeight, result.width)) {
                    rStart = i;
                    lastHeight = -1F;
                }
            } else {
                // A row that does not fit ends the current run, so the next fitting row starts a
                // new one.
                if (!result.isEmpty()) {
                    result.setRect(0, 0, 0, 0);
                }
            }

            if ((result != null) && FloatTolerance.isNotLessThan(result.height, height)) {
                break searchLoop;
            }
        }

        if (result.isEmpty()) {
            if (span != null) {

                // Fall back to the requested width and height at the last start row
                return new Rectangle2D.Float(xMin, sStart, width, height);

            } else {
                return null;
            }
        } else {
            return result;
        }
    }

    /**
     * No span means no float at that row, so the row fits. Otherwise the span is clipped to
     * [spanStart, spanEnd]: a span from 10 to 100 with spanStart 0 and spanEnd 80 leaves 70, which
     * fits a width of 50.
     */
    private boolean fits(Span span, float spanStart, float spanEnd, float width) {

        if (span == null) {
            return true;
        } else {
            float uniqueStart = Math.max(span.getLeft(), spanStart), uniqueEnd = Math.min(span.getRight(), spanEnd);
            return FloatTolerance.isNotLessThan(uniqueEnd - uniqueStart, width);
        }
    }

    /**
     * Math.round rounds halves up, so 2.5 becomes row 3 and -2.5 becomes row -2.
     */
    private final int roundCoord(float f) {
        return Math.round(f);
    }

    /**
     * Checks only the outer extent of all bands. It is true when there are no bands, when the row
     * lies above the first start, or when it is at or past the last end (one row further when
     * below is set). Gaps between bands are left to findBand.
     */
    private boolean isEmptyAt(int yUnit, boolean below) {

        if (bands.isEmpty()) {
            return true;
        }
        return (bands.first().getStart() > yUnit) || (bands.last().getEnd() + (below ? 1 : 0) <= yUnit);
    }

    /**
     * Scans linearly in start order and returns the first band that contains the row.
     */
    private Band findBand(int yUnit, boolean below) {
        if (isEmptyAt(yUnit, below)) {
            return null;
        }
        for (Band band : bands) {

            if (band.containsIndex(yUnit, below)) {
                return band;
            }
        }
        return null;
    }

    private Span findSpanAt(float y) {
        int yUnit = roundCoord(y);
        Band band = findBand(yUnit, false);
        if (band == null) {
            return null;
        } else {
            return band.spanAt(yUnit, false);
        }
    }

    /**
     * A run of rows beginning at start, where spans.get(k) belongs to row start + k; the end row
     * is exclusive.
     */
    private static class Band implements Comparable<Band> {

        private int start;
        private ArrayList<Span> spans = new ArrayList<>();

        public Band(int start) {
            this.start = start;
        }

        /**
         * An index equal to the size appends a new last row; a smaller index narrows the existing
         * span for that row.
         */
        public void addSpan(float x1, float y1, float x2, float y2) {
            int index = toIndex(y1);

            if (index < spans.size()) {
                spans.get(index).narrow(x1, x2);
            } else {
                Span span = new Span(x1, x2);
                spans.add(span);
            }
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return start + spans.size();
        }

        /**
         * Rebuilds the span list over the union of both row ranges. Where both bands have a row,
         * the spans are combined by narrowing this band's Span in place, so only the part free in
         * both remains. Callers merge only overlapping or touching bands, so every row is covered
         * by at least one of them.
         */
        public void mergeFrom(Band that) {

            int newStart = Math.min(that.start, start), newEnd = Math.max(that.getEnd(), getEnd());

            ArrayList<Span> mergedSpans = new ArrayList<>();

            for (int y = newStart; y < newEnd; y++) {

                Span own = spanAt(y, false), candidate = that.spanAt(y, false);

                if (own == null) {
                    mergedSpans.add(candidate);
                } else if (candidate == null) {
                    mergedSpans.add(own);
                } else {
                    mergedSpans.add(own.unionWith(candidate));
                }
            }

            start = newStart;
            spans = mergedSpans;
        }

        /**
         * With below set, the row just past the end also counts.
         */
        public boolean containsIndex(int index, boolean below) {
            int end = getEnd();
            if (below) {
                end++; // GEQ, one line lower
            }
            return (index >= getStart()) && (index < end);
        }

        /** Return the exact Span object responsible for this portion of the full height of the Band */
        public Span spanAt(int yUnit, boolean below) {
            if (containsIndex(yUnit, below)) {
                return spans.get(yUnit - start);
            } else {
                return null;
            }
        }

        private final int toIndex(float p) {
            return Math.round(p) - start;
        }

        @Override
        public int compareTo(Band that) {
            return getStart() - that.getStart();
        }
    }

    /**
     * Free horizontal interval of one row; its height is always one unit.
     */
    private static class Span {

        private float left, right;

        public Span(float left, float right) {
            this.left = left;
            this.right = right;
        }

        /**
         * Narrows this span to the other span's interval and returns this same object, not a new
         * one.
         */
        public Span unionWith(Span that) {
            this.narrow(that.left, that.right);
            return this;
        }

        /**
         * Keeps the larger left and the smaller right, so repeated calls yield the intersection.
         */
        public Span narrow(float newLeft, float newRight) {
            if (left < newLeft) {
                left = newLeft;
            }
            if (right > newRight) {
                right = newRight;
            }
            return this;
        }

        public float getLeft() {
            return left;
        }

        public float getRight() {
            return right;
        }

        public float getWidth() {
            return right - left;
        }

        public float getHeight() {
            return UNIT;
        }

        /**
         * Intersects the rectangle horizontally with this span and adds one row to its height.
         * With a rect at x 10 and width 50 and a span from 20 to 55, x becomes 20 and width 40,
         * then width becomes 35 so the rect ends at 55.
         */
        public void shrinkRect(Rectangle2D.Float rect) {

            float newLeft = left - rect.x;
            if (newLeft > 0) {
                rect.x = left;
                rect.width -= newLeft;
            }
            if (right < rect.getMaxX()) {
                rect.width = right - rect.x;
            }

            rect.height += getHeight();
        }
    }

    private static class ByStartComparator implements Comparator<Band> {

        @Override
        public int compare(Band b1, Band b2) {
            return b1.getStart() - b2.getStart();
        }
    }

}
