package com.dallator.xml.core.view.css.traversal;

import com.dallator.xml.core.view.css.LayoutBox;

public interface BoxIterator {

    /**
     * Shared empty iterator; nextBox always returns null.
     */
    public static final BoxIterator EMPTY = new BoxIterator() {
        @Override
        public final LayoutBox nextBox() {
            return null;
        }

        @Override
        public final boolean hasNext() {
            return false;
        }
    };

    /**
     * Direction values passed to SiblingBoxIterator.
     */
    public short NEXT = 1;
    public short PREVIOUS = -1;

    LayoutBox nextBox();

    boolean hasNext();
}
