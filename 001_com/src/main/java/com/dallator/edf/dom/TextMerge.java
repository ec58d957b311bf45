package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.AbstractMerge;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Edit operation to join 2 text nodes.
 * The text of one node is joined into the other, which is kept; the other node is then removed.
 */
public class TextMerge extends AbstractMerge
{
	CharacterData firstNode;
	CharacterData secondNode;
	private boolean performed;
	Node parentNode;
	private Adjustment adjustment;

	public TextMerge() {
		this(null);
	}

	public TextMerge(XMLEditorKit editorKit)
	{
		super(editorKit, "Text Merge");
	}



	public void setFirstNode(CharacterData node)
	{
		firstNode = node;
	}

	/**
	 * Returns the value of the firstNode property.
	 * @return The first node.
	 */
	public CharacterData getFirstNode()
	{
		return firstNode;
	}

	public void setSecondNode(CharacterData node)
	{
		secondNode = node;
	}

	/**
	 * Returns the value of the secondNode property.
	 * @return The second node.
	 */
	public CharacterData getSecondNode()
	{
		return secondNode;
	}

	public boolean hasBeenPerformed()
	{
		return performed;
	}

	public void performEditOperation()
	{
		resetPerformed();
		if ((firstNode != null) && (secondNode != null) && (firstNode.getNextSibling() == secondNode))
		{
			parentNode = firstNode.getParentNode();
			XMLEditorKit editorKit = getEditorKit();
			if (parentNode != null)
				if (getIgnoreReadOnly() || !editorKit.isRestrictedNode(parentNode, true, RestrictionSet.NOT_EDITABLE))
				{
					// Boundaries are adjusted before the DOM changes, so the second node's index
					// and the first node's length still describe the tree as it was before the
					// merge.
					ensureAdjustment();
					adjustment.check(getBoundaryContainerList());
					// Preserving the first node appends the second's text to it; otherwise the
					// first's text is prepended to the second. Either way the removed node's data
					// is still readable after removeChild.
					if (isPreserveFirst())
					{
						parentNode.removeChild(secondNode);
						firstNode.appendData(secondNode.getData());
					}
					else
					{
						parentNode.removeChild(firstNode);
						secondNode.insertData(0, firstNode.getData());
					}
					performed = true;
				}
		}
	}

	public boolean canBePerformed()
	{
		if ((firstNode != null) && (secondNode != null) && (firstNode.getNextSibling() == secondNode))
		{
			Node parent = firstNode.getParentNode();
			XMLEditorKit editorKit = getEditorKit();
			if (parent != null)
				return
					getIgnoreReadOnly() ||
					!editorKit.isRestrictedNode(parent, true, RestrictionSet.NOT_EDITABLE);
		}
		return false;
	}

	private final void resetPerformed()
	{
		performed = false;
	}

	private final void ensureAdjustment()
	{
		if (adjustment == null)
			adjustment = new Adjustment();
	}

	final class Adjustment extends AbstractAdjustment
	{
		private int firstLength;
		private int cachedSecondIndex;

		/**
		 * Sets the values of the adjustment and calls check.
		 */
		public void check(List listToCheck)
		{
			// Captured before the merge. Offsets inside the second node shift by this much, so
			// with "ab" + "cd", offset 1 in "cd" becomes 3.
			firstLength = firstNode.getLength();
			// -2 marks the index as not yet computed, because -1 may be a real result of indexOf.
			cachedSecondIndex = -2; // Special undefined value
			super.check(listToCheck);
		}

		protected void adjust()
		{
			Node container = getContainer();
			if (isPreserveFirst())
			{
				// A boundary in the removed second node moves into the first node, past the first
				// node's original text.
				if (container == secondNode)
					setValues(firstNode, firstLength + getOffset());
				else if (container == parentNode)
				{
					int offset = getOffset();
					// Parent offsets after the removed child drop by one. An offset equal to the
					// second's index pointed just before it, which is the end of the first node's
					// text.
					if (offset > getSecondIndex())
						setOffset(offset - 1);
					else if (offset == cachedSecondIndex)
						setValues(firstNode, firstLength);
				}
			}
			else
			{
				// The first node is removed, so boundaries in it keep their offset but move to the
				// second node, whose text now starts with the same characters.
				if (container == firstNode)
					setContainer(secondNode);
				else if (container == secondNode)
					setOffset(getOffset() + firstLength);
				else if (container == parentNode)
				{
					int offset = getOffset();
					if (offset > getSecondIndex())
						setOffset(offset - 1);
					else if (offset == cachedSecondIndex)
						setValues(secondNode, firstLength);
				}
			}
		}

		/**
		 * Returns the index of the second node in its parent. The index is
		 * computed once per call of check(), which resets it to -2.
		 */
		private int getSecondIndex()
		{
			if (cachedSecondIndex == -2)
			{
				cachedSecondIndex = DOMToolkit.indexOf(secondNode);
			}
			return cachedSecondIndex;
		}

	}

}
