/*
 * Accepts a range when the format value the factory builds for it, using the format set's own
 * descriptor, is judged a match by that same format set.
 */
package com.dallator.edf.editop;

import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatSet;
import com.dallator.edf.format.FormatValue;

import org.w3c.dom.ranges.Range;

public class FormatRangeFilter implements EditFilter
{
    private FormatFactory converter;
    private FormatSet checker;
    
    //============================================================
    // public API
    //============================================================
    
    public FormatRangeFilter (FormatFactory converter, FormatSet checker)
    {
        this.converter = converter;
        this.checker = checker;
    }
    
    //============================================================
    // implementation
    //============================================================
    
    @Override
    public boolean accept (Range range)
    {
        // The descriptor comes from the checker, so the value built and the test applied refer to
        // the same kind of format.
        FormatValue formatValue = converter.create (range, checker.getFormatDescriptor ());
        return checker.matches (formatValue);
    }
}
