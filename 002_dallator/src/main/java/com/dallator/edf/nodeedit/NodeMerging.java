/*
 * Joins two adjacent sibling elements. The element picked as removed is detached from the shared
 * parent, and its children move into the survivor. They are appended when first survives and
 * placed before the survivor's existing children when second survives. doEdit does nothing for
 * non-elements or non-adjacent pairs, and, unless silent, for restricted nodes. A
 * MergePositionTracker remaps selection positions before the tree changes, reading
 * parentOfRemoved, which is set only for the duration of doEdit.
 */
package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.SelectionTarget;
import com.dallator.edf.editop.ToggleEditOperation;
import com.dallator.util.dom.DomUtil;

import java.util.List;

import org.w3c.dom.Node;

/** Command for merging two neighbouring element nodes. The toggle state decides which of the two nodes
 *  survives and receives the children of the other one.
*/
public class NodeMerging extends ToggleEditOperation
{
	public NodeMerging()
	{
		this(null);
	}

	public NodeMerging(final XMLEditorKit editorKit)
	{
		super(editorKit, "Node Merging");
	}



	Node first;

	public void setFirst(final Node first)
	{
		this.first = first;
	}

	public Node getFirst()
	{
		return first;
	}



	Node second;

	public void setSecond(final Node second)
	{
		this.second = second;
	}

	public Node getSecond()
	{
		return second;
	}



	private boolean done;

	public boolean isDone()
	{
		return done;
	}



	public Node getSurvivor()
	{
		if (isEnabled())
		{
			return first;
		}

		return second;
	}

	public Node getRemoved()
	{
		if (isEnabled())
		{
			return second;
		}

		return first;
	}



	@Override
	public void doEdit()
	{
		resetDone();

		try
		{
			if ((first != null) &&
				(second != null) &&
				(first.getNodeType() == Node.ELEMENT_NODE) &&
				(second.getNodeType() == Node.ELEMENT_NODE))
			{
				// second must follow first directly; otherwise nothing changes and isDone stays
				// false.
				if (first.getNextSibling() == second)
				{
					XMLEditorKit kit = getEditorKit();
					Node s = getSurvivor();
					Node r = getRemoved();
					if (isSilent() ||
						(
							!kit.isRestrictedNode(s, true, CssFlagMatcher.RESTRICTION_FLAG) &&
								!kit.isRestrictedNode(r, false, CssFlagMatcher.RESTRICTION_FLAG)))
					{
						parentOfRemoved = r.getParentNode();

						ensureTracker();
						// Must run before removeChild, so that the cached child count of first and
						// the index of second describe the original tree.
						mergeTracker.applyTo(getItems());

						parentOfRemoved.removeChild(r);

						if (isEnabled())
						{
							while (r.hasChildNodes())
							{
								s.appendChild(r.getFirstChild());
							}
						}
						else
						{
							// The reference is captured once before the loop, and each moved child
							// is inserted before the survivor's original first child, so order is
							// kept: survivor (x, y) and removed (a, b) give (a, b, x, y).
							Node insertParent = s.getFirstChild();
							while (r.hasChildNodes())
							{
								s.insertBefore(r.getFirstChild(), insertParent);
							}
						}

						done = true;
					}
				}
			}
		}
		finally
		{
			clearParent();
		}
	}

	private void resetDone()
	{
		done = false;
	}

	private void clearParent()
	{
		parentOfRemoved = null;
	}

// Selection tracking

/** Holds the parent of the removed node during doEdit()
*/
	Node parentOfRemoved;

// Tracking positions during edit operation

	private MergePositionTracker mergeTracker;

	private void ensureTracker()
	{
		if (mergeTracker == null)
		{
			mergeTracker = new MergePositionTracker();
		}
	}

	final class MergePositionTracker extends SelectionTarget
	{
		private int cachedFirstIndex;

		private int cachedSecondIndex;



		@Override
		public void applyTo(List items)
		{
			// Each pass resets both caches to values they cannot hold once computed: -1 for a
			// count and -2 for an index.
			cachedFirstIndex = -1;
			cachedSecondIndex = -2;

			super.applyTo(items);
		}



		@Override
		protected void processRange()
		{
			Node n = getContainer();

			// parentOfRemoved is the parent of both nodes at this point
			if (isEnabled()) // First node survives, second is removed
			{
				// Positions inside second shift past first's original children: with 3 children in
				// first, (second, 1) becomes (first, 4).
				if (n == second)
				{
					setBoundary(first, indexOfFirst() + getOffset());
				}
				else if (n == parentOfRemoved)
				{
					int offset = getOffset();
					// In the parent, positions after second drop by one, and the gap just before
					// second becomes the end of first's original content.
					if (offset > indexOfSecond())
					{
						setOffset(offset - 1);
					}
					else if (offset == indexOfSecond())
					{
						setBoundary(first, indexOfFirst());
					}
				}
			}
			else
			{
				if (n == first)
				{
					// first's children land in front of second's, so offsets inside first stay
					// valid once the container switches to second.
					setBoundaryNode(second);
				}
				else if (n == second)
				{
					// second's own children move right by first's child count, e.g. offset 2
					// becomes 5 when first had 3 children.
					setOffset(getOffset() + indexOfFirst());
				}
				else if (n == parentOfRemoved)
				{
					int offset = getOffset();
					if (offset > indexOfSecond())
					{
						setOffset(offset - 1);
					}
					else if (offset == cachedSecondIndex)
					{
						setBoundary(second, indexOfFirst());
					}
				}
			}
		}

		private int indexOfFirst()
		{
			if (cachedFirstIndex == -1)
			{
				// Caches the child count of first, not its index; that count is where the moved
				// content begins.
				cachedFirstIndex = DomUtil.getChildCount(first);
			}
			return cachedFirstIndex;
		}

		private int indexOfSecond()
		{
			if (cachedSecondIndex == -2)
			{
				cachedSecondIndex = DomUtil.getChildIndex(second);
			}
			return cachedSecondIndex;
		}
	}
}
