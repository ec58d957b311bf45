/*
 * Immutable track size in either minmax(min, max) or fit-content(min) form, with value equality
 * and hashing over the kind and both breadths. The kind and min breadth are required at
 * construction, while the max may be null.
 */
package com.dallator.xml.core.view.grid;

import com.dallator.util.ClassNames;

import java.util.Objects;

final class TrackSize {
    enum SizeMode {
        MINMAX,
        FIT_CONTENT,
    }

    private final SizeMode type;
    private final TrackBreadth minSize;
    private final TrackBreadth maxSize;

    /* package-private */ TrackSize(SizeMode type, TrackBreadth minSize, TrackBreadth maxSize) {
        this.type = Objects.requireNonNull(type);
        this.minSize = Objects.requireNonNull(minSize);
        this.maxSize = maxSize; // may be null
    }

    public SizeMode getType() {
        return type;
    }

    public boolean isMinMax() {
        return type == SizeMode.MINMAX;
    }

    public boolean isFitContent() {
        return type == SizeMode.FIT_CONTENT;
    }

    public TrackBreadth getMinSize() {
        return minSize;
    }

    public TrackBreadth getMaxSize() {
        return maxSize;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof TrackSize) {
            TrackSize other = (TrackSize) obj;
            // The kind is compared by identity, which holds for enum constants, and both breadths
            // go through ClassNames.areEqual.
            return other.type == type
                    && ClassNames.areEqual(other.minSize, minSize)
                    && ClassNames.areEqual(other.maxSize, maxSize);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return combineHash(type, minSize, maxSize);
    }

    /**
     * XORs the hashes of the kind, min and max, and a null max adds nothing. Being static, it
     * takes the parts directly and needs no instance; a null min would throw here, which the
     * constructor rules out.
     */
    public static int combineHash(SizeMode type, TrackBreadth minSize, TrackBreadth maxSize) {
        int result = type.hashCode() ^ minSize.hashCode();
        if (maxSize != null) {
            result ^= maxSize.hashCode();
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Fit-content prints only the min breadth. Minmax prints both, and a missing max is
        // printed as "null".
        switch (getType()) {
            case MINMAX:
                sb.append("minmax(");
                sb.append(getMinSize());
                sb.append(", ");
                sb.append(getMaxSize());
                sb.append(")");
                break;
            case FIT_CONTENT:
                sb.append("fit-content(");
                sb.append(getMinSize());
                sb.append(")");
                break;
        }
        return sb.toString();
    }
}
