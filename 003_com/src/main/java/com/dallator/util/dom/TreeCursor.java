/*
 * Steps through a DOM tree one node at a time in document order, forward or backward, and keeps
 * the current node plus a state that records how that node was reached. The state steers the next
 * move: a node reached by climbing out of its children (STATE_PARENT_END, or STATE_PARENT_START
 * going backward) is not descended into again. setBefore and setAfter place the cursor from a
 * container and offset, and getPosition turns node and state back into a DomPosition. node is
 * public and can be assigned directly, which leaves state as it was.
 */
package com.dallator.util.dom;

import org.w3c.dom.Node;

public class TreeCursor
{
	/**
	 * CHILDREN walks the full tree, SIBLINGS never descends, PARENT_ONLY climbs straight to the
	 * parent.
	 */
	public static final int MODE_CHILDREN = 0;
	public static final int MODE_SIBLINGS = 1;
	public static final int MODE_PARENT_ONLY = 2;

	/**
	 * States 1 to 3 come from forward moves and 4 to 6 from backward moves; setState ignores
	 * values outside 0 to 6.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_FIRST_CHILD = 1;
	public static final int STATE_NEXT_SIBLING = 2;
	public static final int STATE_PARENT_END = 3;
	public static final int STATE_LAST_CHILD = 4;
	public static final int STATE_PREV_SIBLING = 5;
	public static final int STATE_PARENT_START = 6;

	public Node node;

	private int state;


	public TreeCursor()
	{
		state = STATE_NONE;
	}


	public TreeCursor(Node node)
	{
		this.node = node;
		this.state = STATE_NONE;
	}


	public void setState(int state)
	{
		if (isValidState(state))
		{
			this.state = state;
		}
	}


	public int getState()
	{
		return state;
	}


	/**
	 * Tries first child, then next sibling, then parent. With A holding leaves B and C, starting
	 * on A in STATE_NONE: B (FIRST_CHILD), C (NEXT_SIBLING), A (PARENT_END), then A's next sibling
	 * or parent, since PARENT_END blocks re-entering A. Climbing past the root gives null with
	 * STATE_NONE, and a null node resets state and returns null.
	 */
	public Node nextNode(int mode)
	{
		if (node != null)
		{
			Node newNode;
			if ((newNode = node.getFirstChild()) != null && mode == MODE_CHILDREN && state != STATE_PARENT_END)
			{
				this.state = STATE_FIRST_CHILD;
				this.node = newNode;
			}
			else if ((newNode = node.getNextSibling()) != null && mode != MODE_PARENT_ONLY)
			{
				this.state = STATE_NEXT_SIBLING;
				this.node = newNode;
			}
			else
			{
				this.node = node.getParentNode();
				// node already holds the parent here, so this tests whether there was one.
				if (node != null)
				{
					this.state = STATE_PARENT_END;
				}
				else
				{
					this.state = STATE_NONE;
				}
			}
		}
		else
		{
			this.state = STATE_NONE;
		}
		return node;
	}


	/**
	 * Mirror of nextNode: last child, then previous sibling, then parent with STATE_PARENT_START.
	 */
	public Node previousNode(int mode)
	{
		if (node != null)
		{
			Node newNode;
			if ((newNode = node.getLastChild()) != null && mode == MODE_CHILDREN && state != STATE_PARENT_START)
			{
				this.state = STATE_LAST_CHILD;
				this.node = newNode;
			}
			else if ((newNode = node.getPreviousSibling()) != null && mode != MODE_PARENT_ONLY)
			{
				this.state = STATE_PREV_SIBLING;
				this.node = newNode;
			}
			else
			{
				this.node = node.getParentNode();
				if (node != null)
				{
					this.state = STATE_PARENT_START;
				}
				else
				{
					this.state = STATE_NONE;
				}
			}
		}
		else
		{
			this.state = STATE_NONE;
		}
		return node;
	}


	/**
	 * Puts the cursor on the node that begins at the boundary, with a state as if it had been
	 * reached going forward. For an element or fragment, offset 0 selects the first child as
	 * FIRST_CHILD and a later offset selects that child as NEXT_SIBLING; an offset at or past the
	 * child count leaves refNode as PARENT_END. Character nodes ignore the offset and select
	 * themselves; other node types reset the cursor.
	 */
	public void setBefore(Node refNode, int refOffset)
	{
		if (refNode != null)
		{
			short type = refNode.getNodeType();
			switch (type)
			{
				case Node.ELEMENT_NODE:
				case Node.DOCUMENT_FRAGMENT_NODE:
					if (refOffset < NodeUtils.getChildCount(refNode))
					{
						this.node = NodeUtils.getChildAt(refNode, refOffset);
						if (this.node != null)
						{
							if (this.node.getPreviousSibling() != null)
							{
								state = STATE_NEXT_SIBLING;
							}
							else
							{
								state = STATE_FIRST_CHILD;
							}
						}
						else
						{
							this.node = refNode;
							state = STATE_PARENT_END;
						}
					}
					else
					{
						this.node = refNode;
						state = STATE_PARENT_END;
					}
					break;

				case Node.TEXT_NODE:
				case Node.COMMENT_NODE:
				case Node.CDATA_SECTION_NODE:
					this.node = refNode;
					if (refNode.getPreviousSibling() != null)
					{
						state = STATE_NEXT_SIBLING;
					}
					else
					{
						state = STATE_FIRST_CHILD;
					}
					break;

				default:
					reset();
			}
		}
		else
		{
			reset();
		}
	}


	/**
	 * A null position leaves the cursor unchanged.
	 */
	public void setBefore(DomPosition position)
	{
		if (position != null)
		{
			setBefore(position.getContainer(), position.getOffset());
		}
	}


	/**
	 * Mirror of setBefore: selects the child just before the offset with a backward state; at
	 * offset 0 it leaves refNode as PARENT_START.
	 */
	public void setAfter(Node refNode, int refOffset)
	{
		if (refNode != null)
		{
			short type = refNode.getNodeType();
			switch (type)
			{
				case Node.ELEMENT_NODE:
				case Node.DOCUMENT_FRAGMENT_NODE:
					if (refOffset > 0)
					{
						this.node = NodeUtils.getChildAt(refNode, refOffset - 1);
						if (this.node != null)
						{
							if (this.node.getNextSibling() != null)
							{
								state = STATE_PREV_SIBLING;
							}
							else
							{
								state = STATE_LAST_CHILD;
							}
						}
						else
						{
							this.node = refNode;
							state = STATE_PARENT_START;
						}
					}
					else
					{
						this.node = refNode;
						state = STATE_PARENT_START;
					}
					break;

				case Node.TEXT_NODE:
				case Node.COMMENT_NODE:
				case Node.CDATA_SECTION_NODE:
					this.node = refNode;
					if (refNode.getNextSibling() != null)
					{
						state = STATE_PREV_SIBLING;
					}
					else
					{
						state = STATE_LAST_CHILD;
					}
					break;

				default:
					reset();
			}
		}
		else
		{
			reset();
		}
	}


	/**
	 * A null position leaves the cursor unchanged.
	 */
	public void setAfter(DomPosition position)
	{
		if (position != null)
		{
			setAfter(position.getContainer(), position.getOffset());
		}
	}


	public void reset()
	{
		this.node = null;
		this.state = STATE_NONE;
	}


	public DomPosition getPosition()
	{
		return getPosition(false);
	}


	/**
	 * Null when the cursor is unset. Otherwise the flag is true for FIRST_CHILD, NEXT_SIBLING and
	 * PARENT_START and false for PARENT_END, PREV_SIBLING and LAST_CHILD; left is passed through
	 * unchanged.
	 */
	public DomPosition getPosition(boolean left)
	{
		if (state == STATE_NONE)
		{
			return null;
		}
		return DomPosition.positionFor(node, state != STATE_PARENT_END && state != STATE_PREV_SIBLING && state != STATE_LAST_CHILD, left);
	}


	private static boolean isValidMode(int mode)
	{
		return mode >= MODE_CHILDREN && mode <= MODE_PARENT_ONLY;
	}


	private static boolean isValidState(int state)
	{
		return state >= STATE_NONE && state <= STATE_PARENT_START;
	}


} // TreeCursor
