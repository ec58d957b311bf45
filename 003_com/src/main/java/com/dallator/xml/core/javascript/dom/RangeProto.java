package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The Interface RangeProto.
 */
@ProtoInterface("Range")
public interface RangeProto extends AbstractRangeProto {

	/**
	 * The Constant START_TO_START.
	 */
	public short START_TO_START = org.w3c.dom.ranges.Range.START_TO_START;

	/**
	 * The Constant START_TO_END.
	 */
	public short START_TO_END = org.w3c.dom.ranges.Range.START_TO_END;

	/**
	 * The Constant END_TO_END.
	 */
	public short END_TO_END = org.w3c.dom.ranges.Range.END_TO_END;

	/**
	 * The Constant END_TO_START.
	 */
	public short END_TO_START = org.w3c.dom.ranges.Range.END_TO_START;

	/**
	 * Sets the start.
	 *
	 * @param refNode the ref node
	 * @param offset the offset
	 */
	@IdlParams(validCounts = 2)
	public void setStart(Node refNode, int offset);

	/**
	 * Sets the end.
	 *
	 * @param refNode the ref node
	 * @param offset the offset
	 */
	@IdlParams(validCounts = 2)
	public void setEnd(Node refNode, int offset);

	/**
	 * Sets the start before.
	 *
	 * @param refNode the ref node
	 */
	@IdlParams(validCounts = 1)
	public void setStartBefore(Node refNode);

	/**
	 * Sets the start after.
	 *
	 * @param refNode the ref node
	 */
	@IdlParams(validCounts = 1)
	public void setStartAfter(Node refNode);

	/**
	 * Sets the end before.
	 *
	 * @param refNode the ref node
	 */
	@IdlParams(validCounts = 1)
	public void setEndBefore(Node refNode);

	/**
	 * Sets the end after.
	 *
	 * @param refNode the ref node
	 */
	@IdlParams(validCounts = 1)
	public void setEndAfter(Node refNode);

	/**
	 * Collapse.
	 *
	 * @param toStart the to start
	 */
	@IdlParams(validCounts = {0, 1}, nonOptionalCount = 0)
	public void collapse(boolean toStart);

	/**
	 * Select node.
	 *
	 * @param refNode the ref node
	 */
	@IdlParams(validCounts = 1)
	public void selectNode(Node refNode);

	/**
	 * Select node contents.
	 *
	 * @param refNode the ref node
	 */
	@IdlParams(validCounts = 1)
	public void selectNodeContents(Node refNode);

	/**
	 * Compare boundary points.
	 *
	 * @param how the how
	 * @param sourceRange the source range
	 * @return the short
	 */
	@IdlParams(validCounts = 2)
	public short compareBoundaryPoints(short how, Range sourceRange);

	/**
	 * Delete contents.
	 */
	@IdlParams(validCounts = 0)
	public void deleteContents();

	/**
	 * Extract contents.
	 *
	 * @return the document fragment
	 */
	@IdlParams(validCounts = 0)
	public DocumentFragment extractContents();

	/**
	 * Clone contents.
	 *
	 * @return the document fragment
	 */
	@IdlParams(validCounts = 0)
	public DocumentFragment cloneContents();

	/**
	 * Insert node.
	 *
	 * @param newNode the new node
	 */
	@IdlParams(validCounts = 1)
	public void insertNode(Node newNode);

	/**
	 * Surround contents.
	 *
	 * @param newParent the new parent
	 */
	@IdlParams(validCounts = 1)
	public void surroundContents(Node newParent);

	/**
	 * Clone range.
	 *
	 * @return the range
	 */
	@IdlParams(validCounts = 0)
	public Range cloneRange();

	/**
	 * Detach.
	 */
	@IdlParams(validCounts = 0)
	public void detach();

	/**
	 * Checks if is point in range.
	 *
	 * @param parent the parent
	 * @param offset the offset
	 * @return true, if is point in range
	 */
	@IdlParams(validCounts = 2)
	public boolean isPointInRange(Node parent, int offset);

	/**
	 * Compare point.
	 *
	 * @param parent the parent
	 * @param offset the offset
	 * @return the short
	 */
	@IdlParams(validCounts = 2)
	public short comparePoint(Node parent, int offset);

	/**
	 * Intersects node.
	 *
	 * @param refNode the ref node
	 * @return true, if successful
	 */
	@IdlParams(validCounts = 1)
	public boolean intersectsNode(Node refNode);

}
