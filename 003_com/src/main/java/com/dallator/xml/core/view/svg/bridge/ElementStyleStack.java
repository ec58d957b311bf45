/*
 * Walks CSS styles from an element up through its ancestors for value substitution, reading each
 * step's computed style from a matching style source node rather than from the element itself.
 * computeStyleNode maps a rendered SVG node to the node in the same place under its style source.
 * That source is the InlineStyleBridgeContext root node when the outermost element sits directly
 * in an SVG document, otherwise the element that a use reference names by fragment id.
 * gotoParentStyles moves both positions up one level, resetStyles goes back to the start, and
 * clone starts a new stack at the current position.
 */
package com.dallator.xml.core.view.svg.bridge;

import com.dallator.apache.batik.anim.dom.SVGOMDocument;
import com.dallator.apache.batik.anim.dom.SVGURIReferenceGraphicsElement;
import com.dallator.apache.batik.css.engine.CSSNavigableNode;
import com.dallator.apache.batik.dom.svg.SVGOMUseShadowRoot;
import com.dallator.css.dom.CssValueSubstituter;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.util.dom.NodePath;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * StyleStack that collects styles from an element itself upwards the DOM tree.
 * That is implemented by using method getStyles to access the style
 * information of the element's source node in the including document.
 *
 * @see CssValueSubstituter.StyleStack
 */
public class ElementStyleStack implements CssValueSubstituter.StyleStack {

    /**
     * currentNode follows the rendered tree and currentStyleNode is the node whose styles
     * getStyles reads. rootStyleNode is set only when the stack starts from a non-element, as a
     * clone does once currentNode has left the element chain.
     */
    private final   Node     originalNode;
    private         Node     currentNode;
    private         Node     currentStyleNode;
    private final   Node     rootStyleNode;

    public ElementStyleStack(Node element) {
        this(element, null);
    }

    private ElementStyleStack(Node element, Node styleNode) {
        // With a non-element start, the given style node serves as both the current node and the
        // reset target, and the rendered side stays null.
        if (element instanceof Element) {
            originalNode     = element;
            currentNode      = originalNode;
            currentStyleNode = computeStyleNode(currentNode);
            rootStyleNode    = null;
        }
        else {
            originalNode     = null;
            currentNode      = null;
            currentStyleNode = styleNode;
            rootStyleNode    = styleNode;
        }
    }

    public CascadedStyle getStyles() {
        // Null, the document and any other non-element style node have no styles.
        if (! (currentStyleNode instanceof Element)) {
            return null;
        }
        // The style node's owner document must be a PSVIDocumentImplExt, or the cast throws.
        return ((PSVIDocumentImplExt)currentStyleNode.getOwnerDocument()).getCSSStyledDocument().getComputedStyle2((Element)currentStyleNode);
    }

    public CascadedStyle  gotoParentStyles() {
        if ((currentNode instanceof Element) && (currentNode instanceof CSSNavigableNode)) {
            // Climbs the CSS parent chain, which can differ from the DOM parent. A use shadow root
            // is stepped over, so the use element itself comes next.
            currentNode = ((CSSNavigableNode)currentNode).getCSSParentNode();
            if (currentNode instanceof SVGOMUseShadowRoot) {
                currentNode = ((CSSNavigableNode)currentNode).getCSSParentNode();
            }
            if ((currentNode instanceof Element) && (currentNode instanceof CSSNavigableNode)) {
                currentStyleNode = computeStyleNode(currentNode);
                return getStyles();
            }
        }
        // Once the rendered side has left the elements, only the style node climbs, along plain
        // DOM parents.
        currentStyleNode = currentStyleNode.getParentNode();
        return getStyles();
    }

    public CascadedStyle resetStyles() {
        if (originalNode instanceof Element) {
            currentNode = originalNode;
            currentStyleNode = computeStyleNode(currentNode);
        }
        else {
            currentStyleNode = rootStyleNode;
        }
        return getStyles();
    }

    @Override
    public ElementStyleStack clone() {
        // The clone starts at this stack's current position, and its reset returns there rather
        // than to this stack's original element.
        return new ElementStyleStack(currentNode, currentStyleNode);
    }

    /**
     * Compute effective styling root node for specified node due to inline-style structure layout.
     *
     */
    private static final Node computeStyleNode(Node node) {
        // Builds a NodePath from the node's outermost element down to the node and resolves it
        // against the style source, giving the node in the same position there.
        return new NodePath(findOutermostElement(node), node).resolveNode(findStyleSourceNode(node));
    }

    /**
     * Compute styling root node for specified node.
     *
     */
    private static final Node findStyleSourceNode(Node node) {
        Node parent = findOutermostElement(node).getParentNode();
        // An outermost element directly under an SVG document uses the bridge context's root node
        // as its style source.
        if (parent instanceof SVGOMDocument) {
            return ((InlineStyleBridgeContext)((ColorAwareBridgeContext.BridgeContextDocumentBridge)((SVGOMDocument)parent).getSVGContext()).getBridgeContext()).getRootNode();
        }
        // Otherwise the parent's CSS parent is taken to be a referencing graphics element. The
        // text after '#' in its href names the source, e.g. "#icon" gives "icon", and it is looked
        // up in the root node's document.
        String href = ((SVGURIReferenceGraphicsElement)((CSSNavigableNode)parent).getCSSParentNode()).getHref().getBaseVal();
        String fid = href.substring(href.indexOf('#') + 1);
        return ((InlineStyleBridgeContext)((ColorAwareBridgeContext.BridgeContextDocumentBridge)((SVGOMDocument)node.getOwnerDocument()).getSVGContext()).getBridgeContext()).getRootNode().getOwnerDocument().getElementById(fid);
    }

    /**
     * Find outermost element of specified node and return it.
     *
     */
    private static final Node findOutermostElement(Node node) {
        // Stops at the last ancestor whose parent is not an Element, such as the child of a
        // document or shadow root.
        while (node.getParentNode() instanceof Element) {
            node = node.getParentNode();
        }
        return node;
    }

}
