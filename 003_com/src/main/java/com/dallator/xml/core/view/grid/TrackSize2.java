/*
 * An immutable value for one end of a grid line placement: a kind (auto, named, index or span), an
 * integer and an optional name. Equality compares all three, with the name compared by
 * ClassNames.isEqual, and hashOf mixes the same three inputs, so equal values hash alike.
 * AUTO_SIZE and SPAN_SIZE are shared instances.
 */
package com.dallator.xml.core.view.grid;

import com.dallator.util.ClassNames;

import java.util.Objects;

final class TrackSize2 {
    public static final TrackSize2 AUTO_SIZE = new TrackSize2(SizeType.AUTO, 0, null);
    /**
     * A span with index 1. GridLayout2.computeTrackExtent reads a span's index as a track count
     * and raises values below 1 to 1.
     */
    public static final TrackSize2 SPAN_SIZE = new TrackSize2(SizeType.SPAN, 1, null);

    enum SizeType {
        AUTO,
        NAMED,
        INDEX,
        SPAN
    }

    private final SizeType type;
    private final int index;
    private final String name;

    /**
     * The type must be non-null. The index is not range-checked, and the name may be null.
     */
    TrackSize2(SizeType type, int index, String name) {
        this.type = Objects.requireNonNull(type);
        this.index = index;
        this.name = name;
    }

    public SizeType getType() {
        return type;
    }

    public boolean isAuto() {
        return type == SizeType.AUTO;
    }

    public boolean isNamed() {
        return type == SizeType.NAMED;
    }

    public boolean isIndex() {
        return type == SizeType.INDEX;
    }

    public boolean isSpan() {
        return type == SizeType.SPAN;
    }

    public boolean isNamedOrIndex() {
        return isNamed() || isIndex();
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public boolean hasName() {
        return name != null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof TrackSize2) {
            TrackSize2 other = (TrackSize2) obj;
            return other.type == type
                    && other.index == index
                    && ClassNames.isEqual(other.name, name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return hashOf(type, index, name);
    }

    /**
     * XORs the type's hash with seven times the index, then with the name's hash when a name is
     * present. Being static, it gives callers the hash of a value without building an instance.
     */
    public static int hashOf(SizeType type, int index, String name) {
        int hash = type.hashCode() ^ (7 * index);
        if (name != null) {
            hash ^= name.hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append("[type=");
        builder.append(typeName(type));
        builder.append(", index=");
        builder.append(getIndex());
        builder.append(", name=");
        builder.append(getName());
        builder.append("]");
        return builder.toString();
    }

    /**
     * Gives the lower-case label used by toString.
     */
    private String typeName(SizeType type) {
        switch (type) {
            case AUTO:
                return "auto";
            case NAMED:
                return "named";
            case INDEX:
                return "index";
            case SPAN:
                return "span";
            default:
                return null;
        }
    }
}
