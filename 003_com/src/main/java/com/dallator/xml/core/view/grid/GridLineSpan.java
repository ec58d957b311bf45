/*
 * Immutable start/end pair of TrackSize2 line values with a symmetric flag, classified once at
 * construction into a SpanType: both ends explicit, one end explicit, or auto. SYMMETRIC and
 * ASYMMETRIC are the default spans that GridPlacement starts from. Equality and hash cover the
 * flag and both ends; type is derived from them and is not compared.
 */
package com.dallator.xml.core.view.grid;

import com.dallator.util.ClassNames;

import java.util.Objects;

final class GridLineSpan {

    static enum SpanType {

        EXPLICIT_DOUBLE_POS, EXPLICIT_SINGLE_POS, AUTO

    }

    public static final GridLineSpan SYMMETRIC = new GridLineSpan(true, TrackSize2.AUTO_SIZE, TrackSize2.SPAN_SIZE);

    public static final GridLineSpan ASYMMETRIC = new GridLineSpan(false, TrackSize2.AUTO_SIZE, TrackSize2.AUTO_SIZE);

    private final boolean symmetric;

    private final TrackSize2 start;

    private final TrackSize2 end;

    private final SpanType type;

    /**
     * A null end fails at once with NullPointerException from requireNonNull.
     */
    GridLineSpan(boolean symmetric, TrackSize2 start, TrackSize2 end) {
        this.symmetric = symmetric;
        this.start = Objects.requireNonNull(start);
        this.end = Objects.requireNonNull(end);
        this.type = computeType();
    }

    /**
     * Symmetric spans count explicit ends: two named-or-index ends give EXPLICIT_DOUBLE_POS, one
     * gives EXPLICIT_SINGLE_POS and none gives AUTO. Asymmetric spans are single only when one end
     * is named-or-index and the other is a span. Every other asymmetric pair is
     * EXPLICIT_DOUBLE_POS.
     */
    private SpanType computeType() {
        if (symmetric) {
            if (start.isNamedOrIndex()) {
                return end.isNamedOrIndex() ? SpanType.EXPLICIT_DOUBLE_POS : SpanType.EXPLICIT_SINGLE_POS;
            } else {
                return end.isNamedOrIndex() ? SpanType.EXPLICIT_SINGLE_POS : SpanType.AUTO;
            }
        } else if (start.isNamedOrIndex() && end.isSpan() || end.isNamedOrIndex() && start.isSpan()) {
            return SpanType.EXPLICIT_SINGLE_POS;
        } else {
            return SpanType.EXPLICIT_DOUBLE_POS;
        }
    }

    public boolean isSymmetric() {
        return symmetric;
    }

    public TrackSize2 getStart() {
        return start;
    }

    public TrackSize2 getEnd() {
        return end;
    }

    public SpanType getType() {
        return type;
    }

    public boolean isExplicitDouble() {
        return type == SpanType.EXPLICIT_DOUBLE_POS;
    }

    public boolean isExplicitSingle() {
        return type == SpanType.EXPLICIT_SINGLE_POS;
    }

    public boolean isAuto() {
        return type == SpanType.AUTO;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof GridLineSpan) {
            GridLineSpan other = (GridLineSpan) obj;
            return other.symmetric == this.symmetric && ClassNames.isEqual(other.start, this.start) && ClassNames.isEqual(other.end, this.end);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return hashOf(symmetric, start, end);
    }

    /**
     * XOR of the three hashes, so swapping start and end yields the same value; equals still tells
     * such spans apart.
     */
    public static int hashOf(boolean symmetric, TrackSize2 start, TrackSize2 end) {
        return Boolean.hashCode(symmetric) ^ start.hashCode() ^ end.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The "gridItem=" entry prints the symmetric flag.
        sb.append("[gridItem=");
        sb.append(isSymmetric());
        sb.append(", start=");
        sb.append(getStart());
        sb.append(", end=");
        sb.append(getEnd());
        sb.append(", type=");
        sb.append(getType());
        sb.append("]");
        return sb.toString();
    }

}
