package com.dallator.xml.core.view.css.border;

/**
 * Holds left, top, right and bottom edge positions.
 */
final class Extents {
    /**
     * Fields are public and mutable so callers can fill them in place.
     */
    public float left, top, right, bottom;
}
