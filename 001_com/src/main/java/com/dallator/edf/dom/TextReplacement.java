package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Edit operation to replace a part of the data of a text node with a string.
 */
public class TextReplacement extends EditOperation
{
	CharacterData node;
	int offset;
	int count;
	private String string;
	private boolean performed;
	int newLength;
	int lengthDelta;
	private Adjustment adjustment;

	public TextReplacement()
	{
		this(null);
	}

	public TextReplacement(XMLEditorKit editorKit)
	{
		super(editorKit, "Text Replacement");
	}



	public void setNode(CharacterData node)
	{
		this.node = node;
	}

	/**
	 * Get the value of the node.
	 * @return value of the node
	 */
	public CharacterData getNode()
	{
		return node;
	}

	public void setOffset(int newOffset)
	{
		offset = newOffset;
	}

	/**
	 * Returns the start offset in the text node to replace.
	 * @return offset
	 */
	public int getOffset()
	{
		return offset;
	}

	/**
	 * Sets the number of characters to replace.
	 * @param count The number of characters to replace
	 */
	public void setCount(int count)
	{
		this.count = count;
	}

	/**
	 * Returns the number of characters to replace.
	 */
	public int getCount()
	{
		return count;
	}

	/**
	 * Sets the string to replace the selection range with.
	 * @param string The string to use to replace the range
	 */
	public void setString(String string)
	{
		this.string = string;
	}

	/**
	 * Get the string to replace the selection with.
	 */
	public String getString()
	{
		return string;
	}

	public boolean hasBeenPerformed()
	{
		return performed;
	}

	public void performEditOperation()
	{
		resetPerformed();
		if (node != null && string != null && node.getData() != null)
		{
			Node parent = node.getParentNode();
			XMLEditorKit editorKit = getEditorKit();
			if (parent != null)
				if (getIgnoreReadOnly() || !editorKit.isRestrictedNode(parent, true, RestrictionSet.NOT_EDITABLE))
				{
					// lengthDelta is positive when the replacement is longer than the replaced
					// span, zero when it is equally long, and negative when it is shorter.
					newLength = string.length();
					lengthDelta = newLength - count;
					ensureAdjustment();
					// Adjusts before replaceData so the boundaries are read against the old text;
					// the adjustment only uses offset, count and the deltas.
					adjustment.check(getBoundaryContainerList());
					node.replaceData(offset, count, string);
					performed = true;
				}
		}
	}

	public boolean canBePerformed()
	{
		if (node != null && string != null && node.getData() != null)
		{
			Node parent = node.getParentNode();
			XMLEditorKit editorKit = getEditorKit();
			if (parent != null)
				return getIgnoreReadOnly() || !editorKit.isRestrictedNode(parent, true, RestrictionSet.NOT_EDITABLE);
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
		protected void adjust()
		{
			if (getContainer() == node)
			{
				int adjOffset = getOffset();
				// Boundaries at or before the start of the replaced span never move.
				if (adjOffset > offset)
				{
					if (lengthDelta > 0)
					{
						// When text grows, a boundary sitting exactly at the end of the span
						// follows the inserted text only when it is forwards. Example: offset 2,
						// count 1, "xyz" gives delta 2, so a boundary at 5 becomes 7.
						if (adjOffset > offset + count ||
								(adjOffset ==  offset + count && isForwards()))
							setOffset(adjOffset + lengthDelta);
					}
					else if (lengthDelta < 0)
					{
						// When text shrinks, boundaries past the span shift by the delta, and
						// those inside the span that now lie beyond the new text are pulled back
						// to the span's start.
						if (adjOffset >= offset + count)
							setOffset(adjOffset + lengthDelta);
						else if (adjOffset > offset + newLength)
							setOffset(offset);
					}
				}
			}
		}
	}

}
