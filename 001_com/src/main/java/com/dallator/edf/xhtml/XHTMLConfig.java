/*
 * Fixed XHTML element names for the editor's markup config. The document root is the body element,
 * "span" is the inline default, "br" the line break, "div" the block element and "p" the default
 * paragraph. Every getter returns a static constant or a shared static array.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.MarkupLanguageConfig;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XHTMLConfig extends MarkupLanguageConfig {
    public static final String ROOT_ELEMENT_NAME = "body";

    public static final String PARAGRAPH_NAME = "p";
    public static final String HEADING1_NAME = "h1";
    public static final String HEADING2_NAME = "h2";
    public static final String HEADING3_NAME = "h3";
    public static final String HEADING4_NAME = "h4";
    public static final String HEADING5_NAME = "h5";
    public static final String HEADING6_NAME = "h6";

    public static final String DEFAULT_INLINE_ELEMENT = "span";

    public static final String DEFAULT_LINE_BREAK_ELEMENT = "br";

    public static final String DEFAULT_BLOCK_ELEMENT = "div";

    /**
     * These arrays are shared by all instances and returned without copying, so callers must not
     * change their entries.
     */
    private static final String[] lineBreakElements = new String[]{DEFAULT_LINE_BREAK_ELEMENT};
    private static final String[] blockElements = new String[]{DEFAULT_BLOCK_ELEMENT};

    /**
     * The first seven names are the ones XHTMLBlockConfig gives display names to. "address" and
     * "legend" count as paragraphs too, but they get the inherited presentable name.
     */
    private static final String[] paragraphElements = new String[]{PARAGRAPH_NAME, HEADING1_NAME, HEADING2_NAME, HEADING3_NAME, HEADING4_NAME, HEADING5_NAME, HEADING6_NAME, "address", "legend"};

    public XHTMLConfig() {
    }

    public String getRootElement() {
        return ROOT_ELEMENT_NAME;
    }

    public Node getDocumentRoot(Document document) {
        return XHTMLToolkit.getBody(document);
    }

    public String getDefaultInlineElement() {
        return DEFAULT_INLINE_ELEMENT;

    }

    public String[] getLineBreakElements() {
        return lineBreakElements;
    }

    public String getDefaultLineBreakElement() {
        return DEFAULT_LINE_BREAK_ELEMENT;
    }

    public String[] getBlockElements() {
        return blockElements;
    }

    public String getDefaultBlockElement() {
        return DEFAULT_BLOCK_ELEMENT;
    }

    public String[] getParagraphElements() {
        return paragraphElements;
    }

    public String getDefaultParagraphElement() {
        // The default paragraph "p" is also the first entry of paragraphElements.
        return PARAGRAPH_NAME;
    }
}
