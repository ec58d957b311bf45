/*
 * One merged change bar: the key holds the visual attributes shared by all boxes in the group, and
 * the span set accumulates their vertical extents. The getters read only the key, so two groups
 * with equal keys would draw identically; ChangeBarCollector therefore keeps at most one group per
 * key.
 */
package com.dallator.xml.core.view.changebar;

import com.dallator.css.CssKeyword;

import java.awt.Color;
import java.util.Iterator;
import java.util.Objects;

class ChangeBarGroup {

    private final Key key;
    /**
     * Grows through SpanSet.add, which joins spans closer than its minimum gap into one.
     */
    private final SpanSet spans = new SpanSet();

    public ChangeBarGroup(Key key) {
        this.key = key;
    }

    public SpanSet getSpans() {
        return spans;
    }

    public Iterator<Span> spanIterator() {
        return spans.iterator();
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

    public CssKeyword getAlign() {
        return key.align;
    }

    public String getName() {
        return key.name;
    }

    /**
     * Identity of a bar group: equality and hash cover all seven fields. Floats are compared by
     * bit pattern, so 0.0 and −0.0 differ while NaN equals NaN. Exclusion is not part of the key,
     * so it never splits a group.
     */
    public static class Key {
        private final Color color;
        private final float width;
        private final float offset;
        private final CssKeyword align;
        private final boolean distribute;
        private final String name;
        private final boolean columnBased;

        /**
         * Width, offset and align arrive already resolved by the collector rather than read from
         * the spec, so specs whose raw lengths differ but resolve to the same numbers share one
         * key.
         */
        public Key(ChangeBarSpec spec, float width, float offset, CssKeyword align) {
            this.color = spec.color;
            this.distribute = spec.distribute;
            this.columnBased = spec.columnBased;
            this.name = spec.name;
            this.width = width;
            this.offset = offset;
            this.align = align;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            sb.append(getClass().getSimpleName());
            sb.append("| color: ");
            sb.append(color.toString());
            sb.append(", name: ");
            sb.append(name);
            sb.append(", width: ");
            sb.append(width);
            sb.append(", offset: ");
            sb.append(offset);
            sb.append(", align: ");
            sb.append(align);
            sb.append(", isColumnBased: ");
            sb.append(columnBased);
            sb.append(", isDistribute ");
            sb.append(distribute);
            sb.append("]");
            return sb.toString();
        }

        @Override
        public int hashCode() {
            return Objects.hash(align, color, columnBased, distribute, name, offset, width);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Key other = (Key) obj;
            // Compares the same fields that hashCode hashes, which keeps the two consistent for
            // map lookups.
            return align == other.align && Objects.equals(color, other.color) && columnBased == other.columnBased
                    && distribute == other.distribute && Objects.equals(name, other.name)
                    && Float.floatToIntBits(offset) == Float.floatToIntBits(other.offset)
                    && Float.floatToIntBits(width) == Float.floatToIntBits(other.width);
        }
    }
}
