/*
 * Stores the vertical ranges of one change-bar style as sorted, merged intervals. ChangeBarKey
 * holds color, width, offset, align and the two flags, and its equality lets a map share one span
 * across boxes. addRange keeps a running minimum and maximum: a range clearly below or above all
 * others is added directly, and any other range merges with the intervals it overlaps or comes
 * near. getRanges returns the intervals in order, and the getters read from the key.
 */
package com.dallator.xml.core.view.css.changebar;

import com.dallator.css.CSSPropertyConstantsUtil;

import java.awt.Color;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class ChangeBarSpan {
    
    /**
     * Ranges separated by this many units or fewer are merged.
     */
    private static final float MERGE_GAP = 4;

    private final ChangeBarKey key;
    
    /**
     * -1 marks that no range exists yet; addRange tests minY < 0 to detect this.
     */
    private float minY = -1, maxY = -1;
    
    /**
     * Ordered by Interval.compareTo, by end first and then by start.
     */
    private TreeSet<Interval> ranges;
    
    
    /**
     * Represents a vertical range of a change bar span. 
     */
    static class Interval implements Comparable<Interval> {
        
        float start, end;
        
        public Interval(float start, float end) {
            super();
            this.start = start;
            this.end = end;
        }

        /**
         * Sorting by end (not by start).
         * A interval is equal if start and end is equal.
         */
        @Override
        public int compareTo(Interval other) {
            if (this.end == other.end) {
                // signum and round give -1, 0 or 1; intervals with equal start and end compare as
                // 0, so the TreeSet keeps only one of them.
                return Math.round(Math.signum(start - other.start));
            } else {
                return Math.round(Math.signum(end - other.end));
            }
        }
    }
    
    /**
     * Immutable attribute holder for key based maps of this class.
     *
     */
    public static class ChangeBarKey {
        
        private final Color color;
        private final float width, offset;
        private final short align;
        private final boolean distribute;
        private final boolean columnBased;
        
        /**
         * Color and flags come from the data, but width, offset and align arrive already resolved,
         * so two boxes share a span only when those resolved values also match.
         */
        public ChangeBarKey(ChangeBarData data, float width, float offset, short align) {
            super();
            this.color = data.color;
            this.distribute = data.distribute;
            this.columnBased = data.columnBased;
            this.width = width;
            this.offset = offset;
            this.align = align;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            sb.append(this.getClass().getSimpleName());
            sb.append("| ");
            
            sb.append("color: ");
            sb.append(color.toString());
            
            sb.append(", ");
            sb.append("width: ");
            sb.append(this.width);
            
            sb.append(", ");
            sb.append("offset: ");
            sb.append(this.offset);
            

            sb.append(", ");
            sb.append("align: ");
            sb.append(CSSPropertyConstantsUtil.getCSSStringValue(this.align));
            

            sb.append(", ");
            sb.append("isColumnBased: ");
            sb.append(this.columnBased);
            
            sb.append(", ");
            sb.append("isDistribute ");
            sb.append(this.distribute);

            sb.append("]");
            
            return sb.toString();
        }

        
        
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Hashes the same fields that equals compares, taking floats by their bit patterns, so
            // both methods agree.
            result = prime * result + ((color == null) ? 0 : color.hashCode());
            result = prime * result + (columnBased ? 1231 : 1237);
            result = prime * result + (distribute ? 1231 : 1237);
            result = prime * result + Float.floatToIntBits(offset);
            result = prime * result + align;
            result = prime * result + Float.floatToIntBits(width);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ChangeBarKey other = (ChangeBarKey) obj;
            if (color == null) {
                if (other.color != null)
                    return false;
            } else if (!color.equals(other.color))
                return false;
            if (columnBased != other.columnBased)
                return false;
            if (distribute != other.distribute)
                return false;
            // Comparing bits means 0.0 and -0.0 differ, while two NaN values are equal.
            if (Float.floatToIntBits(offset) != Float.floatToIntBits(other.offset))
                return false;
            if (align != other.align)
                return false;
            if (Float.floatToIntBits(width) != Float.floatToIntBits(other.width))
                return false;
            return true;
        }
        
        
    }
    
    public ChangeBarSpan(ChangeBarKey key) {
        this.key = key;
        ranges = new TreeSet<Interval>();
    }

    /**
     * Adds a range for this span of change bar.
     * Ranges are sorted in a increasing vertical order.
     * Ranges that overlap or lie within the merge gap of each other are merged.
     */
    public void addRange(float minY, float maxY) {
        Interval newRange = new Interval(minY, maxY);

        // First range: it is stored as is and sets both bounds.
        if (this.minY < 0) {
            ranges.add(newRange);
            this.minY = minY;
            this.maxY = maxY;
            
        } else if (isGapAfter(minY, this.maxY)) {
            ranges.add(newRange);
            this.maxY = maxY;
        } else if (isGapBefore(maxY, this.minY)) {
            ranges.add(newRange);
            this.minY = minY;
        
        } else { // check for overlapping (or neighboring)
            // The tail starts at a probe ending at start minus the gap. Example: with 10..20 and
            // 30..40, adding 22..28 first merges 10..20 into 10..28, then merges 30..40 (gap 2)
            // into 10..40, and the iterator removes both old intervals.
            SortedSet<Interval> tail = ranges.tailSet(new Interval(0, newRange.start - MERGE_GAP));
            Iterator<Interval> iter = tail.iterator();
            while (iter.hasNext()) {
                Interval interval = iter.next();
                
                // iterate: - detect the first overlapping (or neighboring) interval
                //           - or get the next position if iteration is ending
                if (isGapBefore(newRange.end, interval.start)) {
                    // Stops at the first interval that starts more than the gap after the merged
                    // end.
                    break;
                }
                
                newRange.start = Math.min(interval.start, newRange.start);
                newRange.end = Math.max(interval.end, newRange.end);
               
                // remove the old overlapping (or neighboring) interval
                iter.remove();
            }
            ranges.add(newRange);
            // The bounds only widen, using the values passed in rather than the merged interval.
            if (this.minY > minY) {
                this.minY = minY;
            }
            if (this.maxY < maxY) {
                this.maxY = maxY;
            }
        }
    }

    /**
     * Gets all ranges of this change bar span sorted by position (ascending).
     * 
     * @return Iterator<Interval>
     */
    public Iterator<Interval> getRanges() {
        return ranges.iterator();
    }

    
    public Color getColor() {
        return key.color;
    }
    
    public float getOffset() {
        return key.offset;
    }
    
    public float getWidth() {
        return key.width;
    }
    
    public short getAlign() {
        return key.align;
    }
    
    /**
     * True when y0 lies more than the gap past y1; isGapBefore is true when y1 lies more than the
     * gap past y0.
     */
    private boolean isGapAfter(float y0, float y1) {
        return y0 - y1 > MERGE_GAP;
    }
    
    private boolean isGapBefore(float y0, float y1) {
        return y1 - y0 > MERGE_GAP;
    }
    
}
