/*
 * Moves one child out of its parent and, when a target is set, reinserts it as the target's first
 * or last child; with no target the child is only removed. Unless the operation is silent, doEdit
 * first asks the editor kit whether the child or its parent is restricted. It then runs a
 * ChildPositionTracker over the selection items before the tree changes. The parent field is
 * shared with the tracker, holds a value only during doEdit and is cleared in the finally block.
 */
package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.SelectionTarget;
import com.dallator.util.dom.DomUtil;

import java.util.List;

import org.w3c.dom.Node;

public class ContentOperation extends EditOperation
{
	public ContentOperation()
	{
		this(null);
	}

	public ContentOperation(final XMLEditorKit editorKit)
	{
		super(editorKit, "Child Deletion");
	}



	Node child;

	public void setChild(final Node child)
	{
		this.child = child;
	}

	public Node getChild()
	{
		return child;
	}



	Node target;

	public void setTarget(final Node target)
	{
		this.target = target;
	}

	public Node getTarget()
	{
		return target;
	}



	boolean insertFirst;

	public void setInsertFirst(final boolean insertFirst)
	{
		this.insertFirst = insertFirst;
	}

	public boolean isInsertFirst()
	{
		return insertFirst;
	}



	private boolean done;

	public boolean isDone()
	{
		return done;
	}

	@Override
	public void doEdit()
	{
		resetDone();

		try
		{
			if (child != null)
			{
				this.parent = child.getParentNode();
				XMLEditorKit kit = getEditorKit();

				if ((parent != null) &&
					(isSilent() ||
						(
							!kit.isRestrictedNode(child, false, CssFlagMatcher.RESTRICTION_FLAG) &&
								!kit.isRestrictedNode(parent, true, CssFlagMatcher.RESTRICTION_FLAG))))
				{
					// The tracker must run before removeChild, because the child's index and the
					// target's child count are read from the tree as it still is.
					ensureTracker();
					tracker.applyTo(getItems());

					parent.removeChild(child);
					if (target != null)
					{
						if (insertFirst)
						{
							target.insertBefore(child, target.getFirstChild());
						}
						else
						{
							target.appendChild(child);
						}
					}
					done = true;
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
		parent = null;
	}



// Selection tracking

	Node parent;

// Tracking positions during edit operation

	private ChildPositionTracker tracker;

	private void ensureTracker()
	{
		if (tracker == null)
		{
			tracker = new ChildPositionTracker();
		}
	}

	final class ChildPositionTracker extends SelectionTarget
	{
		private int cachedIndex;

		@Override
		public void applyTo(List items)
		{
			// -2 marks the cached index as not yet known, and it is reset on every pass so that a
			// reused tracker never keeps an index from an earlier edit.
			cachedIndex = -2;
			super.applyTo(items);
		}

		@Override
		protected void processRange()
		{
			Node node = getContainer();

			if (node == parent)
			{
				int offset = getOffset();
				int index = indexOfChild();

				// A position just before the child follows it into the target only when anchored.
				// With insertFirst it becomes (target, 0); otherwise it becomes (target, n), where
				// n is the target's child count before the append, which is the index the child
				// will take.
				if (offset == index) // Exactly here
				{
					if ((target != null) && isAnchored())
					{
						if (insertFirst)
						{
							setBoundary(target, 0);
						}
						else
						{
							setBoundary(target, DomUtil.getChildCount(target));
						}
					}
				}
				else if (offset == index + 1) // Just behind range
				{
					// A position just after the child follows it only when not anchored, landing
					// one past the moved child. Otherwise it stays in the parent and drops by one:
					// with the child at index 3, offset 4 becomes 3.
					if ((target != null) && !isAnchored())
					{
						if (insertFirst)
						{
							setBoundary(target, 1);
						}
						else
						{
							setBoundary(target, DomUtil.getChildCount(target) + 1);
						}
					}
					else
					{
						setOffset(offset - 1);
					}
				}
				else if (offset > index + 1) // Behind range
				{
					setOffset(offset - 1);
				}
				// else BEFORE, no change
			}
			else if ((target == null) &&
				(node == child || DomUtil.isDescendant(node, child)))
			{
				setBoundary(parent, indexOfChild());
			}
		}

		private int indexOfChild()
		{
			if (cachedIndex == -2)
			{
				cachedIndex = DomUtil.getChildIndex(child);
			}
			return cachedIndex;
		}
	}
}
