/*
 * Holds one inline formatting rule: a FormatDescriptor, a FormatTransition, an
 * InlineFragmentHandler set and read through the InlineFragmentCondition accessors, and an ordered
 * list of Formats. The format list is created on the first non-null add and dropped again when its
 * last format is removed. While it is absent, getFormatCount returns 0 and getFormat returns null
 * for any index.
 */
package com.dallator.edf.inline;

import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatTransition;

import java.util.ArrayList;

public class InlineFormattingRule {
    private FormatDescriptor formatDescriptor;
    private FormatTransition formatTransition;
    private InlineFragmentHandler fragmentHandler;
    private ArrayList formats;

    public void setFormatDescriptor(FormatDescriptor formatDescriptor) {
        this.formatDescriptor = formatDescriptor;
    }

    public FormatDescriptor getFormatDescriptor() {
        return formatDescriptor;
    }

    public void setFormatTransition(FormatTransition formatTransition) {
        this.formatTransition = formatTransition;
    }

    public FormatTransition getFormatTransition() {
        return formatTransition;
    }

    public void setInlineFragmentCondition(InlineFragmentHandler fragmentHandler) {
        this.fragmentHandler = fragmentHandler;
    }

    public InlineFragmentHandler getInlineFragmentCondition() {
        return fragmentHandler;
    }

    /**
     * Null formats are ignored; adding the same format twice stores it twice.
     */
    public void addFormat(Format format) {
        if (format != null) {
            if (formats == null) {
                formats = new ArrayList(3);
            }
            formats.add(format);
        }
    }

    public void removeFormat(Format format) {
        if (format != null && formats != null) {
            // ArrayList.remove drops only the first equal entry, so a duplicate stays in the list.
            formats.remove(format);
            if (formats.isEmpty()) {
                formats = null;
            }
        }
    }

    public int getFormatCount() {
        if (formats != null) {
            return formats.size();
        } else {
            return 0;
        }
    }

    /**
     * With formats present, an index out of range throws IndexOutOfBoundsException; with none, any
     * index gives null.
     */
    public Format getFormat(int index) {
        if (formats != null) {
            return (Format) formats.get(index);
        } else {
            return null;
        }
    }
}
