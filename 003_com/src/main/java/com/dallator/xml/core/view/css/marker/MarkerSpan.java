package com.dallator.xml.core.view.css.marker;

/**
 * Offsets are relative to the node a span is reported for; the alternative range is only read when
 * an event of kind KIND_BOTH clears it before the main range is painted.
 */
public interface MarkerSpan {

    /**
     * Gets the start of this MarkerSpan.
     *
     * @return The start of this MarkerSpan, at which the 1st character should be
     * formatted/highlighted.
     */
    int getStart();

    /**
     * Gets the end of this MarkerSpan.
     *
     * @return The end of this MarkerSpan.
     */
    int getEnd();

    /**
     * Gets the start of the alternative range, for use in conjunction with
     * getStart() and getEnd().
     *
     * @return the start of the range whose highlight is removed before the span
     * given by getStart() and getEnd() is highlighted.
     */
    int getAltStart();

    /**
     * Gets the end of the alternative range, for use in conjunction with
     * getStart() and getEnd().
     *
     * @return the end of the range whose highlight is removed before the span
     * given by getStart() and getEnd() is highlighted.
     */
    int getAltEnd();

    /**
     * Gets a value indicating whether this MarkerSpan is to be interpreted from
     * left to right (true) or right to left (false).
     */
    boolean isForward();
}
