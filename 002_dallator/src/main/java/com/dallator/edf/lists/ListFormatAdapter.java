package com.dallator.edf.lists;

import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatValue;

import org.w3c.dom.ranges.Range;

/**
 * Adapter that makes it possible to get the list formatting via the FormatFactory interface
 */
public class ListFormatAdapter implements FormatFactory {


    private ListToolkit toolkit;


    public ListFormatAdapter(ListToolkit toolkit) {

        this.toolkit = toolkit;
    }


    /**
     * The node must be a DOM Range; any other object fails the cast with a ClassCastException
     * before the toolkit is called.
     */
    @Override
    public FormatValue create(Object node, FormatBase parentFormat) {

        return toolkit.getListFormatForElement((Range) node, parentFormat);
    }

}
