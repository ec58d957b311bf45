/*
 * Keeps the first of a set of twin boxes and its view root, reaching the last twin through the
 * first; the constructor accepts only a first twin with a non-null view root.
 */
package com.dallator.xml.core.view.css;

import java.util.Objects;

public class TwinHandle<T extends BlockBox>
{
    private final ViewRoot viewRoot;
    T        twin;

    public TwinHandle(T theBox1) {
        if (!theBox1.isFirstTwin()) {
            throw new IllegalArgumentException("invalid first twin");
        }
        twin      = theBox1;
        viewRoot  = Objects.requireNonNull(theBox1.getViewRoot());
    }
	
	public final ViewRoot getViewRoot() {
		return viewRoot;
	}

	final public T getFirstTwin() {
		return twin;
	}

	@SuppressWarnings("unchecked")
	final public T getLastTwin() {
		return (T) twin.getLastTwin();
	}

}
