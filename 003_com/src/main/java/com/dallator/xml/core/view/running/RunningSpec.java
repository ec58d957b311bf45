package com.dallator.xml.core.view.running;

import com.dallator.util.ClassNames;

import java.util.Objects;

/**
 * A parsed {@code element(name[, occurrence])} margin {@code content} value.
 *
 * @see RunningElementResolver#specOf
 */
public final class RunningSpec {

    /** Occurrence of a running element to show on a page. */
    public enum Occurrence {
        /** Default when no occurrence is given. */
        FIRST,
        START,
        LAST,
        FIRST_EXCEPT
    }

    private final String name;
    private final Occurrence occurrence;

    /**
     * @param name       non-null running-element name
     * @param occurrence non-null occurrence
     */
    public RunningSpec(final String name, final Occurrence occurrence) {
        this.name = Objects.requireNonNull(name);
        // Both fields are non-null from here on, which hashCode relies on.
        this.occurrence = Objects.requireNonNull(occurrence);
    }

    public String getName() {
        return name;
    }

    public Occurrence getOccurrence() {
        return occurrence;
    }

    @Override
    public boolean equals(final Object other) {
        if (other==this) {
            return true;
        }
        if (other instanceof RunningSpec) {
            final RunningSpec spec = (RunningSpec)other;
            // Occurrence is compared by identity because enum constants are singletons.
            return occurrence==spec.occurrence && ClassNames.isEqual(name, spec.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // This stays consistent with equals only while ClassNames.isEqual treats names as equal
        // exactly when String.equals does.
        return name.hashCode() ^ occurrence.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append(this.getClass().getSimpleName());
        b.append("[");
        b.append("name=");
        b.append(getName());
        b.append(", ");
        b.append("type=");
        b.append(getOccurrence());
        b.append("]");
        return b.toString();
    }

}
