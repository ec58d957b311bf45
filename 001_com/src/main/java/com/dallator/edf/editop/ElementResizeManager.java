package com.dallator.edf.editop;

import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatRule;
import com.dallator.edf.format.LengthIterator;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Builds width and height formats for a node and appends them to a caller-supplied list; it never
 * applies them itself.
 */
public class ElementResizeManager {
    private boolean preferAttributes = true;

    public ElementResizeManager() {
    }

    /**
     * Sets whether to prefer using element attributes whenever possible.
     * Only image elements are affected by this property.
     */
    public final void setPreferAttributes(boolean value) {
        preferAttributes = value;
    }

    /**
     * Returns whether to prefer using element attributes whenever possible.
     * @see #setPreferAttributes
     */
    public final boolean getPreferAttributes() {
        return preferAttributes;
    }

    /**
     * Computes a width change on the specified Node by creating and adding
     * the corresponding Format to the specified format list.
     */
    public void computeWidthChange(Node node, String value, List formats) {
        if ((node != null) && (value != null)) {
            // For img elements the style value is converted into the width attribute and the style
            // is removed; for all other nodes the style is set and the attribute is removed, so
            // only one of the two survives.
            if (preferAttributes && isImageNode(node)) {
                addFormat(new FormatRule(new StyleFormatDescriptor("width"),
                        new LengthIterator(new AttributeFormatDescriptor("width"))), value, formats);
                addFormat(FormatRule.forStyleRemoval("width"), value, formats);
            } else {
                addFormat(FormatRule.forStyle("width"), value, formats);
                addFormat(FormatRule.forAttributeRemoval("width"), value, formats);
            }
        }
    }

    /**
     * Computes a height change on the specified Node by creating and adding
     * the corresponding Format to the specified format list.
     */
    public void computeHeightChange(Node node, String value, List formats) {
        if ((node != null) && (value != null)) {
            if (preferAttributes && isImageNode(node)) {
                addFormat(new FormatRule(new StyleFormatDescriptor("height"),
                        new LengthIterator(new AttributeFormatDescriptor("height"))), value, formats);
                addFormat(FormatRule.forStyleRemoval("height"), value, formats);
            } else {
                addFormat(FormatRule.forStyle("height"), value, formats);
                addFormat(FormatRule.forAttributeRemoval("height"), value, formats);
            }
        }
    }

    /**
     * Compares the local name ignoring case, so both "img" and "IMG" count as images.
     */
    private boolean isImageNode(Node node) {
        return (DOMToolkit.getLocalName(node).equalsIgnoreCase("img"));
    }

    /**
     * Null formats are skipped, so the list only ever receives formats that could be created.
     */
    private void addFormat(FormatRule formatRule, String value, List formats) {
        Format format = createFormat(formatRule, value);
        if (format != null) {
            formats.add(format);
        }
    }

    /**
     * With an iterator the descriptor's format is passed through it, for example a style width
     * turned into an attribute width; without one the descriptor's format is used as is. Returns
     * null when the rule or its descriptor is missing.
     */
    private Format createFormat(FormatRule formatRule, String value) {
        if (formatRule != null) {
            FormatDescriptor descriptor = formatRule.getDescriptor();
            if (descriptor != null) {
                FormatIterator iterator = formatRule.getIterator();
                if (iterator != null) {
                    return iterator.next(descriptor.getFormat(value));
                } else {
                    return descriptor.getFormat(value);
                }
            }
        }
        return null;
    }

}
