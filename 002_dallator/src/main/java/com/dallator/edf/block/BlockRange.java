/*
 * A DOM range bound to an XML editor kit that marks out one block and answers questions about it.
 * Most methods pass this range to the kit's block, list, table, container, inline or iterator
 * toolkits, so results depend on the kit given at construction, which never changes afterwards.
 * getBlockNode is the hub: the list, table cell, caption and container queries all classify that
 * one node. The boundary helpers narrow the range to editable positions by searching forward from
 * a start point or backward from an end point, and each search is bounded by the opposite end of
 * this range.
 */
package com.dallator.edf.block;

import com.dallator.editor.IterationMode;
import com.dallator.editor.ResizeFlags;
import com.dallator.editor.XMLEditorKit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class BlockRange extends CaretRange {


	//////////////////////////////////////////////////////////////////////////
	//	CONSTRUCTION
	//////////////////////////////////////////////////////////////////////////

	/**
	 * 
	 * @param editorKit
	 */
	public BlockRange(
		XMLEditorKit editorKit
	) {

		this.editorKit = editorKit;
	}

	/**
	 * 
	 * @param position
	 * @param editorKit
	 */
	public BlockRange(
		BoundaryPoint position, 
		XMLEditorKit editorKit
	) {

		// The kit is assigned first because determineBlockFromPosition reaches the block toolkit
		// through it; the toolkit then sets this range's boundaries.
		this.editorKit = editorKit;
		determineBlockFromPosition(position);
	}

	/**
	 * 
	 * @param node
	 * @param offset
	 * @param editorKit
	 */
	public BlockRange(
		Node node, 
		int offset, 
		XMLEditorKit editorKit
	) {

		this.editorKit = editorKit;
		determineBlockAt(node, offset);
	}

	/**
	 * 
	 * @param range
	 * @param editorKit
	 */
	public BlockRange(
		Range range, 
		XMLEditorKit editorKit
	) {

		// Copies the boundaries of the given range and pairs them with the supplied kit.
		super(range);
		this.editorKit = editorKit;
	}


	public BlockRange(
		Node startContainer, 
		int startOffset, 
		Node endContainer, 
		int endOffset, 
		XMLEditorKit editorKit
	) {
		
		super(startContainer, startOffset, endContainer, endOffset);
		this.editorKit = editorKit; 
	}
	
	/**
	 * 
	 * @param range
	 */
	public BlockRange(
		BlockRange range
	) {

		// Copies the boundaries and shares the source's kit, which cloneRange relies on to keep
		// the clone tied to the same kit.
		super(range);
		this.editorKit = range.editorKit;
	}
	
	
	public XMLEditorKit getEditorKit() {

		return this.editorKit;
	}


	//////////////////////////////////////////////////////////////////////////
	//	MEMBERS
	//////////////////////////////////////////////////////////////////////////

	private final XMLEditorKit editorKit;

	
	//////////////////////////////////////////////////////////////////////////
	//	DETERMINE BLOCK RANGE
	//////////////////////////////////////////////////////////////////////////
	
	public void determineBlockAt(
		Node node, 
		int offset
	) {

		// The block toolkit receives this range and fills in the block around node at offset; no
		// new range is created.
		this.editorKit.getBlockToolkit().determineBlock(this, node, offset);
	}
	
	public void determineBlockFromPosition(
		BoundaryPoint position
	) {

		this.editorKit.getBlockToolkit().determineBlock(this, position);
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	//	PARAGRAPH CONTAINER
	//////////////////////////////////////////////////////////////////////////

	public boolean hasSingleElement() {

		return getSingleElement() != null;
	}
	
	public Node getParagraphContainer2() {
		
		return this.editorKit.getBlockToolkit().getParagraphContainer(this);
	}

	public Node getEnclosingBlock() {
		
		return this.editorKit.getBlockLevelIterator().getEnclosingBlock(this);
	}
	
	public Element getSingleElement() {

		// Only a range whose start and end share one element container and run from offset 0 to
		// DomUtil.getMaxOffset of that container names a single element.
		Node container = getStartContainer();
		if (container != null) {
			if (container == getEndContainer() &&
				container.getNodeType() == Node.ELEMENT_NODE) {
				// For example, if getMaxOffset gives 3 for a paragraph p, then (p,0)-(p,3) returns
				// p, while (p,1)-(p,3) or a text-node container returns null.
				if (getStartOffset() == 0 &&
					getEndOffset() == DomUtil.getMaxOffset(container)) {
					return (Element) container;
				}
			}
		}

		return null;
	}

	public boolean isElementBoundary() {

		Element element = getSingleElement();
		// True when the range selects no single element, or selects exactly the block node; false
		// only for a selected element other than the block node, which getStartPosition and
		// getEndPosition then narrow to.
		return element == null || element == getBlockNode();
	}

	public Node getBlockNode() {

		// Most structural queries below classify this node, found in BLOCK iteration mode, rather
		// than walking the range themselves.
		return this.editorKit.getBlockLevelIterator().getBlockNode(this, IterationMode.BLOCK);
	}

	public Node getContainerNode() {

		Node node = getBlockNode();
		if (this.editorKit.isContainer(node)) {
			return node;
		}
		
		return null;
	}

	public Node getContainerOrAncestor() {

		Node node = getBlockNode();
		if (this.editorKit.isContainer(node)) {
			return node;
		}
		
		// Falls back to the container toolkit's lookup, passing true, when the block node is not
		// itself a container.
		return this.editorKit.getContainerToolkit().getContainerForElement(this, true);
	}
	
	
	public Node getListItem() {

		Node node = getBlockNode();
		if (this.editorKit.getListToolkit().isListItem(node)) {
			return node;
		}

		return null;
	}


	public Node getListItemOrAncestor() {

		Node node = getBlockNode();
		if (this.editorKit.getListToolkit().isListItem(node)) {
			return node;
		}

		// When the block node is not a list item, the nearest ancestor matching the computed
		// display constant is used instead; getEnclosingList builds on this.
		return this.editorKit.getAncestorWithComputedStyle(node, "display", 211);
	}
	
	
	public Node getList() {

		return this.editorKit.getListToolkit().getListForListItem(getBlockNode());
	}

	
	public Node getEnclosingList() {

		return this.editorKit.getListToolkit().getListForListItem(getListItemOrAncestor());
	}

	
	public Node getTable() {

		// A caption is tried before a cell; a block that is neither yields null.
		Node caption = getTableCaption();
		if (caption != null) {
			return this.editorKit.getTableToolkit().getTableForCaption(caption);
		}

		Node cell = getTableCell();
		if (cell != null) {
			return this.editorKit.getTableToolkit().getTableForCell(cell);
		}
		
		return null;
	}

	
	public Node getRow() {
		
		// getTableCell returns null outside a cell, and that null goes straight to getRowForCell.
		return this.editorKit.getTableToolkit().getRowForCell(getTableCell());
	}

	
	public Node getTableCell() {

		Node node = getBlockNode();
		if (this.editorKit.getTableToolkit().isTableCell(node)) {
			return node;
		}

		return null;
	}

	
	public Node getTableCaption() {

		Node node = getBlockNode();
		if (this.editorKit.getTableToolkit().isTableCaption(node)) {
			return node;
		}

		return null;
	}
	
	
	public Node getDisplayAncestor214() {

		// These four lookups differ only in the display constant; each starts at the common
		// ancestor container and passes true as the final flag.
		return this.editorKit.getAncestorWithComputedStyle(
			getCommonAncestorContainer(), "display", 214, true);
	}


	public Node getDisplayAncestor218() {

		return this.editorKit.getAncestorWithComputedStyle(
			getCommonAncestorContainer(), "display", 218, true);
	}
	
	
	public Node getDisplayAncestor222() {

		return this.editorKit.getAncestorWithComputedStyle(
			getCommonAncestorContainer(), "display", 222, true);
	}
	
	
	public Node getDisplayAncestor223() {

		return this.editorKit.getAncestorWithComputedStyle(
			getCommonAncestorContainer(), "display", 223, true);
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	//	PARAGRAPH RANGE
	//////////////////////////////////////////////////////////////////////////

	public boolean hasNextParagraph() {

		return getNextParagraph() != null;
	}
	
	public BlockRange getNextParagraph() {

		// Each call asks the block toolkit afresh, so hasNextParagraph followed by
		// getNextParagraph iterates twice; the result is cast to BlockRange.
		return (BlockRange) this.editorKit.getBlockToolkit().iterateNextParagraph(this, null, 0);
	}
	
	public boolean hasPreviousParagraph() {

		return getPreviousParagraph() != null;
	}
	
	
	public BlockRange getPreviousParagraph() {

		return (BlockRange) this.editorKit.getBlockToolkit().iteratePreviousParagraph(this, null, 0);
	}

	
	public BlockRange getSameNodeNextParagraph() {
		
		BlockRange next = getNextParagraph();
		if (next != null) {
			Node node = getBlockNode(), nextNode;
			if (node != null && (nextNode = next.getBlockNode()) != null) {
				// Identity, not equals, decides: the neighbour is returned only when both block
				// nodes are non-null and the same object.
				if (node == nextNode) {
					return next;
				}
			}
		}
		
		return null;
	}
	
	
	public BlockRange getSameNodePreviousParagraph() {

		BlockRange previous = getPreviousParagraph();
		if (previous != null) {
			Node node = getBlockNode(), prevNode;
			if (node != null && (prevNode = previous.getBlockNode()) != null) {
				if (node == prevNode) {
					return previous;
				}
			}
		}
		
		return null;
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	//	PARAGRAPH CONTENT
	//////////////////////////////////////////////////////////////////////////

	public boolean isEmptyBlock() {
		
		return this.editorKit.getBlockToolkit().isEmpty(this);
	}

	
	public boolean hasInlineContent2() {
		
		return this.editorKit.getBlockToolkit().hasInlineContent(this);
	}

	
	public boolean isSingleNBSP2() {
		
		return this.editorKit.getBlockToolkit().isSingleNBSP(this);
	}

	public CaretRange getSingleNBSP2() {
		
		return this.editorKit.getBlockToolkit().getSingleNBSP(this);
	}

	public boolean hasLineBreakNBSP() {
		
		return getLineBreakNBSP2() != null;
	}
	
	public CaretRange getLineBreakNBSP2() {
		
		return this.editorKit.getBlockToolkit().getLineBreakNBSP(this);
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	//	FIRST AND LAST PARAGRAPHS
	//////////////////////////////////////////////////////////////////////////
	

	public boolean isFirstParagraph() {

		Node node = getBlockNode();
		BlockRange previousParagraph = getPreviousParagraph();
		
		// No previous paragraph means first; a previous paragraph in the same block node means not
		// first; otherwise it is first unless DomUtil.isAncestor(prevNode, node) holds.
		if (previousParagraph == null) {
			return true;
		} 
		
		Node prevNode = previousParagraph.getBlockNode();
		
		if (node.equals(prevNode)) {
			return false;
		} 
		
		return !DomUtil.isAncestor(prevNode, node);
	}

	
	public boolean isLastParagraph() {

		Node node = getBlockNode();
		BlockRange nextParagraph = getNextParagraph();
		
		// Mirrors isFirstParagraph, using the next paragraph and its block node.
		if (nextParagraph == null) {
			return true;
		} 
		
		Node nextNode = nextParagraph.getBlockNode();
		
		if (node.equals(nextNode)) {
			return false;
		} 
		
		return !DomUtil.isAncestor(nextNode, node);
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	//	RANGE BOUNDARY POINTS
	//////////////////////////////////////////////////////////////////////////
	
	public BoundaryPoint getStartPosition() {

		// Only a selected element that is not the block node is narrowed to BoundaryPoint.startOf
		// that element; every other range returns its raw start point.
		if (!isElementBoundary()) {
			Element element = getSingleElement();
			if (element != null) {
				return BoundaryPoint.startOf(element);
			}
		}
		
		return getStartPoint();
	}

	
	public BoundaryPoint getEndPosition() {

		// Same rule as getStartPosition, using BoundaryPoint.endOf.
		if (!isElementBoundary()) {
			Element element = getSingleElement();
			if (element != null) {
				return BoundaryPoint.endOf(element);
			}
		}
		
		return getEndPoint();
	}
	
	/**
	 * Returns the boundary point depending on the specified flag.
	 * @param forward
	 */
	public BoundaryPoint getPosition(
		boolean forward
	) {

		// true gives getStartPosition, false gives getEndPosition.
		return forward ? getStartPosition() : getEndPosition();
	}
	
	
	public CaretRange getBlockRange() {
		
		return new CaretRange(getStartPosition(), getEndPosition());
	}
	
	public CaretRange getStartRange() {
		
		return getRangeForward(getStartContainer(), getStartOffset());
	}

	public CaretRange getEndRange() {

		return getRangeBackward(getEndContainer(), getEndOffset());
	}

	public CaretRange getRangeStartingAt(BoundaryPoint startPosition) {

		if (startPosition != null) {
			return getRangeForward(startPosition.getContainer(), startPosition.getOffset());
		}

		return null;
	}
	
	public CaretRange getRangeForward(Node startContainer, int startOffset) {

		// Searches forward for an editable range from the given point with STANDARD flags,
		// stopping at this range's end; getRangeForwardBy only swaps in other flags.
		return this.editorKit.getEditableElementIterator().findForward(
			startContainer, startOffset, ResizeFlags.STANDARD,
			null, getEndContainer(), getEndOffset());
	}

	public CaretRange getRangeForwardBy(
		Node startContainer, 
		int startOffset, 
		ResizeFlags resizeFlags
	) {

		return this.editorKit.getEditableElementIterator().findForward(
			startContainer, startOffset, resizeFlags,
			null, getEndContainer(), getEndOffset());
	}

	public CaretRange getRangeEndingAt(BoundaryPoint endPosition) {

		if (endPosition != null) {
			return getRangeBackward(endPosition.getContainer(), endPosition.getOffset());
		}

		return null;
	}
	
	public CaretRange getRangeBackward(Node endContainer, int endOffset) {
		
		// The backward counterpart, bounded by this range's start instead of its end.
		return this.editorKit.getEditableElementIterator().findBackward(
			endContainer, endOffset, ResizeFlags.STANDARD,
			null, getStartContainer(), getStartOffset());
	}

	public CaretRange getRangeBackwardBy(
		Node endContainer, 
		int endOffset, 
		ResizeFlags resizeFlags
	) {
		
		return this.editorKit.getEditableElementIterator().findBackward(
			endContainer, endOffset, resizeFlags,
			null, getStartContainer(), getStartOffset());
	}
	
	/**
	 * Returns the range depending on the specified flag.
	 * @param forward
	 */
	public CaretRange getRangeFrom(
		BoundaryPoint position, 
		boolean forward
	) {

		return forward ? 
			getRangeStartingAt(position) : 
			getRangeEndingAt(position);
	}
	
	/**
	 * Returns the range depending on the specified flag.
	 * @param forward
	 */
	public CaretRange getRangeFromBy(
		BoundaryPoint position, 
		boolean forward,
		ResizeFlags resizeFlags
	) {

		// position must be non-null here, unlike in getRangeFrom, since its container and offset
		// are read at once.
		return forward ? 
			getRangeForwardBy(position.getContainer(), position.getOffset(), resizeFlags) : 
			getRangeBackwardBy(position.getContainer(), position.getOffset(), resizeFlags);
	}
	

	public BoundaryPoint getRawStartPosition() {
		
		return getStartPoint();
	}
	

	public BoundaryPoint getRawEndPosition() {
		
		return getEndPoint();
	}
	

	public CaretRange getSpannedRange() {
		
		// Joins the first editable range found from the start with the last one found from the
		// end, so the result runs from the first to the last editable position.
		CaretRange start = getStartRange();
		CaretRange end = getEndRange();
		
		if (start != null && end != null) {
			return new CaretRange(
				start.getStartContainer(),
				start.getStartOffset(),
				end.getEndContainer(),
				end.getEndOffset());
		}
			
		// If either search finds nothing, a plain CaretRange copy of this range's boundaries is
		// returned, without the kit.
		return new CaretRange(this);
	}
	

	public boolean isAtFirstPosition(BoundaryPoint position) {

		return this.editorKit.getBlockToolkit().isFirstPosition(this, position); 
	}
	
	public boolean isAtLastPosition(BoundaryPoint position) {

		return this.editorKit.getBlockToolkit().isLastPosition(this, position); 
	}
	
	
	public boolean intersectsNode(
		Node node
	) {

		short relation = DomDisplayUtils.compareNode(
			getStartContainer(), getStartOffset(),
			getEndContainer(), getEndOffset(), node);
		
		// Only compareNode results 1 and 2 count as intersecting; any other value gives false.
		return 
			relation == 1 ||
			relation == 2; 
	}
	

	public ArrayList getFragments(
		Range range
	) {
		
		ArrayList fragments = new ArrayList();
		
		// The inline toolkit fills the fresh list, with false as its flag; an empty list comes
		// back when nothing is collected.
		this.editorKit.getInlineToolkit().collectFragments(this, range, fragments, false);
		
		return fragments;
	}
	

	//////////////////////////////////////////////////////////////////////////
	//	INTERFACE org.w3c.dom.ranges.Range
	//////////////////////////////////////////////////////////////////////////

	public Range cloneRange() throws DOMException {

		// Returns a BlockRange rather than a plain CaretRange, keeping the kit.
		return new BlockRange(this);
	}

	public boolean equals(
		Object o
	) {

		if (o == this) {
			return true;
		}
		
		if (o instanceof BlockRange) {
			BlockRange r = (BlockRange) o;
			// Two BlockRanges are equal only when they share the same kit instance and their
			// boundaries compare equal.
			return r.editorKit == this.editorKit && super.equals(o);
		}
		
		return false;
	}
}
