package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.AbstractSplit;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Edit operation to split a Text node into two separate Text nodes.
 * Unless empty elements are allowed, a split at either end of the text
 * leaves the node whole and only moves the boundaries beside it.
 */
public class TextSplit extends AbstractSplit
{
	// Constants
	private static final int SPLIT_MIDDLE = 0;
	private static final int SPLIT_BEFORE = 1;
	private static final int SPLIT_AFTER = 2;
	CharacterData originalNode;
	int splitOffset;
	Node parentNode;
	int splitMode;
	private Node firstNode;
	private Node secondNode;
	private boolean performed;
	private Adjustment adjustment;
	private BoundaryPoint splitBoundary; // Determines new location of selection range
	CharacterData newNode;

	public TextSplit()
	{
		this(null);
	}

	public TextSplit(XMLEditorKit editorKit)
	{
		super(editorKit, "Text Split");
	}



	/**
	 * Returns the text node that is newly created by the split.
	 * @return the newNode of the split
	 */
	public CharacterData getNewNode()
	{
		return newNode;
	}

	/**
	 * Get the node containing the text before the split.
	 * @return The first node
	 */
	public Node getFirstNode()
	{
		return firstNode;
	}

	/**
	 * Get the node containing the text after the split.
	 * @return The second node
	 */
	public Node getSecondNode()
	{
		return secondNode;
	}

	/**
	 * Returns the split boundary point, which is unaffected by any adjustments.
	 * @return a copy of the split boundary.
	 */
	public BoundaryPoint getSplitBoundary()
	{
		if (splitBoundary != null)
			return new BoundaryPoint(splitBoundary);
		else
			return null;
	}

	public boolean hasBeenPerformed()
	{
		return performed;
	}

	public void performEditOperation()
	{
		resetState();
		try
		{
			BoundaryPoint position = getPosition();
			if (position != null)
			{
				originalNode = (CharacterData) position.getContainer();
				splitOffset = position.getOffset();
				if (originalNode != null)
				{
					parentNode = originalNode.getParentNode();
					XMLEditorKit editorKit = getEditorKit();
					if (parentNode != null)
						if (getIgnoreReadOnly() || !editorKit.isRestrictedNode(parentNode, true, RestrictionSet.NOT_EDITABLE))
						{
							if (isAllowEmptyElements())
								splitTextNode();
							else
							{
								// With empty elements disallowed, no empty text node is created; a
								// split at an end only moves boundaries to the parent, beside the
								// node.
								if (splitOffset <= 0)
								{
									ensureSplitBoundary();
									splitBoundary.setBefore(originalNode);
									ensureAdjustment();
									splitMode = SPLIT_BEFORE;
									adjustment.check(getBoundaryContainerList());
								}
								else if (splitOffset >= originalNode.getLength())
								{
									ensureSplitBoundary();
									splitBoundary.setAfter(originalNode);
									ensureAdjustment();
									splitMode = SPLIT_AFTER;
									adjustment.check(getBoundaryContainerList());
								}
								else
									splitTextNode();
							}
							// Counts as performed even when only boundaries moved and no node was
							// split.
							performed = true;
						}
				}
			}
		}
		finally
		{
			// Clears the working references even if the split throws, so the nodes are not
			// retained; splitMode and splitOffset stay set.
			clearNodes();
		}
	}

	public boolean canBePerformed()
	{
		BoundaryPoint point = getPosition();
		if (point != null)
		{
			Node node = point.getContainer();
			if (node != null)
			{
				Node parent = node.getParentNode();
				XMLEditorKit editorKit = getEditorKit();
				if (parent != null)
					return
						getIgnoreReadOnly() ||
						!editorKit.isRestrictedNode(parent, true, RestrictionSet.NOT_EDITABLE);
			}
		}
		return false;
	}

	private void splitTextNode()
	{
		ensureSplitBoundary();
		// The split boundary is placed after the original node, which is the position between the
		// two halves once the new node has been inserted.
		splitBoundary.setAfter(originalNode);
		String data = originalNode.getData();
		// A shallow clone keeps the node type, so CDATA stays CDATA. It takes the tail of the
		// text, for example "hello" split at 2 gives "llo".
		newNode = (CharacterData) originalNode.cloneNode(false);
		newNode.setData(data.substring(splitOffset));
		// If the node is the last child, getNextSibling() is null and insertBefore appends.
		parentNode.insertBefore(newNode, originalNode.getNextSibling());
		ensureAdjustment();
		splitMode = SPLIT_MIDDLE;
		// Adjusts after insertion but before truncation, so boundaries still see the original
		// length. The cached index of the original node is unaffected by the insertion after it.
		adjustment.check(getBoundaryContainerList());
		originalNode.setData(data.substring(0, splitOffset));
		firstNode = originalNode;
		secondNode = newNode;
	}

	private final void resetState()
	{
		newNode = null;
		firstNode = null;
		secondNode = null;
		splitBoundary = null;
		performed = false;
	}

	private final void clearNodes()
	{
		originalNode = null;
		parentNode = null;
	}

	private final void ensureAdjustment()
	{
		if (adjustment == null)
			adjustment = new Adjustment();
	}

	private final void ensureSplitBoundary()
	{
		if (splitBoundary == null)
			splitBoundary = new BoundaryPoint();
	}

	final class Adjustment extends AbstractAdjustment
	{
		private int cachedOriginalIndex;

		/**
		 * Sets the values of the adjustment and calls check.
		 */
		public void check(List listToCheck)
		{
			// -2 means not yet computed; it is reset for each check so an index from an earlier
			// operation is never reused.
			cachedOriginalIndex = -2; // Special undefined value
			super.check(listToCheck);
		}

		protected void adjust()
		{
			Node container = getContainer();
			switch (splitMode)
			{
				case SPLIT_MIDDLE:
					if (container == originalNode)
					{
						int adjOffset = getOffset();
						// A boundary exactly at the split point moves into the new node only when
						// it is forwards. For example, offset 4 with a split at 2 becomes offset 2
						// in the new node.
						if (adjOffset > splitOffset ||
								(adjOffset == splitOffset && isForwards()))
							setValues(newNode, adjOffset - splitOffset);
					}
					else if (container == parentNode)
					{
						int adjOffset = getOffset();
						// Parent offsets past the original node shift by one for the inserted
						// sibling.
						if (adjOffset > getOriginalIndex())
							setOffset(adjOffset + 1);
					}
					break;
				case SPLIT_BEFORE:
					if ((container == originalNode) && (getOffset() == 0))
					{
						setValues(originalNode.getParentNode(), getOriginalIndex());
					}
					break;
				case SPLIT_AFTER:
					if ((container == originalNode) && (getOffset() == originalNode.getLength()))
					{
						// The position just after the node in its parent is its index + 1.
						setValues(originalNode.getParentNode(), getOriginalIndex() + 1);
					}
					break;
			}
		}

		/**
		 * Returns the index of the original node in its parent. The index is
		 * computed once per call of check(), which resets it to -2.
		 */
		private int getOriginalIndex()
		{
			if (cachedOriginalIndex == -2)
			{
				cachedOriginalIndex = DOMToolkit.indexOf(originalNode);
			}
			return cachedOriginalIndex;
		}

		protected boolean isForwards()
		{
			int adjustmentDirection = getAdjustmentDirection();
			// A direction of 0 defers to the boundary's own direction
			if (adjustmentDirection == 0)
				return super.isForwards();
			else
				return adjustmentDirection == 1;
		}
	}

}
