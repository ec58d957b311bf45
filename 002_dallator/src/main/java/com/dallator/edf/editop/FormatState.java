package com.dallator.edf.editop;

import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatMapper;

/**
 * Holds a format and an optional style.
 */
public class FormatState {

    private FormatBase format;
    /**
     * Null means no style has been assigned. The format itself also starts out null.
     */
    private FormatMapper style = null;


    // ========================================================================
    // Construction
    // ========================================================================

    /**
     * Creates a FormatState instance.
     */
    public FormatState() {

    }


    // ========================================================================
    // Access
    // ========================================================================

    /**
     * Sets the format.
     */
    public void setFormat(final FormatBase format) {
        this.format = format;
    }

    /**
     * Returns the format.
     */
    public FormatBase getFormat() {
        return format;
    }

    /**
     * Assign a style.
     */
    public void setStyle(final FormatMapper style) {
        this.style = style;
    }

    /**
     * Returns the style (can be <code>null</code>)
     */
    public FormatMapper getStyle() {
        return style;
    }
}
