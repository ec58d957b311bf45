package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.text.CharacterIterator;

/**
 * This iterator is used to iterate over the
 * characters in a ViewCharSequence.
 *
 */
public class ViewCharacterIterator implements CharacterIterator {

    private int position = 0;
    private ViewCharSequence sequence = null;

    public ViewCharacterIterator(ViewCharSequence charSequence) {
        sequence = charSequence;
    }

    /**
     * Returns the preceding boundary point.
     */
    public BoundaryPoint getPreviousBoundaryPoint() {
        // Abstract sequences are asked through the package-private boundary method with forward
        // set to false; other sequences go through the public interface.
        return sequence instanceof AbstractViewCharSequence
                ? ((AbstractViewCharSequence) sequence).boundaryBefore(position, false)
                : sequence.getBoundaryPointBefore(position);
    }

    /**
     * Returns the following boundary point.
     */
    public BoundaryPoint getNextBoundaryPoint() {
        return sequence instanceof AbstractViewCharSequence
                ? ((AbstractViewCharSequence) sequence).boundaryAfter(position, false)
                : sequence.getBoundaryPointAfter(position);
    }

    /**
     * Returns the <code>BoundaryContainer</code> of the current position,
     * made of the preceding and the following boundary point.
     *
     * @return the boundary container of the current position
     */
    public BoundaryContainer getBoundaryContainer() {
        return new BoundaryContainer(getPreviousBoundaryPoint(),
                getNextBoundaryPoint());
    }

    private boolean isAtEnd() {
        // The end position is one past the last character, and current() returns DONE there.
        return position >= getEndIndex();
    }

    public char current() {
        return isAtEnd() ? CharacterIterator.DONE : sequence.charAt(position);
    }

    public char first() {
        position = getBeginIndex();
        return current();
    }

    public int getBeginIndex() {
        return 0;
    }

    public int getEndIndex() {
        return sequence.length();
    }

    public int getIndex() {
        return position;
    }

    public char last() {
        // Moves to the last character; an empty sequence stays at the end index and returns DONE.
        return setIndex(getEndIndex() > getBeginIndex() ? getEndIndex() - 1 : getEndIndex());
    }

    private void advance() {
        // next() at the end stays there and keeps returning DONE.
        if (!isAtEnd()) {
            position++;
        }
    }

    private void retreat() {
        assert position > 0;
        --position;
    }

    public char next() {
        advance();
        return current();
    }

    public char previous() {
        if (position > 0) {
            retreat();
            return current();
        }

        return CharacterIterator.DONE;
    }

    public char setIndex(int index) {
        // getEndIndex() is allowed, as CharacterIterator permits.
        if (index < getBeginIndex() || index > getEndIndex()) {
            throw new IllegalArgumentException("Invalid index");
        }

        position = index;
        return current();
    }

    public Object clone() {
        final ViewCharacterIterator iterator = new ViewCharacterIterator(
                sequence);
        // The clone shares the same sequence and copies only the position.
        iterator.position = this.position;
        return iterator;
    }
}
