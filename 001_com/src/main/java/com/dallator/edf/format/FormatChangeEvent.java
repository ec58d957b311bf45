package com.dallator.edf.format;

//---------------------------------------------------------------------------

/**
 * A format changed event.
 */
public class FormatChangeEvent {
}
