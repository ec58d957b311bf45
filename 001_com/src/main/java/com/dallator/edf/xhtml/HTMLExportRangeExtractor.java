package com.dallator.edf.xhtml;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.editop.ElementRange;
import com.dallator.util.dom.RangeExtractor;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * RangeExtractor that uses the block container of a range's start block
 * as the CAC of the range where possible.
 */
class HTMLExportRangeExtractor extends RangeExtractor {

    private final XMLEditorKit editorKit;

    /**
     * Constructor for use with XMLEditorKit instance.
     *
     * @param editorKit the XMLEditorKit instance for the DOM tree to operate on.
     */
    public HTMLExportRangeExtractor(XMLEditorKit editorKit) {
        this.editorKit = editorKit;
    }

    /**
     * Helper method that determines the CAC of the contents to extract
     * for a given collection of Range instances.
     *
     * @param ranges the ranges to operate on
     * @return The CAC of the range contents
     */
    protected Node determineContentFragmentCAC(Range[] ranges) {
        // Only a single range uses the block container of its start block as the common ancestor;
        // several ranges keep the default choice.
        if (ranges.length == 1) {
            Node blockContainer = blockContainerForRange(ranges[0]);
            if (blockContainer != null) {
                return blockContainer;
            }
        }
        return super.determineContentFragmentCAC(ranges);
    }

    /**
     * Helper that determines the CAC of a given Range instance
     *
     * @param range the range to operate on
     * @return The CAC of the range
     */
    protected Node determineRangeFragmentCAC(Range range) {
        // Unlike the content CAC, each individual range always prefers its block container and
        // falls back to the default only when there is none.
        Node blockContainer = blockContainerForRange(range);
        if (blockContainer != null) {
            return blockContainer;
        }
        return super.determineRangeFragmentCAC(range);
    }

    /**
     * Returns the block container of the start block for element ranges of type 1,
     * or null otherwise.
     */
    private Node blockContainerForRange(Range range) {
        // Yields null when the range is null, the element range is not of type 1, or it has no
        // start block.
        if (range != null) {
            ElementRange eRange = new ElementRange(editorKit, range);
            if (eRange.getType() == 1) {
                Block block = eRange.getStartBlock(true);
                if (block != null) {
                    return block.getBlockContainer();
                }
            }
        }
        return null;
    }
}
