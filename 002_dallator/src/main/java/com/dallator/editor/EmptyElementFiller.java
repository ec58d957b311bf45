package com.dallator.editor;

import com.dallator.edf.clipboard.Action2;
import com.dallator.edf.clipboard.ImportRequest;
import com.dallator.edf.clipboard.PasteContext;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.view.css.WhiteSpaceProcessor;

import org.w3c.dom.Node;

/**
 * Adds &nbsp; to empty block elements within the document.
 */
public class EmptyElementFiller implements Action2 {

    /**
     * Names are matched ignoring case; other elements are never filled.
     */
    private static final String[] blockTags = {
        "address", "dt", "dd", "legend", "h1", "h2", "h3", "h4", "h5", "h6", "li", "noframes", "noscript", "p", "pre", "td"
    };

    /**
     * Document we are processing.
     */
    private ComputedStyleView document;

    /**
     * Attribute context that uses the document as its style resolver.
     */
    private final WhiteSpaceProcessor styleContext = new WhiteSpaceProcessor();

    /**
     * Execute.
     */
    @Override
    public boolean execute(ImportRequest importRequest, PasteContext context) {
        fillEmptyElementsWithKit(context.getDocument(), context.getView());
        return false;
    }

    // // //  fields  // // //

    /**
     * Tag alias processor applied to the content before empty blocks are filled.
     */
    private TagAliasMap processor = new TagAliasMap();

    // // //  operations  // // //

    /**
     * Switches the default tags of the tag processor on or off.
     */
    public void setActive(boolean active) {
        if (active) {
            processor.addDefaultTags();
        } else {
            processor.removeDefaultTags();
        }
    }

    /**
     * Convenience method to scan content for block elements that need at least one character
     * of content, using the styles of the given kit.
     *
     * @param node the new content to modify
     * @param kit  the source of styles for the typing location
     */
    public void fillEmptyElementsWithKit(Node node, XMLEditorKit kit) {
        fillEmptyElements(node, kit.getStyledDocument());
    }

    /**
     * Scans content for block elements that need at least one character of content and
     * appends a non-breaking space to them.
     *
     * @param node the new content to modify
     * @param doc  the source of styles for the typing location
     */
    public void fillEmptyElements(Node node, ComputedStyleView doc) {
        if (node == null || doc == null) {
            return;
        }
        // The document and resolver are set only for the duration of this call and cleared in
        // finally, so the object holds no document between calls.
        document = doc;
        styleContext.setStyleResolver(doc);
        try {
            // Order matters: tags are aliased first so renamed elements match blockTags, and white
            // space is processed before emptiness is tested.
            processor.replaceTags(node);
            DomUtil.processWhiteSpace(node, document, styleContext);
            fillEmptyBlocks(node);
        } finally {
            document = null;
            styleContext.setStyleResolver((ComputedStyleView) null);
        }
    }

    /**
     * This performs the actual transformation of empty blocks, recursing through the
     * descendants. A block element in the block tag list gets a non-breaking space appended
     * if it has no children or if the style context reports it as collapsible.
     *
     * @param node the node being scanned
     */
    @SuppressWarnings({"ResultOfMethodCallIgnored"})
    private final void fillEmptyBlocks(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE && StringUtils.arrayContains(blockTags, node.getNodeName(), true)
            && (!node.hasChildNodes() || styleContext.isCollapsibleSpace(node, "display"))) {
            // The filler is appended before recursing, so the loop also visits the new text node,
            // which is not an element and is left alone.
            node.appendChild(node.getOwnerDocument().createTextNode(StringUtils.NBSP));
        }
        /* Recurse to the children */
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            fillEmptyBlocks(child);
        }
    }
}
