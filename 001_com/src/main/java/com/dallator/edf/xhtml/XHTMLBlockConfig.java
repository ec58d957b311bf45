/*
 * Maps the paragraph and heading elements named in XHTMLConfig to display names. Every other
 * element falls back to the inherited naming.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.block.BlockConfig;
import com.dallator.util.StringToolkit;

import org.w3c.dom.Node;

public class XHTMLBlockConfig extends BlockConfig {

    public XHTMLBlockConfig() {
        super();
    }

    /**
     * Returns a blocks presentable name.
     * @param block A Block
     * @return the HTML-specific presentable name of a block, or a default presentable name is there's a generic XML element.
     */
    public String getPresentableName(Node block) {
        // A null block, or a local name matching none of the seven, goes to the superclass. For
        // example, "h3" gives "Heading 3". getLocalName can be null for nodes made with DOM Level
        // 1 methods, and such nodes reach the fallback.
        if (block != null) {
            String localName = block.getLocalName();

            if (StringToolkit.stringEquals(localName, XHTMLConfig.PARAGRAPH_NAME, true)) {
                return "Paragraph";
            } else if (StringToolkit.stringEquals(localName, XHTMLConfig.HEADING1_NAME, true)) {
                return "Heading 1";
            } else if (StringToolkit.stringEquals(localName, XHTMLConfig.HEADING2_NAME, true)) {
                return "Heading 2";
            } else if (StringToolkit.stringEquals(localName, XHTMLConfig.HEADING3_NAME, true)) {
                return "Heading 3";
            } else if (StringToolkit.stringEquals(localName, XHTMLConfig.HEADING4_NAME, true)) {
                return "Heading 4";
            } else if (StringToolkit.stringEquals(localName, XHTMLConfig.HEADING5_NAME, true)) {
                return "Heading 5";
            } else if (StringToolkit.stringEquals(localName, XHTMLConfig.HEADING6_NAME, true)) {
                return "Heading 6";
            }
        }

        return super.getPresentableName(block);
    }
}
