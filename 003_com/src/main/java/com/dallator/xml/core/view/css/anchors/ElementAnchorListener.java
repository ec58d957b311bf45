/*
 * Works out which following anchored elements belong to each block box and stores that list in the
 * registry's usage map. When a box is added, its leading child nodes are scanned if it is the
 * first of its twins, then the sibling nodes up to the next box that has a node, and each element
 * whose computed style yields a running name is collected. When a box is removed, it is dropped
 * from the map. refreshNeighbors, called by the registry after addElement, re-runs the addition
 * logic for the boxes next to the element.
 */
package com.dallator.xml.core.view.css.anchors;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.events.NodeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ElementAnchorListener implements NodeListener {
	
	// ============================================================
	// [instance variables]
	// ============================================================
	private AnchorRegistry registry;

	// ============================================================
	// [construction]
	// ============================================================
	public ElementAnchorListener(AnchorRegistry registry) {
		this.registry = registry;
	}

	// ============================================================
	// [public interface]
	// ============================================================

	public void register() {
		this.registry.getOwner().getContext().getTreeStructureManager().addListener(this);
	}

	public void unregister() {
		this.registry.getOwner().getContext().getTreeStructureManager().removeListener(this);
	}

	/**
	 * A null result, because the box is not a candidate or nothing was found, leaves any earlier
	 * list for the box in place; a non-null list replaces it.
	 */
	@Override
	public void onAdded(BlockBox box) {
		List<AnchoredElement> anchors = computeAnchors(box);
		if (anchors != null) {
			this.registry.getUsageMap().setAnchors(box, anchors);
		}
	}

	/**
	 * The anchors are recomputed only to decide whether the box could have had some; the list is
	 * discarded, and removeBox uses what the map already holds.
	 */
	@Override
	public void onRemoved(BlockBox box) {
		if (computeAnchors(box) != null) {
			this.registry.getUsageMap().removeBox(box);
		}
	}

	/**
	 * Tree structure has changed, in particular the node sibling sequence
	 */
	public void refreshNeighbors(Element element) {
		// For a first child, the parent's boxes are refreshed because their child scan starts at
		// this element; otherwise the preceding sibling's boxes are refreshed because their
		// sibling scan passes over it.
		if (element.getParentNode().getFirstChild() == element) {
			refreshNode(element.getParentNode());
		} else {
			refreshNode(element.getPreviousSibling());
		}
		if (element.getNextSibling() != null) {
			refreshNode(element.getNextSibling());
		}

	}

	@SuppressWarnings("unchecked")
	private void refreshNode(Node node) {
		// One node may have several boxes; each one is recomputed through onAdded, which replaces
		// its list in the usage map.
		List<BlockBox> boxes = 
			registry.getOwner().getContext()
				.findBoxViews(node);
		if (boxes != null) {
			for (Iterator<BlockBox> i = boxes.iterator(); i.hasNext();) {
				onAdded(i.next());
			}

		}
	}

	// Help functions

	@SuppressWarnings("unchecked")
	private List<AnchoredElement> computeAnchors(BlockBox box) {
		if (isAnchorCandidate(box)) {
			List<AnchoredElement> result = null;
			// Leading children are scanned only for a box with no previous twin, so they are
			// attributed once per chain; the sibling scan runs for every candidate box.
			if ((box.getNode().hasChildNodes()) && (box.getPreviousTwin() == null)) {
				result = collectChildAnchors(result, box);
			}
			result = collectSiblingAnchors(result, box);
			return result;
		}
		return null;
	}

	private List<AnchoredElement> collectChildAnchors(List<AnchoredElement> result, BlockBox box) {
		// The range ends at the node of the first child box, or of the first later child box with
		// a node when the first has none; with no such box, all child nodes are scanned. Example:
		// children text, a running element, then a paragraph that is the first child box's node
		// give a scan that stops before the paragraph.
		BlockBox nextBox = box.getFirstChild();
		Node nextNode = null;
		if (nextBox != null) {
			nextNode = nextBox.getNode();
			if (nextNode == null) {
				nextBox = findNextRenderedBox(nextBox);
				if (nextBox != null) {
					nextNode = nextBox.getNode();
				}
			}
		}
		result = collectRange(result, box.getNode().getFirstChild(), nextNode);
		return result;
	}

	private List<AnchoredElement> collectSiblingAnchors(List<AnchoredElement> result, BlockBox box) {
		// Scans from the node right after this box's node up to the node of the next sibling box
		// that has one, or to the last sibling when no such box follows.
		BlockBox next = findNextRenderedBox(box);
		Node nextSiblingNode = null;
		if (next != null) {
			nextSiblingNode = next.getNode();
		}
		result = collectRange(result, box.getNode().getNextSibling(), nextSiblingNode);
		return result;
	}

	/**
	 * Boxes without a node are skipped; returns null when no later sibling box has a node.
	 */
	private BlockBox findNextRenderedBox(BlockBox box) {
		BlockBox current = box.getNextSibling();
		while ((current != null) && (current.getNode() == null)) {
			current = current.getNextSibling();
		}
		return current;
	}

	/**
	 * Non-element nodes are stepped over. The list is created on the first hit, so null means no
	 * anchored element was found.
	 */
	private List<AnchoredElement> collectRange(List<AnchoredElement> result, Node from, Node to) {
		RunningManager reg = registry.getOwner();
		Node current = from;
		while ((current != null) && (current != to)) {
			if (NodeUtils.isElement(current)) {
				CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl) reg.getContext().getComputedStyle((Element) current, null);
				short display = style.getPropertyCSSValueSimple(CssProperty.DISPLAY).getNumericalStringValue();
				// elements with display value 1 are skipped; an element without an anchor name
				// ends the range unless its display value is 237 or 238
				if (display != 1) {
					String anchor = reg.getRunningName(style);
					if (anchor != null) {
						if (result == null) {
							result = new ArrayList<AnchoredElement>();
						}
						result.add(new AnchoredElement(anchor, (Element) current));
					} else if ((display != 237) && (display != 238)) {
						break;
					}
				}
			}
			current = current.getNextSibling();
		}
		return result;
	}

	private boolean isAnchorCandidate(BlockBox box) {
		if (!box.isGeneratedContent() && (box.getNode() != null)) {
			// Boxes for generated content, boxes without a node, table header or footer groups and
			// boxes whose own element has a running name are excluded; non-element nodes such as
			// text qualify.
			if ((!box.isTableHeaderOrFooterGroup()) && ((box.getNode().getNodeType() != Node.ELEMENT_NODE) || (registry.getOwner().getRunningName((Element) box
					.getNode()) == null))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Immutable pair of a running name and the element that carries it, stored per box in the
	 * usage map.
	 */
	public class AnchoredElement {

		private String anchorName;

		private Element element;

		public AnchoredElement(String anchorName, Element element) {
			this.anchorName = anchorName;
			this.element = element;
		}

		public String getAnchorName() {
			return this.anchorName;
		}

		public Element getElement() {
			return this.element;
		}
	}
}
