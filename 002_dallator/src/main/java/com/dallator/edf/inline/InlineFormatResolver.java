package com.dallator.edf.inline;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.format.PropertyFormat;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Format resolver for {@link PropertyFormat}'s from a block fragment list.
 * A format variable is resolved if all fragments resolve to the same value.
 * If they resolve to different values, or the list is empty, a null format
 * is returned.
 * <p/>
 * The return value will be null if the content is not a
 * <code>BlockFragmentList</code> or the format is not a <code>PropertyFormat</code>.
 */

public final class InlineFormatResolver implements FormatFactory {

    private final XMLEditorKit editorKit;
    private final InlineToolkit toolkit;

    /**
     * Constructor
     *
     * @param editorKit  editor kit associated with the fragment list
     */
    public InlineFormatResolver(XMLEditorKit editorKit) {
        if (editorKit == null) {
            throw new IllegalArgumentException("editor kit may not be null");
        }

        this.editorKit = editorKit;
        toolkit = editorKit.getInlineToolkit();
    }


    /**
     * Creates a format from the styles applied to the content of a
     * {@link BlockFragmentList}.
     * @return  a new format from the style, null if the arguments are not supported
     */
    @Override
    public FormatValue create(Object content, FormatBase format) {
        if ((content instanceof BlockFragmentList) && (format instanceof PropertyFormat)) {
            FormatValue result = null;

            BlockFragmentList fragments = (BlockFragmentList) content;
            BlockRange block = fragments.getBlock();

            for (int loop = 0, max = fragments.size();
                loop < max;
                loop++) {
                CaretRange fragment = (CaretRange) fragments.get(loop);
                // The first fragment sets the value; every later one must match it.
                if (result == null) {
                    result = formatForRange(fragment, block, format);
                } else if (!sameFormat(fragment, block, result, format)) {
                    // The first mismatch returns a null format right away, without checking the
                    // remaining fragments.
                    return format.createNullFormat();
                }
            }

            // An empty list ends here with a null format.
            return result != null ? result : format.createNullFormat();
        }

        return null;
    }

    /**
     * Computes a format variable for a range in a block.
     */
    private FormatValue formatForRange(Range range, BlockRange block,
                              FormatBase format) {
        Node node = toolkit.getNodeForRange(range);
        if (node != null) {
            return formatForNode(node, format);
        } else {
            return format.createDefaultFormat();
        }
    }

    /**
     * Checks for a matching format for a range in a block.
     */
    private boolean sameFormat(CaretRange range, BlockRange block,
                               FormatValue result, FormatBase format) {
        Node node = toolkit.getNodeForRange(range);
        if (node != null) {
            return GeneralUtils.isEqual(result, formatForNode(node, format));
        } else {
            // A fragment without a node only matches an empty format value.
            return result.isEmpty();
        }
    }

    /*
     * Computes a format for a node.
     */
    private FormatValue formatForNode(Node node, FormatBase format) {
        if (DomUtil.isTextNode(node)) {
            // Text nodes have no computed style, so their parent element's style is used.
            node = node.getParentNode();
        }

        String value = editorKit.getComputedStyle(node).getPropertyValue(
                ((PropertyFormat) format).getPropertyName());
        return format.fromValue(value);
    }
}
