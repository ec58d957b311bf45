package com.dallator.edf.inline;

/**
 * Character sequence that can also return the text segment at an offset.
 */
interface TextSource2 extends CharSequence
{
    /**
     * Returns the text segment at the given offset, which uses the same positions as charAt.
     */
    String segmentAt(int inlineOffset);
}
