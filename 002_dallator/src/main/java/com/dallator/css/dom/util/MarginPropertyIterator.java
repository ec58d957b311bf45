package com.dallator.css.dom.util;

import com.dallator.css.dom.PropertyInterface;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Filters map entries by whether their value is a PropertyInterface; a single lookahead entry is
 * held in pending.
 */
public class MarginPropertyIterator implements Iterator {

    private boolean wantPropertyValues;
    private boolean returnRawValue;
    private Iterator source;
    private Map.Entry pending= null;

    /**
     * Creates a new property iterator on the given map entry iterator.
     *
     * @param source              the source iterator.
     * @param wantPropertyValues  whether entries whose values are PropertyInterface instances are returned,
     *                            instead of all other entries.
     * @param returnRawValue      whether the map entries are returned instead of their values.
     */
    public MarginPropertyIterator(final Iterator source, final boolean wantPropertyValues, final boolean returnRawValue) {
        this.wantPropertyValues= wantPropertyValues;
        this.returnRawValue= returnRawValue;
        this.source= source;
    }

    @Override
    public void remove() {
        // remove() has an effect only when no lookahead entry is pending.
        if (pending == null) {
            source.remove();
        }

        // else hasNext() has already advanced the source, so nothing is removed.
    }

    private Object advance() {
        assert pending == null;

        Object result;
        while (pending == null && source.hasNext()) {
            final Map.Entry e= (Map.Entry)source.next();
            // With the flag true only PropertyInterface values pass; with it false only the other
            // values pass.
            if (wantPropertyValues
                    ^ !(e.getValue() instanceof PropertyInterface)) {
                pending= e;
            }
        }

        // The result is not used by callers; they read pending directly.
        result= returnRawValue || pending == null ? (Object)pending : pending.getValue();
        return result;
    }

    @Override
    public boolean hasNext() {
        if ((pending == null) && source.hasNext()) {
            advance();
        }

        return pending != null;
    }

    @Override
    public Object next() {
        if (pending == null && source.hasNext()) {
            advance();
        }

        if (pending == null) {
            // Thrown once the source is exhausted and nothing more matches.
            throw new NoSuchElementException();
        }

        final Object result= returnRawValue || pending == null ? (Object)pending : pending.getValue();
        // Clearing pending lets the next call advance the source again.
        pending= null;
        return result;
    }

}
