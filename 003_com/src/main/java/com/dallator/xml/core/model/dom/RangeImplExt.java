/*
 * Adds point comparison, intersection tests, fragment parsing in the range's context and layout
 * geometry to the Xerces range. comparePoint and isPointInRange reject doctype nodes and run
 * checkOffset before comparing positions, and intersectsNode is built on comparePoint using the
 * node's index among its parent's children. getClientRects asks the document's box locator for the
 * boxes the range covers, and addClientRect turns each box into page-relative CSS pixels.
 * getBoundingClientRect unions those rectangles. The document given to the constructor is kept in
 * fDocument for the ownership checks and for style and page lookups.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.DOMMessageFormatter;
import com.dallator.apache.xerces.dom.DocumentImpl;
import com.dallator.apache.xerces.dom.RangeImpl;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomTextUtil;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.html.HTMLDocument;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;
import com.dallator.xml.core.javascript.dom.RangeProto;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl.DOMRect;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl.DOMRectList;
import com.dallator.xml.core.util.BoxLocator;
import com.dallator.xml.core.util.ElementLayoutInfo;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.page.PageBox;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RangeImplExt extends RangeImpl implements RangeProto
{
	/** The document of this range (the superclass keeps its own copy private). */
	private final DocumentImpl fDocument;

	public RangeImplExt(DocumentImpl document)
	{
		super(document);
		fDocument = document;
	}

	@Override
	public short comparePoint(Node refNode, int offset)
	{
		// A node from another document is rejected. The document node itself still passes the
		// second test, because the DOM gives a document a null owner document.
		if (fDocument != refNode.getOwnerDocument() && fDocument != refNode && refNode!=null)
		{
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,
					DOMMessageFormatter.formatMessage(DOMMessageFormatter.DOM_DOMAIN, "WRONG_DOCUMENT_ERR",null));
		}

		// Doctype nodes cannot be boundary points, so they are refused before any offset check or
		// comparison.
		if (refNode.getNodeType() == Node.DOCUMENT_TYPE_NODE)
		{
			throw new DOMException(DOMException.INVALID_STATE_ERR,
					DOMMessageFormatter.formatMessage(DOMMessageFormatter.DOM_DOMAIN, "INVALID_STATE_ERR",null));
		}
		checkOffset(refNode, offset);
		// A point equal to either boundary counts as inside. With start (p,1) and end (p,3),
		// offset 0 gives -1, offsets 1 to 3 give 0, and offset 4 gives 1 when p has at least four
		// children.
		if (DomPosition.compare(refNode, offset, getStartContainer(), getStartOffset())==-1)
		{
			return -1;
		}
		if (DomPosition.compare(refNode, offset, getEndContainer(), getEndOffset())==1)
		{
			return 1;
		}
		return 0;
	}

	/**
	 * The markup is parsed with an element as its context. A start container that is not an
	 * element, or an element whose parent is an HTML document, is swapped for its parent element
	 * if it has one, and otherwise for the HTML document's body when there is one. Any other start
	 * container is used as it is.
	 */
	public DocumentFragmentImplExt createContextualFragment(String fragment)
	{
		Node contextNode = this.getStartContainer();
		if (contextNode.getNodeType() == Node.DOCUMENT_TYPE_NODE || contextNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
		{
			throw new DOMException(DOMException.INVALID_STATE_ERR,
					DOMMessageFormatter.formatMessage(DOMMessageFormatter.DOM_DOMAIN, "INVALID_STATE_ERR",null));
		}
		if (contextNode!=null)
		{
			if(contextNode.getNodeType()!=Node.ELEMENT_NODE || contextNode.getParentNode() instanceof HTMLDocument)
			{
				if(contextNode.getParentNode()!=null && contextNode.getParentNode().getNodeType()==Node.ELEMENT_NODE)
				{
					contextNode = contextNode.getParentNode();
				}
				else
				{
					Document document = NodeUtils.getOwnerDocumentOrSelf(contextNode);
					if(document instanceof HTMLDocument && ((HTMLDocument) document).getBody()!=null)
					{
						contextNode = ((HTMLDocument) document).getBody();
					}
				}
			}
		}
		return (DocumentFragmentImplExt) NodeUtils.parseFragment2(fragment,contextNode);
	}

	/**
	 * With no client rectangles the result is a zero-sized rectangle at 0,0. The first rectangle
	 * seeds the bounds even when it is empty, and later rectangles with zero width or height are
	 * skipped. Rectangles (10,10,20,5) and (5,20,10,10) give left 5, top 10, right 30 and bottom
	 * 30, so width 25 and height 20.
	 */
	@KeepMethodInJs
	public DOMRect getBoundingClientRect()
	{
		float minLeft = 0;
		float minTop = 0;
		float maxRight = 0;
		float maxBottom = 0;

		DOMRectList rectList = getClientRects();
		if (rectList.getLength() > 0)
		{
			DOMRect rect;
			rect = rectList.item(0);
			minLeft = rect.getLeft();
			minTop = rect.getTop();
			maxRight = rect.getRight();
			maxBottom = rect.getBottom();
		}
		for (int i=1; i<rectList.getLength(); i++)
		{
			DOMRect rect = rectList.item(i);
			if (rect.getWidth()==0 || rect.getHeight()==0)
			{
				continue;
			}
			minLeft = Math.min(minLeft, rect.getLeft());
			minTop = Math.min(minTop, rect.getTop());
			maxRight = Math.max(maxRight, rect.getRight());
			maxBottom = Math.max(maxBottom, rect.getBottom());
		}

		return new DOMRect(minLeft, minTop, maxRight-minLeft, maxBottom-minTop);
	}

	/**
	 * One DOMRect is produced per layout info the locator returns, in the locator's order.
	 */
	@KeepMethodInJs
	public DOMRectList getClientRects()
	{
		List<DOMRect> result = new LinkedList<DOMRect>();

		BoxLocator bl = DomUtils.getComputedStyle(fDocument).getBoxLocator();
		// Auto-update of the view root is switched on only around boxesForRange. The finally block
		// restores the value that setViewRootAutoUpdate returned, even if the lookup throws.
		boolean oldUpdate = JsToolkit.setViewRootAutoUpdate(true, DomUtils.getComputedStyle(fDocument));
		ArrayList<ElementLayoutInfo> infoList;
		try
		{
			infoList = (ArrayList<ElementLayoutInfo>) bl.boxesForRange(this);
		}
		finally
		{
			JsToolkit.setViewRootAutoUpdate(oldUpdate, DomUtils.getComputedStyle(fDocument));
		}
		// A null result from the locator yields an empty list instead of an exception.
		if(infoList == null)
		{
			return new DOMRectList(result);
		}

		for (ElementLayoutInfo info : infoList)
		{
			addClientRect(info, result);
		}

		return new DOMRectList(result);
	}

	@Override
	public boolean intersectsNode(Node refNode)
	{
		// Nodes from another document never intersect, and no exception is thrown for them, unlike
		// in comparePoint.
		if (fDocument != refNode.getOwnerDocument() && fDocument != refNode && refNode!=null)
		{
			return false;
		}
		Node parent = refNode.getParentNode();
		// The loop leaves idx at refNode's position among its parent's children, counting the
		// siblings before it.
		int idx = 0;
		if (parent!=null)
		{
			Node child = parent.getFirstChild();
			while (child!=null)
			{
				if (child.isSameNode(refNode))
				{
					break;
				}
				child = child.getNextSibling();
				idx++;
			}
		}
		// The node lies outside the range when the point before it, (parent, idx), is after the
		// end, or when the point after it, (parent, idx+1), is before the start. With the range
		// (p,2) to (p,3), the child at index 2 intersects and the child at index 4 does not. A
		// node without a parent always intersects.
		if (parent!=null && (comparePoint(parent, idx)==1 || comparePoint(parent, idx+1)==-1))
		{
			return false;
		}
		return true;
	}

	@Override
	public boolean isPointInRange(Node refNode, int offset)
	{
		// A null node raises TYPE_MISMATCH_ERR, so containsPosition never receives one.
		if(refNode==null)
		{
			throw new DOMException(DOMException.TYPE_MISMATCH_ERR,
					"Failed to execute 'isPointInRange' on 'Range': Parameter 1 is not of type 'Node'.");
		}
		if(refNode.getNodeType()==Node.DOCUMENT_TYPE_NODE)
		{
			throw new DOMException(DOMException.INVALID_STATE_ERR,
					DOMMessageFormatter.formatMessage(DOMMessageFormatter.DOM_DOMAIN, "INVALID_STATE_ERR",null));
		}
		checkOffset(refNode, offset);
		// Containment is decided by DomTextUtil against a DomPosition built from the checked node
		// and offset.
		return DomTextUtil.containsPosition(this,new DomPosition(refNode,offset));
	}

	/**
	 * Throws INDEX_SIZE_ERR when offset is past the end of refNode. Text nodes are measured in
	 * characters and all other nodes in children; an offset equal to the length is allowed and
	 * means the point after the last one.
	 */
	private static void checkOffset(Node refNode, int offset)
	{
		final int len = refNode.getNodeType() == Node.TEXT_NODE ? refNode.getTextContent().length() : refNode.getChildNodes().getLength();
		if(len<offset)
		{
			throw new DOMException(DOMException.INDEX_SIZE_ERR,
					DOMMessageFormatter.formatMessage(DOMMessageFormatter.DOM_DOMAIN, "INDEX_SIZE_ERR",null));
		}
	}

	private void addClientRect(ElementLayoutInfo info, List<DOMRect> list)
	{
		// The locator's page index is reduced by one before the page lookup. When no page is
		// found, pageX and pageY stay 0 and the box keeps its raw coordinates.
		PageBox pageBoxExt = DomUtils.getComputedStyle(fDocument).getPageAt(info.getPageIndex()-1);
		float pageX = 0;
		float pageY = 0;
		if (pageBoxExt!=null)
		{
			FloatRect borderRectangle = pageBoxExt.getContentRectangle();
			pageX = (float) borderRectangle.getX();
			pageY = (float) borderRectangle.getY();
		}

		// Only x and y are shifted by the page content origin, while width and height are just
		// converted. A box at x 150 on a page whose content starts at x 50 gives x 100 in
		// view-tree pixels before conversion.
		Rectangle borderBox = info.getBorderBox();
		list.add(new DOMRect(
				toCssPixels((float) borderBox.getX()-pageX),
				toCssPixels((float) borderBox.getY()-pageY),
				toCssPixels((float) borderBox.getWidth()),
				toCssPixels((float) borderBox.getHeight())));
	}

	private float toCssPixels(float viewTreePixels)
	{
		// Conversion depends on the document, through DomUtils.resolvePixels.
		return DomUtils.resolvePixels(viewTreePixels, fDocument);
	}

}
