/*
 * Walks a style stack upward from a starting element, pairing each visited node with a node in a
 * source document and returning that node's computed style. currentNode follows CSS parents and
 * steps over SVG use shadow roots to the use element. styleNode is the counterpart found by
 * createStyleNode, or just its own DOM parent once the CSS chain leaves navigable elements. The
 * SVG document's context must be a ContextDocumentBridge whose bridge context is a
 * ComputedStyleLoader, which supplies the source node. resetStyles returns to the start, and clone
 * begins a new stack at the current position.
 */
package com.dallator.xml.core.view.css.agent;

import com.dallator.apache.batik.css.engine.CSSNavigableNode;
import com.dallator.apache.batik.anim.dom.SVGOMDocument;
import com.dallator.apache.batik.dom.svg.SVGOMUseShadowRoot;
import com.dallator.apache.batik.anim.dom.SVGURIReferenceGraphicsElement;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.CssValueSubstituter;
import com.dallator.util.dom.NodePath;
import com.dallator.xml.core.model.style.StyleResolver;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of {@link CssValueSubstituter.StyleStack} traversing ancestor elements (including  SVG &lt;use&gt; elements).
 * @see CssValueSubstituter.StyleStack
 * @see CssValueSubstituter
 */
public class StyleStackNavigator implements CssValueSubstituter.StyleStack {

	/**
	 * Start point restored by resetStyles; null when the constructor was given a non-element.
	 */
	private final Node rootNode;
	private Node currentNode;
	private Node styleNode;
	/**
	 * Style node to restore when there is no element root; only clone passes a non-null value
	 * here.
	 */
	private final Node fallbackNode;
	/** The style engine whose computed styles of the source nodes are read. */
	private final StyleResolver styleResolver;

	/**
	 * With no fallback, a non-element root leaves styleNode null, so every getStyles call returns
	 * null.
	 */
	public StyleStackNavigator(Node rootNode, StyleResolver styleResolver) {
		this(rootNode, null, styleResolver);
	}

	private StyleStackNavigator(Node rootNode, Node fallbackNode, StyleResolver styleResolver) {
		this.styleResolver = styleResolver;
		if (rootNode instanceof Element) {
			this.rootNode = rootNode;
			this.currentNode = rootNode;
			this.styleNode = createStyleNode(this.currentNode);
			this.fallbackNode = null;
		} else {
			this.rootNode = null;
			this.currentNode = null;
			this.styleNode = fallbackNode;
			this.fallbackNode = fallbackNode;
		}
	}

	@Override
	public ComputedCSSStyleDeclaration getStyles() {
		// Covers a null styleNode as well as document or other non-element nodes reached by
		// walking DOM parents.
		if (!(this.styleNode instanceof Element)) {
			return null;
		}
		return (ComputedCSSStyleDeclaration) this.styleResolver.getComputedStyle((Element) this.styleNode, null);
	}

	@Override
	public ComputedCSSStyleDeclaration gotoParentStyles() {
		// Once currentNode is not a navigable element, the two positions are no longer paired, and
		// each call moves only styleNode up one DOM parent.
		if (!(this.currentNode instanceof Element) || !(this.currentNode instanceof CSSNavigableNode)) {
			this.styleNode = this.styleNode.getParentNode();
			return getStyles();
		}
		this.currentNode = ((CSSNavigableNode) this.currentNode).getCSSParentNode();
		// The CSS parent of an element inside a use element's shadow tree is the shadow root;
		// stepping once more reaches the use element, so the shadow root never supplies styles.
		if (this.currentNode instanceof SVGOMUseShadowRoot) {
			this.currentNode = ((CSSNavigableNode) this.currentNode).getCSSParentNode();
		}
		// The CSS parent may be a document or other non-element at the top of the tree; from then
		// on only styleNode moves.
		if (!(this.currentNode instanceof Element) || !(this.currentNode instanceof CSSNavigableNode)) {
			this.styleNode = this.styleNode.getParentNode();
			return getStyles();
		}
		this.styleNode = createStyleNode(this.currentNode);
		return getStyles();
	}

	@Override
	public ComputedCSSStyleDeclaration resetStyles() {
		if (this.rootNode instanceof Element) {
			this.currentNode = this.rootNode;
			this.styleNode = createStyleNode(this.currentNode);
		} else {
			this.styleNode = this.fallbackNode;
		}
		return getStyles();
	}

	@Override
	public StyleStackNavigator clone() {
		// The current node becomes the clone's root and styleNode its fallback, so the clone both
		// starts and resets here rather than at this stack's start.
		return new StyleStackNavigator(this.currentNode, this.styleNode, this.styleResolver);
	}

	private static final Node createStyleNode(Node node) {
		// Builds a path from node's topmost ancestor element down to node and resolves that path
		// starting from the node findReferencedNode returns.
		return new NodePath(findTopElement(node), node).resolveNode(findReferencedNode(node));
	}

	private static final Node findReferencedNode(Node node) {
		Node topElement = findTopElement(node);
		Node topParent = topElement.getParentNode();
		// A top element whose parent is not the SVG document sits in a use shadow tree, so the use
		// element's href picks the source element by id instead of the loader's source node.
		if (!(topParent instanceof SVGOMDocument)) {
			String svgRef = ((SVGURIReferenceGraphicsElement) ((CSSNavigableNode) topParent).getCSSParentNode()).getHref().getBaseVal();
			// Keeps only the part after '#': 'icons.svg#star' and '#star' both give 'star', and
			// with no '#' indexOf gives -1, so the whole string is kept.
			svgRef = svgRef.substring(svgRef.indexOf('#') + 1);
			SvgColorBridgeContext.ContextDocumentBridge svgDocBridge = (SvgColorBridgeContext.ContextDocumentBridge) ((SVGOMDocument) node.getOwnerDocument()).getSVGContext();
			ComputedStyleLoader docLoader = (ComputedStyleLoader) svgDocBridge.getContext();
			return docLoader.getSourceNode().getOwnerDocument().getElementById(svgRef);
		}
		SVGOMDocument svgDoc = (SVGOMDocument) topParent;
		SvgColorBridgeContext.ContextDocumentBridge svgDocBridge = (SvgColorBridgeContext.ContextDocumentBridge) svgDoc.getSVGContext();
		ComputedStyleLoader docLoader = (ComputedStyleLoader) svgDocBridge.getContext();
		Node sourceNode = docLoader.getSourceNode();
		return sourceNode;
	}

	private static final Node findTopElement(Node node) {
		// Climbs while the parent is an Element, so the result is the highest element whose parent
		// is a document, shadow root or other non-element.
		while (node.getParentNode() instanceof Element) {
			node = node.getParentNode();
		}
		return node;
	}
}
