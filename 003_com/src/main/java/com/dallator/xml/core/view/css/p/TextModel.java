package com.dallator.xml.core.view.css.p;

import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.LazyRange;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.xml.core.view.css.CaretPosition;

import org.w3c.dom.ranges.Range;

/**
 * Text of a box as a character sequence, with mappings between
 * sequence offsets and DOM points.
 */
public interface TextModel extends CharSequence {

    /**
     * Returns the sub-sequence over [start, end).
     */
    TextModel slice(int start, int end);

    /**
     * Returns the sub-sequence between the range's start and end points, each mapped through
     * indexOfPoint.
     */
    TextModel sliceByRange(Range range);

    /**
     * Returns the substring of this model's text over [start, end).
     */
    String substringOf(int start, int end);

    /**
     * Maps a DOM point to a sequence-local index.
     *
     * @return -32768 if the point cannot be mapped.
     */
    int indexOfPoint(DomPosition point);

    /**
     * Returns the DOM point at the start of the character at {@code offset}.
     */
    DomPosition startPoint(int offset);

    /**
     * Same as {@link #startPoint(int)} but for the end boundary of the character at the offset.
     */
    DomPosition endPoint(int off);

    /**
     * Same as {@link #startPoint(int)} but returns a {@link CaretPosition}.
     */
    CaretPosition startBoxPoint(int offset);

    /**
     * Same as endPoint(int), but returns a CaretPosition.
     */
    CaretPosition endBoxPoint(int off);

    /**
     * Maps a sequence-local offset range to a DOM range.
     */
    LazyRange rangeOf(int start, int end);

    /**
     * Returns style information for the character at {@code offset}.
     */
    CSSStyleDeclaration styleAt(int offset);

    /**
     * Returns the full text of this model. Implementations may cache it until reset.
     */
    @Override
    String toString();
}
