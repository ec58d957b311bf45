package com.dallator.edf.format;

import org.w3c.dom.Node;

/**
 * The <code>FormatBase</code> class serves as a basis for all formats.
 */
public abstract class FormatBase {

    /**
     * Returns the internal flags for this format type.
     */
    public abstract int getFlags();

    /**
     * Creates a <code>FormatValue</code> holding the default value for this
     * format if it is not present.
     */
    public abstract FormatValue createDefaultFormat();

    /**
     * Creates a <code>FormatValue</code> whose value is held as null.
     */
    public abstract FormatValue createNullFormat();

    /**
     * Creates a <code>FormatValue</code> for the this format from the given
     * <code>node</code>.
     */
    public abstract FormatValue fromNode(Node node);

    /**
     * Creates a <code>FormatValue</code> for the given <code>value</code>.
     * The value may be limited by a specific valid set of values allowed.
     */
    public abstract FormatValue fromValue(String value);

    /**
     * Returns whether the given <code>node</code> verifies this format.
     */
    public abstract boolean matches(Node node);

    /**
     * Removes this format from the given <code>node</code>.
     */
    public abstract void removeFrom(Node node);

    /**
     * Returns whether this format is a flag format, so it does not hold a type
     * specific value, but turns the present of some feature on.
     */
    public final boolean isFlagSet() {
        // Bit 1 is the flag bit; the attribute and property formats set it only when a node name
        // is given.
        return (getFlags() & 1) != 0;
    }

    /**
     * Returns whether this format is associated with any other flags besides
     * the flag bit.
     */
    public final boolean hasHigherFlags() {
        // For example, flags 3 have both the flag bit and higher bits, while flags 2 have higher
        // bits only.
        return (getFlags() & ~1) != 0;
    }

    /**
     * Returns whether this format is a flag format and has no other extended
     * flags associated with it.
     */
    public final boolean isFlagOnly() {
        final int flags = getFlags();
        return (flags & 1) != 0
            && (flags & ~1) == 0;
    }

    /**
     * Returns whether this format holds other flags but not the flag bit.
     */
    public final boolean isHigherOnly() {
        final int flags = getFlags();
        return (flags & ~1) != 0
            && (flags & 1) == 0;
    }

    public final boolean hasBothFlags() {
        final int flags = getFlags();
        return (flags & 1) != 0
            && (flags & ~1) != 0;
    }

    // Format Sets

    private FormatSet.EmptySet additionSet;
    /**
     * Both sets are created lazily and then reused; creating them is not synchronized.
     */
    private FormatSet.ValidSet deletionSet;

    public final FormatSet getAdditionSet() {
        if (additionSet == null) {
            additionSet = new FormatSet.EmptySet(this);
        }
        return additionSet;
    }

    public final FormatSet getDeletionSet() {
        if (deletionSet == null) {
            deletionSet = new FormatSet.ValidSet(this);
        }
        return deletionSet;
    }
}
