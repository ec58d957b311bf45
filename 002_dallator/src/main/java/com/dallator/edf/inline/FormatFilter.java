package com.dallator.edf.inline;

import com.dallator.edf.block.BlockRange;
import com.dallator.edf.format.FormatSet;
import com.dallator.util.dom.CaretRange;

/**
 * This filter accepts block fragments tagged with given formats.
 *
 */
public class FormatFilter implements InlineFragmentFilter
{
    private InlineToolkit toolkit;

    private FormatSet formatter;


    /**
     * Create a new FormatFilter object.
     */
    public FormatFilter(InlineToolkit toolkit, FormatSet formatter)
    {
        this.toolkit = toolkit;

        this.formatter = formatter;
    }


    /**
     * Check if the format matches.
     */
    @Override
    public boolean accepts(BlockRange range, CaretRange fragment)
    {
        // Gets the fragment's format for the set's descriptor and accepts the fragment only if the
        // set matches it. Neither field is checked for null.
        return formatter.matches(toolkit.getFormatForBlockFragment(fragment, range, formatter.getFormatDescriptor()));
    }

}
