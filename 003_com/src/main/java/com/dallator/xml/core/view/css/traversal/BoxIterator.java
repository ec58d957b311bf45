/*
 * Forward-only box iteration in which nextBox returns null when exhausted. EMPTY never yields a
 * box, and NEXT and PREVIOUS set SiblingBoxIterator's direction.
 */
package com.dallator.xml.core.view.css.traversal;

import com.dallator.xml.core.view.css.BlockBox;

public interface BoxIterator {

    public static final BoxIterator EMPTY = new BoxIterator() {
        @Override
        public final BlockBox nextBox() {
            return null;
        }

        @Override
        public final boolean hasNext() {
            return false;
        }
    };

    public short NEXT = 1;
    public short PREVIOUS = -1;

    BlockBox nextBox();

    boolean hasNext();
}
