package com.dallator.xml.core.view.css.p;

import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.LazyRange;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.xml.core.view.css.CaretPosition;

import java.util.ArrayList;

import org.w3c.dom.ranges.Range;

/**
 * Abstract base of the text sequences. Subclasses supply the characters,
 * styles and the mapping between offsets and DOM points.
 */
public abstract class Fragment implements TextModel {

    /**
     * Three-state containment reported by {@link #containment()}.
     */
    public enum Containment {

        /**
         * A composite reports CONTAINS when any of its children reports SELF or CONTAINS.
         */
        NONE, CONTAINS, SELF
    }

    /**
     * Set when a line break is owed after this sequence's content.
     */
    boolean pendingBreak = false;

    /**
     * Created on first use by index() and never cleared by reset().
     */
    private WordNavigator _index;

    /**
     * Returns the DOM point at the start of the character at {@code offset}.
     *
     * @param isCaret true to get a {@link CaretPosition}.
     */
    abstract DomPosition startBoundary(int offset, boolean isCaret);

    /**
     * End-boundary counterpart of startBoundary. For caret requests, subclasses must return a
     * CaretPosition, because endBoxPoint casts the result.
     */
    abstract DomPosition endBoundary(int offset, boolean isCaret);

    @Override
    public final DomPosition startPoint(int offset) {
        return startBoundary(offset, false);
    }

    @Override
    public final DomPosition endPoint(int offset) {
        return endBoundary(offset, false);
    }

    @Override
    public final CaretPosition startBoxPoint(int offset) {
        // The cast requires startBoundary to return a CaretPosition whenever isCaret is true.
        return (CaretPosition) startBoundary(offset, true);
    }

    @Override
    public final CaretPosition endBoxPoint(int offset) {
        return (CaretPosition) endBoundary(offset, true);
    }

    public abstract void replaceRange(Object ref, int start, int end);

    public abstract void insertRange(Object ref, int start, int end);

    public abstract void invalidate();

    /**
     * Returns the range from the start of the character at {@code start}
     * to the end of the character before {@code end}.
     */
    @Override
    public final LazyRange rangeOf(int start, int end) {
        // The range ends at the end of character end - 1. For example, rangeOf(2, 5) runs from the
        // start of character 2 to the end of character 4.
        return new LazyRange(startBoundary(start, false), endBoundary(end - 1, false));
    }

    /**
     * Returns this fragment for the full range, otherwise a sub-range view of it.
     */
    @Override
    public TextModel slice(int s, int e) {
        // The full range returns this instance itself, so no view object is created.
        if (s == 0 && e == length()) {
            return this;
        }
        return new SubRangeFragment(this, s, e);
    }

    @Override
    public final TextModel sliceByRange(Range range) {
        return slice(indexOfPoint(new DomPosition(range.getStartContainer(), range.getStartOffset())),
                indexOfPoint(new DomPosition(range.getEndContainer(), range.getEndOffset())));
    }

    @Override
    public final String substringOf(int start, int end) {
        return subSequence(start, end).toString();
    }

    @Override
    public final CharSequence subSequence(int start, int end) {
        // Reversed bounds are swapped rather than rejected, so subSequence(5, 2) equals
        // subSequence(2, 5).
        if (start > end) {
            int t = start;
            start = end;
            end = t;
        }

        return slice(start, end);
    }

    /**
     * Appends the text of this fragment to the builder.
     */
    void appendTo(StringBuilder buf) {
        buf.append(toString());
    }

    /**
     * Appends the part of this text sequence starting with index {@code start}
     * (inclusive) and ending with index {@code exclusiveEnd} (exclusive) to the given
     * string builder. The default implementation simply extracts the required
     * substring from {@link #toString()}.
     *
     * @param dst the string builder to append to.
     * @param start begin-index of the first character which should
     * be appended.
     * @param exclusiveEnd end-index after the last character which should be
     * appended.
     */
    void appendRangeTo(StringBuilder dst, int start, int exclusiveEnd) {
        // String.substring throws IndexOutOfBoundsException when the bounds fall outside the text.
        dst.append(toString().substring(start, exclusiveEnd));
    }

    /**
     * Same as {@link #appendTo(StringBuilder)}, with a list for break offsets.
     * The default implementation does not use the list.
     */
    public void appendWithBreaks(StringBuilder dest, ArrayList<Integer> breaks) {
        appendTo(dest);
    }

    /**
     * Drops cached state. Does nothing by default.
     */
    public void reset() {
    }

    /**
     * Guards against an index outside this sequence.
     *
     * @param pos the sequence-local index to be checked
     * @param max the index reported in the exception message
     * @throws IndexOutOfBoundsException if the index is invalid
     */
    void checkIndex(int pos, int max) throws IndexOutOfBoundsException {
        // Only pos is checked against length(). The max argument appears only in the exception
        // message.
        if (pos < 0 || pos >= length()) {
            throw new IndexOutOfBoundsException("Invalid index " + max);
        }
    }

    /**
     * Returns the character at the given sequence-local position.
     */
    abstract char charAtInternal(int pos, int end);

    @Override
    public final char charAt(int pos) {
        // The position is passed as both arguments. Overriders see pos == end for single-character
        // reads.
        return charAtInternal(pos, pos);
    }

    /**
     * Returns the CSS style at the given sequence-local position.
     */
    abstract CSSStyleDeclaration styleOf(int min, int max);

    @Override
    public final CSSStyleDeclaration styleAt(int offset) {
        return styleOf(offset, offset);
    }

    /**
     * Returns the text of this fragment.
     */
    @Override
    public abstract String toString();

    public WordNavigator index() {
        if (_index == null) {
            _index = new WordNavigator(this);
        }
        return _index;
    }

    /**
     * Returns the number of visible characters; by default the length.
     */
    public int visibleLength() {
        return length();
    }

    /**
     * Returns whether this fragment belongs to an inline formatting context.
     */
    public abstract boolean isInlineContext();

    /**
     * Returns the containment state of this fragment.
     */
    public abstract Containment containment();

    /**
     * Tests the given offsets of this fragment.
     *
     * @param startOffset start offset
     * @param endOffset end offset
     */
    abstract boolean containsOffsets(int startOffset, int endOffset);

    /**
     * Same as {@link #containsOffsets(int, int)} but for a single point.
     */
    public boolean containsOffset(int offset) {
        return containsOffsets(offset, offset);
    }

    /**
     * Returns the child fragment at the given index, or null.
     */
    public abstract Fragment childAt(int index);

    /**
     * Returns the number of child fragments hosted within this fragment.
     */
    public abstract int childCount();

    /**
     * Returns true if the owning {@link com.dallator.xml.core.view.css.BlockBox} is a block box view.
     */
    boolean isBlockBox() {
        return false;
    }

    /**
     * Returns the break positions of this fragment, or null if there are none.
     */
    public abstract int[] breakPositions(int selfLength);

    /**
     * Adds a highlight with the given tag over the range from {@code start} to {@code end}. A
     * fragment without text of its own holds no highlights.
     */
    public void addHighlight(Object tag, int start, int end) {
    }

    /**
     * Removes the highlight with the given tag from the range from {@code start} to {@code end}.
     */
    public void removeHighlight(Object tag, int start, int end) {
    }

    /**
     * Removes all highlights of this fragment.
     */
    public void clearHighlights() {
    }

    /**
     * Returns the number of segments below this fragment; a plain fragment is one segment.
     */
    public int getSegmentCount() {
        return 1;
    }
}
