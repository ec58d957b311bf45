package com.dallator.eong.reference;

import com.dallator.edf.format.ClassFormatDescriptor;

/**
 * The space-separated names are the content types; their position presumably matches the index
 * passed to getClassFormat.
 */
public class ClassFormats {
    // The class format descriptor contains the data for inserting cross references
    public static final ClassFormatDescriptor classFormat = new ClassFormatDescriptor(
        "crElementNumber crElementText crPageNumber");
}
