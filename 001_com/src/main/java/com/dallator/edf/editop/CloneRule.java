package com.dallator.edf.editop;

import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;

/**
 * Holds a format descriptor and optional format iterator for cloning.
 */
public class CloneRule {

    private FormatDescriptor formatDescriptor;
    private FormatIterator formatIterator = null;

    public CloneRule() {
    }

    public void setFormatDescriptor(FormatDescriptor formatDescriptor) {
        this.formatDescriptor = formatDescriptor;
    }

    public FormatDescriptor getFormatDescriptor() {
        return formatDescriptor;
    }

    /**
     * Stores the format iterator.
     *
     * @param formatIterator The format iterator
     */
    public void setFormatIterator(FormatIterator formatIterator) {
        this.formatIterator = formatIterator;
    }

    /**
     * Returns the format iterator which was set.
     *
     * @return The format iterator or <code>null</code>, if not set.
     * @see #setFormatIterator
     */
    public FormatIterator getFormatIterator() {
        // Returns null until setFormatIterator has been called.
        return (this.formatIterator);
    }

}
