/*
 * Immutable DOM Range whose four boundary points are fixed by one of four factory methods. Each
 * factory is built around a single node and tags the result with a BoundaryType naming which part
 * of that node it covers. The getters return the stored values, cloneRange returns the same
 * instance and detach does nothing. Every mutating or content operation throws
 * UnsupportedOperationException rather than a DOMException. The factories return null for a null
 * node, and all except ofNodeContents also return null for a node without a parent.
 */
package com.dallator.util.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.ranges.RangeException;

public final class ReadOnlyRange extends AbstractRange
{

	/**
	 * Part of node covered: the node as a whole, its contents, the step from before it to its
	 * start, or from its end to after it.
	 */
	public enum BoundaryType { NODE, NODE_CONTENT, NODE_HEAD, NODE_TAIL }


	private final Node startContainer;
	private final int startOffset;
	private final Node endContainer;
	private final int endOffset;

	/**
	 * The node the factory started from; for NODE ranges it is not a boundary container but the
	 * child lying between the two offsets.
	 */
	private final Node node;
	private final BoundaryType type;


	private ReadOnlyRange(Node startContainer, int startOffset, Node endContainer, int endOffset, Node node, BoundaryType type)
	{
		this.startContainer = startContainer;
		this.startOffset = startOffset;
		this.endContainer = endContainer;
		this.endOffset = endOffset;
		this.node = node;
		this.type = type;
	}


	/**
	 * Selects node within its parent: for the child at index 2 the range runs from (parent, 2) to
	 * (parent, 3).
	 */
	public static ReadOnlyRange ofNode(Node node)
	{
		if (node != null)
		{
			Node parent = node.getParentNode();
			if (parent != null)
			{
				int index = NodeUtils.getIndex(node);
				return new ReadOnlyRange(parent, index, parent, index + 1, node, BoundaryType.NODE);
			}
		}
		return null;
	}


	/**
	 * Needs no parent; spans from 0 to DomPosition.nodeLength(node).
	 */
	public static ReadOnlyRange ofNodeContents(Node node)
	{
		if (node != null)
		{
			final int len = DomPosition.nodeLength(node);
			return new ReadOnlyRange(node, 0, node, len, node, BoundaryType.NODE_CONTENT);
		}
		return null;
	}


	/**
	 * Runs from just before node in its parent to offset 0 inside it, so it spans no content, only
	 * the step into the node.
	 */
	public static ReadOnlyRange ofNodeStart(Node node)
	{
		if (node != null)
		{
			Node parent = node.getParentNode();
			if (parent != null)
			{
				int index = NodeUtils.getIndex(node);
				return new ReadOnlyRange(parent, index, node, 0, node, BoundaryType.NODE_HEAD);
			}
		}
		return null;
	}


	/**
	 * Mirror of ofNodeStart: for a node of length 5 at index 1, the range runs from (node, 5) to
	 * (parent, 2).
	 */
	public static ReadOnlyRange ofNodeEnd(Node node)
	{
		if (node != null)
		{
			Node parent = node.getParentNode();
			if (parent != null)
			{
				int index = NodeUtils.getIndex(node);
				final int len = DomPosition.nodeLength(node);
				return new ReadOnlyRange(node, len, parent, index + 1, node, BoundaryType.NODE_TAIL);
			}
		}
		return null;
	}


	public Node getNode()
	{
		return node;
	}


	public BoundaryType getType()
	{
		return type;
	}


	@Override
	public Node getStartContainer() throws DOMException
	{
		return startContainer;
	}


	@Override
	public int getStartOffset() throws DOMException
	{
		return startOffset;
	}


	@Override
	public Node getEndContainer() throws DOMException
	{
		return endContainer;
	}


	@Override
	public int getEndOffset() throws DOMException
	{
		return endOffset;
	}


	/**
	 * No state can change, so the instance itself serves as its clone.
	 */
	@Override
	public Range cloneRange() throws DOMException
	{
		return this;
	}


	@Override
	public void detach() throws DOMException
	{
		// nop
	}


	@Override
	public void setStart(Node refNode, int offset) throws RangeException, DOMException
	{
		throw unsupported();
	}


	@Override
	public void setEnd(Node refNode, int offset) throws RangeException, DOMException
	{
		throw unsupported();
	}


	@Override
	public void setStartBefore(Node refNode) throws RangeException, DOMException
	{
		throw unsupported();
	}


	@Override
	public void setStartAfter(Node refNode) throws RangeException, DOMException
	{
		throw unsupported();
	}


	@Override
	public void setEndBefore(Node refNode) throws RangeException, DOMException
	{
		throw unsupported();
	}


	@Override
	public void setEndAfter(Node refNode) throws RangeException, DOMException
	{
		throw unsupported();
	}


	@Override
	public void collapse(boolean toStart) throws DOMException
	{
		throw unsupported();
	}


	@Override
	public void selectNode(Node refNode) throws RangeException, DOMException
	{
		throw unsupported();
	}


	@Override
	public void selectNodeContents(Node refNode) throws RangeException, DOMException
	{
		throw unsupported();
	}


	@Override
	public short compareBoundaryPoints(short how, Range sourceRange) throws DOMException
	{
		throw unsupported();
	}


	@Override
	public void deleteContents() throws DOMException
	{
		throw unsupported();
	}


	@Override
	public DocumentFragment extractContents() throws DOMException
	{
		throw unsupported();
	}


	@Override
	public DocumentFragment cloneContents() throws DOMException
	{
		throw unsupported();
	}


	@Override
	public void insertNode(Node newNode) throws DOMException, RangeException
	{
		throw unsupported();
	}


	@Override
	public void surroundContents(Node newParent) throws DOMException, RangeException
	{
		throw unsupported();
	}


	/**
	 * Returned rather than thrown so callers can write throw unsupported(), which the compiler
	 * treats as ending the method.
	 */
	private UnsupportedOperationException unsupported()
	{
		return new UnsupportedOperationException();
	}




} // ReadOnlyRange
