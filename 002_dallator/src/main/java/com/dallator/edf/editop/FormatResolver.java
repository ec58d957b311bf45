package com.dallator.edf.editop;

import com.dallator.edf.block.BlockFormatResolver;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatValue;

/**
 * FormatResolver offers a two level resolution of values.
 */

public class FormatResolver implements FormatFactory {

    // ------------------------------------------------------------------------
    // Instance Variables
    // ------------------------------------------------------------------------

    private BlockFormatResolver blockResolver = new BlockFormatResolver();
    private ObjectFormatResolver inlineResolver = new ObjectFormatResolver();



    // ------------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------------

    /**
     * Constructs a new FormatResolver
     */

    public FormatResolver() {
        super();
    }



    // ------------------------------------------------------------------------
    // Methods - FormatFactory / misc.
    // ------------------------------------------------------------------------

    /**
     * Tries the block resolver first and falls back to the object resolver.
     *
     * @param value
     * @param base
     *
     * @return the resolved FormatValue or <code>null</code>
     */
    @Override
    public FormatValue create(Object value, FormatBase base) {
        FormatValue result = blockResolver.create(value, base);
        if (result == null) {
            result = inlineResolver.create(value, base);
        }
        return result;
    }
}
