/*
 * Clones the contents of one or more Ranges into a single DocumentFragment and rebuilds shallow
 * copies of their ancestors, so the result keeps its tree structure. Each range's content is first
 * wrapped in clones of the nodes between its own container and the common container of all ranges.
 * Unless fragmentOnly is set, the combined result is then wrapped up to the document element.
 * clonedNodes returns one clone per source node, so ranges with a shared ancestor merge under the
 * same cloned ancestor. Optional comment markers bracket each range and the whole content.
 */
package com.dallator.util.dom;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class RangeExtractor {

	
	/**
	 * When true, nothing above the common container is added and the common container itself is
	 * left out of each range's wrapping.
	 */
	private boolean fragmentOnly;
	
	/**
	 * Markers around the whole content, written as comments using the two content names.
	 */
	private boolean addContentFragmentMarkers;
	
	private String contentFragmentStartName;
	
	private String contentFragmentEndName;
	
	
	/**
	 * Markers around each range's own clone, using the two range names.
	 */
	private boolean addRangeFragmentMarkers;
	
	private String rangeFragmentStartName;
	
	private String rangeFragmentEndName;
	
	
	
	/**
	 * Set only for the duration of one cloneContents call.
	 */
	private Document document;
	
	/**
	 * Source node to its shallow clone for the current call.
	 */
	private HashMap clonedNodes;
	
	
	
	public RangeExtractor() {
		super();
		clonedNodes = new HashMap();
	}
	
	
	
	public void setFragmentOnly(boolean fragmentOnly) {
		this.fragmentOnly = fragmentOnly;
	}
	
	public boolean isFragmentOnly() {
		return fragmentOnly;
	}
	
	
	public void setAddContentFragmentMarkers(boolean addContentFragmentMarkers) {
		this.addContentFragmentMarkers = addContentFragmentMarkers;
	}
	
	public boolean getAddContentFragmentMarkers() {
		return addContentFragmentMarkers;
	}
	
	
	public void setContentFragmentStartName(String contentFragmentStartName) {
		this.contentFragmentStartName = contentFragmentStartName;
	}
	
	public String getContentFragmentStartName() {
		return contentFragmentStartName;
	}
	
	
	public void setContentFragmentEndName(String contentFragmentEndName) {
		this.contentFragmentEndName = contentFragmentEndName;
	}
	
	public String getContentFragmentEndName() {
		return contentFragmentEndName;
	}
	
	
	public void setAddRangeFragmentMarkers(boolean addRangeFragmentMarkers) {
		this.addRangeFragmentMarkers = addRangeFragmentMarkers;
	}
	
	public boolean getAddRangeFragmentMarkers() {
		return addRangeFragmentMarkers;
	}
	
	
	public void setRangeFragmentStartName(String rangeFragmentStartName) {
		this.rangeFragmentStartName = rangeFragmentStartName;
	}
	
	public String getRangeFragmentStartName() {
		return rangeFragmentStartName;
	}
	
	
	public void setRangeFragmentEndName(String rangeFragmentEndName) {
		this.rangeFragmentEndName = rangeFragmentEndName;
	}
	
	public String getRangeFragmentEndName() {
		return rangeFragmentEndName;
	}
	
	
	
	public DocumentFragment cloneContents(Range range) {
		return cloneContents(new Range[] {range});
	}


	/**
	 * Returns null for a null or empty array or when the first range has no owner document; that
	 * document builds every node of the result.
	 */
	public DocumentFragment cloneContents(Range[] ranges) {
		if (ranges != null) {
			int rangeCnt = ranges.length;
			if (rangeCnt > 0) {
				try {
					document = RangeToolkit.getOwnerDocument(ranges[0]);
					if (document != null) {
						Node commonAncestorContainer = determineContentFragmentCAC(ranges);
						// Resolved again so that an override of determineContentFragmentCAC
						// returning a character container still yields its parent.
						commonAncestorContainer = resolveContainer(commonAncestorContainer);
						DocumentFragment result = document.createDocumentFragment();
						for (int i = 0; i < rangeCnt; ++i) {
							Node extracted = extractRange(ranges[i],
							commonAncestorContainer,
							!fragmentOnly);
							result.appendChild(extracted);
						}
						if (addContentFragmentMarkers) {
							addMarkers(result,
							contentFragmentStartName,
							contentFragmentEndName);
						}
						Element docElement = document.getDocumentElement();
						// No outer wrapping is needed when only the fragment is wanted or the
						// common container is already the document element.
						if (fragmentOnly || (commonAncestorContainer == docElement)) {
							return result;
						}
						// Wraps from the common container's parent up to and including the
						// document element.
						return toFragment(wrapAncestors(commonAncestorContainer.getParentNode(),
						docElement, true, result));
					}
				} finally {
					// Per-call state is reset in finally so that cached clones never leak into the
					// next call.
					document = null;
					if (!clonedNodes.isEmpty()) {
						clonedNodes.clear();
					}
				}
			}
		}
		return null;
	}
	
	
	
	private Node extractRange(Range range, Node commonAncestorContainer, boolean includeAncestors) {
		// Both containers are lifted to their parents when they are character containers, so
		// wrapping always starts at a node that can hold children.
		Node cac = resolveContainer(range.getCommonAncestorContainer());
		Node fragmentCac = resolveContainer(determineRangeFragmentCAC(range));
		
		// Wrap the cloned contents up to the range fragment's container, excluding that container
		Node cloned = toFragment(wrapAncestors(cac, fragmentCac, false, range.cloneContents()));
		
		// Range markers go inside the first wrapping, right around that range's cloned content.
		if (addRangeFragmentMarkers) {
			addMarkers(cloned, rangeFragmentStartName, rangeFragmentEndName);
		}
		
		// Starts at fragmentCac itself, which the first wrapping excluded; with the default
		// determineRangeFragmentCAC, cac equals fragmentCac, so the first wrapping adds nothing.
		Node result = wrapAncestors(fragmentCac, commonAncestorContainer, includeAncestors, cloned);
		
		return result;
	}
	
	/**
	 * Walks upward from ancestor, moving child into a shallow clone of each node; e.g. for p
	 * inside div inside body, with body as top and includeAncestors false, it returns clone(div)
	 * holding clone(p) holding child. If top is never met, it wraps up to the root.
	 */
	private Node wrapAncestors(Node ancestor, Node topAncestor, boolean includeAncestors, Node child) {
		Node parentNode = ancestor;
		while (parentNode != null) {
			boolean isTop = (parentNode == topAncestor);
			if (!isTop || includeAncestors) {
				Node cloneParent = getClonedNode(parentNode);
				cloneParent.appendChild(child);
				child = cloneParent;
			}
			if (isTop) {
				break;
			}
			parentNode = parentNode.getParentNode();
		}
		return child;
	}
	
	/**
	 * Hook for subclasses; the default is the common container of all ranges, lifted out of a
	 * character container.
	 */
	protected Node determineContentFragmentCAC(Range[] ranges) {
		Node cac = RangeToolkit.getCommonAncestorContainer(ranges);
		return resolveContainer(cac);
	}
	
	/**
	 * Hook for subclasses; the default is the range's own common container.
	 */
	protected Node determineRangeFragmentCAC(Range range) {
		return range.getCommonAncestorContainer();
	}
	
	private Node resolveContainer(Node container) {
		// Nodes that BoundaryPoint.isCharacterContainer accepts are replaced by their parent.
		return BoundaryPoint.isCharacterContainer(container) ? container.getParentNode() :container;
	}
	
	private DocumentFragment toFragment(Node node) {
		// A fragment is returned as is; any other node is placed into a new fragment.
		if (node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
			return (DocumentFragment) node;
		}
		DocumentFragment frag = document.createDocumentFragment();
		frag.appendChild(node);
		return frag;
	}
	
	/**
	 * Cached, so repeated requests for one source node return the same clone; that is what merges
	 * ranges sharing an ancestor.
	 */
	private Node getClonedNode(Node node) {
		if (node != null) {
			Node clonedNode = (Node) clonedNodes.get(node);
			if (clonedNode == null) {
				clonedNode = node.cloneNode(false);
				clonedNodes.put(node, clonedNode);
			}
			return clonedNode;
		}
		return null;
	}
	
	/**
	 * Needs both names; on an empty container, insertBefore with a null reference node appends, so
	 * the start comment still comes first.
	 */
	private void addMarkers(Node container, String startName, String endName) {
		if (container != null && startName != null && endName != null) {
			container.insertBefore(document.createComment(startName),
			container.getFirstChild());
			container.appendChild(document.createComment(endName));
		}
	}
	
}
