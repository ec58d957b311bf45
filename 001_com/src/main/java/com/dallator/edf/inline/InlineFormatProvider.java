package com.dallator.edf.inline;

import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatProvider;
import com.dallator.util.dom.BoundaryContainer;

/**
 * A default implementation for FormatProvider that gets
 * formats from an InlineToolkit.
 */
public final class InlineFormatProvider implements FormatProvider {
    // -> INSTANCE VARIABLES
    private InlineToolkit toolkit;
    // <--

    // -> CONSTRUCTORS
    public InlineFormatProvider(InlineToolkit toolkit) {
        // The toolkit is stored as given; getFormat dereferences it when it reads a fragment list.
        this.toolkit = toolkit;
    }
    // <--

    // -> FORMAT PROVIDER INTERFACE
    /**
     * If the value is a BlockFragmentList, all the block fragments
     * from the list will be checked for formatting.
     */
    public Format getFormat(Object location, FormatDescriptor formatDescriptor) {
        // Returns the first fragment's format only when every later fragment also has it; any
        // mismatch or no format gives the descriptor's undefined format. Other location types give
        // null.
        if (location instanceof BlockFragmentList) {
            Format commonFormat = null;
            BlockFragmentList fragmentList = (BlockFragmentList) location;
            Block block = fragmentList.getBlock();
            int count = fragmentList.size();
            for (int i=0; i<count; i++) {
                BoundaryContainer fragment = (BoundaryContainer) fragmentList.get(i);
                // The first fragment sets the common format; if it has none, the format is
                // undefined.
                if (i == 0) {
                    commonFormat = toolkit.getFormatForBlockFragment(fragment, block, formatDescriptor);
                    if (commonFormat == null) {
                        return formatDescriptor.getUndefinedFormat();
                    }
                } else if (!toolkit.isFragmentFormatted(fragment, block, commonFormat)) {
                    return formatDescriptor.getUndefinedFormat();
                }
            }
            if (commonFormat != null) {
                return commonFormat;
            } else {
                return formatDescriptor.getUndefinedFormat();
            }
        }
        return null;
    }
    // <--
}
