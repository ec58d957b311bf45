package com.dallator.edf.editop;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.util.dom.BoundaryContainer;

/**
 * Tries to find a parent format in several steps.
 * @see ElementFormatProvider
 * @see com.dallator.edf.inline.InlineToolkit#getFormatForBlockFragment
 */
public class GenericFormatProvider
    implements FormatProvider {

    private BlockLevelIterator blockLevelIterator;
    private InlineToolkit inlineToolkit;

    private ElementFormatProvider elementFormatProvider;

    public GenericFormatProvider(XMLEditorKit editorKit) {
        this.blockLevelIterator = editorKit.getBlockLevelIterator();
        this.inlineToolkit = editorKit.getInlineToolkit();

        this.elementFormatProvider = new ElementFormatProvider();
    }

    /**
     * For a fragment list the result is the common format only when every fragment agrees; a
     * single mismatch, an empty list, or no format for the first fragment gives the undefined
     * format. Other element types return null.
     */
    public Format getFormat(Object element, FormatDescriptor formatDescriptor) {
        if (element instanceof BlockFragmentList) {
            BlockFragmentList fragmentList = (BlockFragmentList)element;

            int fragmentCount = fragmentList.size();
            if (fragmentCount > 0) {
                Block block = fragmentList.getBlock();
                Format singleFormat = getFormatForFragment((BoundaryContainer)fragmentList.get(0), block, formatDescriptor);
                if (singleFormat != null) {
                    for (int i = 1; i < fragmentCount; i++) {
                        Format format = getFormatForFragment((BoundaryContainer)fragmentList.get(i), block, formatDescriptor);
                        // Compared in this direction because a later fragment's format may be
                        // null, and equals then simply reports a mismatch.
                        if (singleFormat.equals(format)) {
                            continue;
                        } else {
                            return formatDescriptor.getUndefinedFormat();
                        }
                    }
                    return singleFormat;
                }
            }
            return formatDescriptor.getUndefinedFormat();
        } else if (element instanceof BoundaryContainer) {
            return getFormatForContainer((BoundaryContainer)element, formatDescriptor);
        }

        return null;
    }

    // helper
    private Format getFormatForFragment(BoundaryContainer container, Block block, FormatDescriptor formatDescriptor) {
        // try to find a format directly attached to the fragment
        Format format = inlineToolkit.getFormatForBlockFragment(container, block, formatDescriptor);
        if ((format != null) && format.isValid()) {
            return format;
        }

        // fall back to the format of the enclosing block
        return getFormatForContainer(block, formatDescriptor);
    }

    /**
     * Checks the container, then each ancestor upward, and takes the first valid format it finds;
     * if none turns up, the descriptor's empty format is returned, never null.
     */
    private Format getFormatForContainer(BoundaryContainer container, FormatDescriptor formatDescriptor) {
        // try to find a format directly attached to the container
        Format format = elementFormatProvider.getFormat(container, formatDescriptor);
        if ((format != null) && format.isValid()) {
            return format;
        }

        // fallback
        // try to find a parent format starting from the given container

        // get initial ancestor
        BoundaryContainer ancestor = blockLevelIterator.getAncestor(container, BlockLevelConfig.ALL);
        while (ancestor != null) {
            format = elementFormatProvider.getFormat(ancestor, formatDescriptor);
            if ((format != null) && format.isValid()) {
                return format;
            }
            ancestor = blockLevelIterator.getAncestor(ancestor, BlockLevelConfig.ALL);
        }

        // return an empty format for the given format type
        // if all the above failed
        return formatDescriptor.getEmptyFormat();
    }
}
