package com.dallator.xml.core.view.changebar;

import com.dallator.util.FloatTolerance;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Ordered, non-overlapping vertical spans. add merges spans that lie within MIN_GAP of each other,
 * and subtract cuts ranges out.
 */
class SpanSet implements Iterable<Span> {

    /**
     * Spans at most 4 apart are merged. For example, [0,10] and [14,20] become [0,20], while
     * [0,10] and [14.5,20] stay separate.
     */
    private static final float MIN_GAP = 4f;
    
    private final TreeSet<Span> spans = new TreeSet<>();

    public SpanSet() {}
    
    /**
     * Used for copy-constructor
     */
    public SpanSet(SpanSet copyFrom) {
        for (Span span : copyFrom) {
            spans.add(new Span(span));
        }
    }

    /**
     * Adds span.
     * The added span will join the next upper and next lower neighbors, if the distance to those neighbors is
     * lower or equals MIN_GAP.
     * 
     * @param top top of the span to be added
     * @param bottom bottom of the span to be added
     */
    public void add(float top, float bottom) {
        Span span = new Span(top, bottom);
        
        if (spans.isEmpty()) {
            spans.add(span);
        } else if (isGapAfter(top, spans.last().end)) {
          // add at the end
            spans.add(span);
        } else if (isGapBefore(bottom, spans.first().start)) {
            // add at the beginning
            spans.add(span);
        } else {
            // Spans are ordered by end, so the tail starts at the first span ending no earlier
            // than start - MIN_GAP, which is the first span that can be merged.
            Iterator<Span> iter = spans.tailSet(new Span(0, (span.start - MIN_GAP))).iterator();
            while (iter.hasNext()) {
                Span current = iter.next();
                // Spans are disjoint and sorted, so once one lies beyond the gap, all later ones
                // do too.
                if (isGapBefore(span.end, current.start)) {
                    break;
                }
                span.start = Math.min(current.start, span.start);
                span.end = Math.max(current.end, span.end);
                iter.remove();
            }
            spans.add(span);
            
        }
    }

    /**
     * Removes specified span from this spanset.
     * 
     * @param top top of span to be removed (inclusive)
     * @param bottom bottom of span to be removed (inclusive)
     * @return true if spans were modified, false otherwise
     */
    public boolean subtract(float top, float bottom) {
        // Touching is not overlapping. A span ending exactly at top, or starting exactly at
        // bottom, is untouched.
        if (spans.isEmpty() || spans.first().start >= bottom || spans.last().end <= top) {
            return false;
        }
        boolean modified = false;
        Span split = null;
        Iterator<Span> iter = spans.iterator();
        while (iter.hasNext()) {
            Span current = iter.next();
            if (current.end <= top) {
                continue;
            }
            if (current.start >= bottom) {
                break;
            }
            if (current.start >= top && current.end <= bottom) {
                // current is fully enclosed in span to be subtracted
                iter.remove();
                modified = true;
                continue;
            }
            if (current.start < top) {
                if (current.end > bottom) {
                    // Only one span can strictly contain the removed range. Its upper part is
                    // added after the loop so that the set is not changed during iteration.
                    split = new Span(bottom, current.end);
                }
                current.end = top;
                modified = true;
                continue;
            }
            if (current.end > bottom) {
                current.start = bottom;
                modified = true;
            }
        }
        if (split != null) {
            spans.add(split);
        }
        return modified;
    }

    /** 
     * Removes all empty spans from this spanset.
     */
    public void removeEmpty() {
        Iterator<Span> iter = spans.iterator();
        while (iter.hasNext()) {
            Span s = iter.next();
            if (FloatTolerance.isEqual(s.getLength(), 0f)) {
                iter.remove();
            }
        }
    }

    @Override
    public Iterator<Span> iterator() {
        return spans.iterator();
    }

    /**
     * Check, if a span starting at startY will have a gap (larger than MIN_GAP) to a span with the given endY.
     * @param startY start of the following span
     * @param endY end of the preceding span
     * @return true, if there is a gap
     */
    private boolean isGapAfter(float startY, float endY) {
        return (startY - endY) > MIN_GAP;
    }

    /**
     * Check, if a span ending at endY will have a gap (larger than MIN_GAP) to a span with the given startY.
     * @param endY end of the preceding span
     * @param startY start of the following span
     * @return true, if there is a gap
     */
    private boolean isGapBefore(float endY, float startY) {
       return (startY - endY) > MIN_GAP;
    }
}
