/*
 * Replaces count characters at offset in a character-data node with new text; unless silent, this
 * is refused when the parent is restricted. Before the data changes, the new length and the change
 * in length are stored in fields. A ReplacePositionTracker uses them to move selection positions
 * that lie after the edit point in the same node.
 */
package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.SelectionTarget;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

public class TextReplacement extends EditOperation
{
	public TextReplacement()
	{
		this(null);
	}

	public TextReplacement(final XMLEditorKit editorKit)
	{
		super(editorKit, "Text Replacement");
	}



	CharacterData target;

	public void setTarget(final CharacterData target)
	{
		this.target = target;
	}

	public CharacterData getTarget()
	{
		return target;
	}



	int offset;

	public void setOffset(final int offset)
	{
		this.offset = offset;
	}

	public int getOffset()
	{
		return offset;
	}



	int count;

	public void setCount(final int count)
	{
		this.count = count;
	}

	public int getCount()
	{
		return count;
	}



	private String text;

	public void setText(final String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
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
		if (target != null &&
			(text != null) &&
			(target.getData() != null))
		{
			Node parent = target.getParentNode();
			XMLEditorKit kit = getEditorKit();
			if (parent != null &&
				(isSilent() ||
					!kit.isRestrictedNode(parent, true, CssFlagMatcher.RESTRICTION_FLAG)))
			{
				newLength = text.length();
				// Replacing 3 characters with "abcde" gives delta 5 - 3 = 2.
				delta = newLength - count;

				ensureTracker();
				// Runs before replaceData, while positions still refer to the old text.
				tracker.applyTo(getItems());

				target.replaceData(offset, count, text);

				done = true;
			}
		}
	}

	private void resetDone()
	{
		done = false;
	}


// Selection tracking

	int newLength;

	int delta;

// Tracking positions during edit operation

	private ReplacePositionTracker tracker;

	private void ensureTracker()
	{
		if (tracker == null)
		{
			tracker = new ReplacePositionTracker();
		}
	}

	final class ReplacePositionTracker extends SelectionTarget
	{
		@Override
		protected void processRange()
		{
			if (getContainer() == target)
			{
				int position = getOffset();
				if (position > offset)
				{
					if (delta > 0)
					{
						// For growth, e.g. offset 2, count 3, delta 2: position 6 becomes 8, and
						// position 5 at the span's end moves to 7 only if anchored. Positions 3
						// and 4 stay.
						if ((position > offset + count) ||
							(position == offset + count && isAnchored()))
						{
							setOffset(position + delta);
						}
// ELSE: cut position or outside, no change
					}
					else if (delta < 0)
					{
						// For shrinkage, e.g. offset 2, count 4, one new character, delta -3: 7
						// becomes 4, and the old end 6 becomes 3. Position 4 is clamped to the new
						// end 3, and position 3 stays.
						if (position >= offset + count)
						{
							setOffset(position + delta);
						}
						else if (position > offset + newLength)
						{
							setOffset(offset + newLength);
						}
// ELSE: inside range, no change
					}
// ELSE: delta = 0 == no len change, no change
				}
			}
		}
	}
}
