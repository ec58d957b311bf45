/*
 * Deletes a span of characters from a character-data node. When a save parent is given, the
 * deleted text is kept as a new node of the same kind, placed first or last in that parent. doEdit
 * checks and clamps the range, builds the copy, and runs a DeletePositionTracker over the
 * selection items. Only then does it delete the data, so positions are remapped against the
 * original text and can move into the saved node.
 */
package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.SelectionTarget;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

public class TextSplit extends EditOperation
{
	public TextSplit()
	{
		this(null);
	}

	public TextSplit(final XMLEditorKit editorKit)
	{
		super(editorKit, "Text Deletion");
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



	Node saveParent;

	public void setSaveParent(final Node saveParent)
	{
		this.saveParent = saveParent;
	}

	public Node getSaveParent()
	{
		return saveParent;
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



	boolean preserveLeft;

	public void setPreserveLeft(final boolean preserveLeft)
	{
		this.preserveLeft = preserveLeft;
	}

	public boolean isPreserveLeft()
	{
		return preserveLeft;
	}

	boolean preserveRight;

	public void setPreserveRight(final boolean preserveRight)
	{
		this.preserveRight = preserveRight;
	}

	public boolean isPreserveRight()
	{
		return preserveRight;
	}



	private boolean done;

	public boolean isDone()
	{
		return done;
	}



	Node removedNode;

	public Node getRemovedNode()
	{
		return removedNode;
	}



	@Override
	public void doEdit()
	{
		resetState();
		// Nothing happens for a count of zero or less, or for an offset outside 0 to length - 1.
		if (target != null && count > 0)
		{
			textLength = target.getLength();

			if (offset >= 0 && offset < textLength)
			{
				XMLEditorKit kit = getEditorKit();
				if (isSilent() ||
					!kit.isRestrictedNode(target.getParentNode(), true, CssFlagMatcher.RESTRICTION_FLAG))
				{
					// Clamps the count to the text end and writes it back to the field the tracker
					// reads: offset 3 and count 10 on a 5-character text give 2.
					count = Math.min(count, textLength - offset);
					if (saveParent != null)
					{
						// The copy is built before deleteData, because its characters are read
						// from the node's current value.
						removedNode = target.cloneNode(false);
						removedNode.setNodeValue(target.getNodeValue().substring(offset, offset + count));
					}

					ensureTracker();
					tracker.applyTo(getItems());

					target.deleteData(offset, count);

					if (saveParent != null)
					{
						if (insertFirst)
						{
							saveParent.insertBefore(removedNode, saveParent.getFirstChild());
						}
						else
						{
							saveParent.appendChild(removedNode);
						}
					}

					done = true;
				}
			}
		}
	}

	private void resetState()
	{
		done = false;
		removedNode = null;
	}


	// Selection tracking
	private int textLength;

// Tracking positions during edit operation

	private DeletePositionTracker tracker;

	private void ensureTracker()
	{
		if (tracker == null)
		{
			tracker = new DeletePositionTracker();
		}
	}

	final class DeletePositionTracker extends SelectionTarget
	{
		@Override
		protected void processRange()
		{
			if (getContainer() == target)
			{
				int position = getOffset();
				if (position >= offset)
				{
					// With offset 2 and count 3, end is 5, and position 7 becomes 4.
					int end = offset + count;

					if (position > end) // Behind range
					{
						setOffset(position - count);
					}
					else if (position == end) // Right boundary
					{
						// The right edge moves to the saved node's end when preserveRight is set
						// or the position is not anchored; otherwise it collapses to offset.
						if ((saveParent != null) &&
							(preserveRight || !isAnchored())
							)
						{
							setBoundary(removedNode, count);
						}
						else
						{
							setOffset(position - count);
						}
					}
					else // Inside range
						if (position > offset)
						{
							// Inside the span, position 4 becomes (saved node, 2); without a save
							// parent it collapses to offset 2.
							if (saveParent != null)
							{
								setBoundary(removedNode, position - offset);
							}
							else
							{
								setOffset(offset);
							}
						}
						else // Left boundary
						{
							// The left edge moves to the saved node's start only with preserveLeft
							// or an anchored position; otherwise it stays at offset in the
							// original node.
							if ((saveParent != null) &&
								(preserveLeft || isAnchored())
								)
							{
								setBoundary(removedNode, 0);
							}
						}
				}
			}
		}
	}
}
