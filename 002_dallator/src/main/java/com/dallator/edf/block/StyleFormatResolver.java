/*
 * Builds a format value for a BlockRange from the computed CSS of its paragraph container. It
 * reads the property named by a PropertyFormat descriptor and converts it with the descriptor's
 * fromValue. Any other target or descriptor type, or a block without a paragraph container, yields
 * null.
 */
package com.dallator.edf.block;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.format.PropertyFormat;

import org.w3c.dom.Node;

public final class StyleFormatResolver implements FormatFactory {

    private final XMLEditorKit editorKit;

    public StyleFormatResolver(XMLEditorKit editorKit) {
        this.editorKit = editorKit;
    }

    @Override
    public FormatValue create(Object target, FormatBase formatDescriptor) {
        if (target instanceof BlockRange && formatDescriptor instanceof PropertyFormat) {
            Node container = ((BlockRange) target).getParagraphContainer();
            if (container != null) {
                String cssValue = editorKit.getComputedStyle(container).getPropertyValue(((PropertyFormat) formatDescriptor).getPropertyName());
                return formatDescriptor.fromValue(cssValue);
            }
        }
        return null;
    }

}
