package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.DOMMessageFormatter;
import com.dallator.apache.xerces.dom.DocumentImpl;
import com.dallator.apache.xerces.dom.RangeImpl;
import com.dallator.util.dom.NodeUtil;
import com.dallator.util.dom.RangeUtil;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.util.ViewInfoRetriever;
import com.dallator.xml.core.util.Rectangle;
import com.dallator.xml.core.util.PageRectInfo;
import com.dallator.xml.core.view.css.Page;

import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLDocument;

public class RangeImplExt extends RangeImpl {
	
	
	public RangeImplExt(final DocumentImpl document) {
		super(document);
	}
	
	/**
	 * Determines whether the given point, given as a <code>(refNode, offset)</code> pair, occurs before, within, or after the Range.
	 *
	 * @param refNode The container node of the point to compare.
	 * @param offset The position within <code>refNode</code>.
	 * @return -1 if the point is before the Range, 1 if it is after the Range, 0 otherwise.
	 * @exception org.w3c.dom.DOMException
	 *                WRONG_DOCUMENT_ERR: Raised if <code>refNode</code> belongs to another document.
	 *                INVALID_STATE_ERR: Raised if <code>refNode</code> is a DocumentType node. INDEX_SIZE_ERR: Raised
	 *                if <code>offset</code> is greater than the length of <code>refNode</code>.
	 */
	public short comparePoint(Node refNode, int offset) {
		// The null test comes after refNode has been dereferenced, so a null refNode throws
		// NullPointerException before reaching it.
		if ((fDocument != refNode.getOwnerDocument()) && (fDocument != refNode) && (refNode != null)) {
			// different document
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, DOMMessageFormatter.formatMessage(
					"http://www.w3.org/dom/DOMTR", "WRONG_DOCUMENT_ERR", null));
		}

		if (refNode.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
			// invalid argument
			throw new DOMException(DOMException.INVALID_STATE_ERR, DOMMessageFormatter.formatMessage(
					"http://www.w3.org/dom/DOMTR", "INVALID_STATE_ERR", null));
		}

		// the length of a text node is its character count, otherwise its child count
		if ((refNode.getNodeType() == Node.TEXT_NODE ? refNode.getTextContent().length() : refNode.getChildNodes().getLength()) < offset) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, DOMMessageFormatter.formatMessage(
					"http://www.w3.org/dom/DOMTR", "INDEX_SIZE_ERR", null));
		}

		// Being before the start gives -1 and after the end gives 1; both boundaries themselves
		// count as inside.
		final int currentContainerCompRefNode = BoundaryPoint.compare(
				refNode, offset, getStartContainer(), getStartOffset());
		if (currentContainerCompRefNode == -1)
			return -1;
		final int endContainerCompRefNode = BoundaryPoint.compare(
				refNode, offset, getEndContainer(), getEndOffset());
		if (endContainerCompRefNode == 1)
			return 1;
		return 0; // refNode is in the Range
	}
	
	/**
	 * Creates a DocumentFragment with a part of a document whose contents are the same as that of the Range.
	 * The content may be parsed as conforming to the syntax of the context node specified.
	 * @param html A string representing the contents of a DocumentFragment.
	 * @return A DocumentFragment representing the resulting content.
	 */
	public DocumentFragmentImplExt createContextualFragment(String html) {
		final Node contextNode = getStartContainer();
		if (contextNode.getNodeType() == Node.DOCUMENT_TYPE_NODE || contextNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
			// invalid argument
			throw new DOMException(DOMException.INVALID_STATE_ERR, DOMMessageFormatter.formatMessage(
					"http://www.w3.org/dom/DOMTR", "INVALID_STATE_ERR", null));
		}
		DocumentFragmentImplExt fragment = new DocumentFragmentImplExt(fDocument);
		try {
			URLStreamHandler streamHandler = null;
			if(fDocument instanceof PSVIDocumentImplExt) {
				streamHandler = ((PSVIDocumentImplExt)fDocument).getURLStreamHandler();
			}
			// The markup is wrapped in a full HTML skeleton so the parser puts it in the body; the
			// body's children become the fragment's content.
			html = "<html><head><title></title></head><body>" + html + "</body></html>";
			// The document's stream handler is passed so relative resources resolve the same way
			// as in the source document.
			HTMLDocument doc = (HTMLDocument)NodeUtil.parseDocument(html, "text/html", streamHandler);
			Node child = doc.getBody().getFirstChild();
			while(child != null) {
				// Nodes are imported deep into this range's document, because nodes from the
				// parsed document cannot be inserted directly.
				fragment.insertBefore(fragment.getOwnerDocument().importNode(child, true), null);
				child = child.getNextSibling();
			}
		} catch(Exception e) {
			// errors are ignored; the fragment keeps what was imported so far
		}
		return fragment;
	}
	
	/**
	 * Returns the smallest bounding rectangle that encompasses all of the rectangles in the collection of client rectangles.	
	 * @return The smallest bounding rectangle that encompasses all of the.
	 */
	@KeepMethodInJs
	public HTMLElementImpl.DOMRect getBoundingClientRect () {
		// With no rects the result is a zero-sized rect at 0,0.
		float left   = 0;
		float top    = 0;
		float right  = 0;
		float bottom = 0;
		HTMLElementImpl.DOMRectList clientRects = getClientRects();
		// The first rect seeds the bounds even if it is empty, so a leading empty rect still
		// affects the union.
		if (clientRects.getLength() > 0) {				
			HTMLElementImpl.DOMRect rect = clientRects.item(0);
			left   = rect.getLeft();
			top    = rect.getTop();
			right  = rect.getRight();
			bottom = rect.getBottom();
		}
		// Later rects count only with non-zero width and height, e.g. a 0-width caret rect is
		// skipped.
		for (int i = 1; i < clientRects.getLength(); i++) {
			HTMLElementImpl.DOMRect rect = clientRects.item(i);
			// Don't consider empty rects.				
			if (rect.getWidth() != 0 && rect.getHeight() != 0) {
				left   = Math.min(left, rect.getLeft());
				top    = Math.min(top, rect.getTop());
				right  = Math.max(right, rect.getRight());
				bottom = Math.max(bottom, rect.getBottom());
			}
		}
		return new HTMLElementImpl.DOMRect(left, top, right - left, bottom - top);
	}

	/**
	 * Returns all CLientRects for this range (not just the one that encompasses all)
	 * @return A collection of rectangles that describes the bounding boxes of a range, in pixels.
	 */
	@KeepMethodInJs
	public HTMLElementImpl.DOMRectList getClientRects() {
		List<HTMLElementImpl.DOMRect> list = new LinkedList<HTMLElementImpl.DOMRect>();
		ViewInfoRetriever pageInfoRetriever = DomUtil.getViewRoot(fDocument).getViewInfoRetriever();
		// Auto update is on during layout queries so the geometry is current; the finally block
		// restores the previous setting even when the query throws.
		boolean viewRootAutoUpdate = JsToolkit.setViewRootAutoUpdate(true, DomUtil.getViewRoot(fDocument));
		ArrayList<PageRectInfo> pageInfos;
		try {
			// Assumes the retriever returns an ArrayList; any other List type causes a
			// ClassCastException.
			pageInfos = (ArrayList<PageRectInfo>)pageInfoRetriever.getRangeInfos(this);
		} finally {
			JsToolkit.setViewRootAutoUpdate(viewRootAutoUpdate, DomUtil.getViewRoot(fDocument));
		}
		if(pageInfos == null) {
			return new HTMLElementImpl.DOMRectList(list);
		}
		
		for (PageRectInfo pageInfo : pageInfos) {
			addClientRects(pageInfo, list);
		}
		return new HTMLElementImpl.DOMRectList(list);
	}
	
	private void addClientRects(PageRectInfo pageInfo, List<HTMLElementImpl.DOMRect> list) {
		float offsetX = 0;
		float offsetY = 0;
		// Page numbers are 1-based while getPage takes a 0-based index.
		Page page = DomUtil.getViewRoot(fDocument).getPage(pageInfo.getPageNumber() - 1);
		// Coordinates become relative to the page content area; with no page they stay unshifted.
		if(page != null) {
			Rectangle pageContentRect = page.getContentRectangle();
			offsetX = (float)pageContentRect.getX();
			offsetY = (float)pageContentRect.getY();
		}
		Rectangle rect = pageInfo.getRectangle();
		list.add(new HTMLElementImpl.DOMRect(
				toDeviceUnits((float)rect.getX() - offsetX),
				toDeviceUnits((float)rect.getY() - offsetY),
				toDeviceUnits((float)rect.getWidth()),
				toDeviceUnits((float)rect.getHeight())));
	}
	
	private float toDeviceUnits(float value) {
		return DomUtil.toDeviceUnits(value, fDocument);
	}
	
	/**
	 * 
	 * Returns true, if range intersects with given node, offset is used to determine the position of the node within it's parent, if it has one
	 * @param node
	 */
    public boolean intersectsNode(Node node) {
        // nodes of another document never intersect
        if (fDocument != node.getOwnerDocument() &&
            fDocument != node &&
            node != null)
            return false;

        // The node's index in its parent serves as the offset, so the node spans from offset to
        // offset+1 in the parent.
        Node parentNode = node.getParentNode();
        int offset = 0;
        if (parentNode != null) {
        	Node siblingNode = parentNode.getFirstChild();
    		while (siblingNode != null && !siblingNode.isSameNode(node)) {
    			siblingNode = siblingNode.getNextSibling();
    			offset++;
    		}
        }

        // A node without a parent always counts as intersecting.
        return !(parentNode != null && (
              comparePoint(parentNode, offset) == 1 || 
              comparePoint(parentNode, offset + 1) == -1));
    }
    
    /**
     * 
     * Returns true, if range contains the point given with node and offset, offset specifies the position in node, starting from 0 which specifies a position right to the start of node
     * @param node
     */
    public boolean isPointInRange(Node node, int offset) {
    	// A null node gets a browser-style TYPE_MISMATCH error, like a missing script argument.
    	if (node == null) {
			String message = "Failed to execute 'isPointInRange' on 'Range': Parameter 1 is not of type 'Node'.";
			throw new DOMException(DOMException.TYPE_MISMATCH_ERR, message);
        }
        
        // DocumentType nodes are rejected
        if (node.getNodeType() == Node.DOCUMENT_TYPE_NODE){
            // invalid argument
            throw new DOMException(DOMException.INVALID_STATE_ERR, DOMMessageFormatter.formatMessage(
                    "http://www.w3.org/dom/DOMTR", "INVALID_STATE_ERR", null));
        }
        
        // offset must not be greater than the length of node (characters of a text node, otherwise children)
        if ((node.getNodeType() == Node.TEXT_NODE ? node.getTextContent().length() : node.getChildNodes().getLength()) < offset) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, DOMMessageFormatter.formatMessage(
            "http://www.w3.org/dom/DOMTR", "INDEX_SIZE_ERR", null));
        }
        
        // Unlike comparePoint, the owner document is not checked here.
        return RangeUtil.isPointInRange(this, new BoundaryPoint(node, offset));
    }
	
	
	
	
}
