package com.dallator.util.dom;

/**
 * The range helpers of {@link RangeToolkit} under the names that the editor framework of this part
 * calls.
 */
public class DomDisplayUtils extends RangeToolkit {
}
