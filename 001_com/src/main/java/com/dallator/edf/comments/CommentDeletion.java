/*
 * Edit operation that removes comments by deleting their start and end marker nodes, either for
 * one NodeRange or for every NodeRange in a ListModel. performEditOperation turns the chosen
 * source into an array of ranges. It hands them to a lazily created Deletion, together with this
 * operation's boundary container list. The caret policy is a DeletionCaretUpdate that this class
 * creates on demand.
 */
package com.dallator.edf.comments;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.caret.DeletionCaretUpdate;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.RangeSet;
import com.dallator.util.dom.NodeRange;

import javax.swing.ListModel;

import org.w3c.dom.ranges.Range;

public class CommentDeletion extends EditOperation
{
	//
	// --- Members ---
	//

	private NodeRange comment;

	/**
	 * setComment and setCommentList each clear the other, so only the most recently set source is
	 * deleted.
	 */
	private ListModel commentList;

	private Deletion deletion;

	private DeletionCaretUpdate caretUpdate3;

	//
	// --- Construction ---
	//

	public CommentDeletion()
	{
		this(null);
	}

	public CommentDeletion(XMLEditorKit kit)
	{
		super(kit, "Comment Deletion");
	}

	//
	// --- Properties ---
	//

	public void setComment(NodeRange comment)
	{
		this.comment = comment;
		this.commentList = null;
	}

	public NodeRange getComment()
	{
		return comment;
	}

	public void setCommentList(ListModel commentList)
	{
		this.commentList = commentList;
		this.comment = null;
	}

	public ListModel getCommentList()
	{
		return commentList;
	}

	public void setEditorKit(XMLEditorKit kit)
	{
		super.setEditorKit(kit);
		if (deletion != null)
			deletion.setEditorKit(kit);
	}

	//
	// --- EditOperation ---
	//

	/*
	 * @see EditOperation#performEditOperation()
	 */
	public void performEditOperation()
	{
		beginOperation();
		try
		{
			if (comment != null)
			{
				deleteRanges(sectionRanges(comment));
			}
			else if (commentList != null)
			{
				deleteRanges(listRanges(commentList));
			}
		}
		finally
		{
			endOperation();
		}
	}

	private Range[] sectionRanges(NodeRange section)
	{
		if (section != null)
		{
			// Builds one range around each of the two marker nodes.
			return new Range[] {
					new BoundaryContainer(section.getStart()),
					new BoundaryContainer(section.getEnd())
			};
		}
		else
		{
			return null;
		}
	}

	private Range[] listRanges(ListModel commentList)
	{
		if (commentList != null)
		{
			// Collects both markers of every listed section. Null entries are skipped, and any
			// other element type fails the NodeRange cast.
			final RangeSet rangeSet = new RangeSet();
			final int size = commentList.getSize();
			for (int index = 0; index < size; index++)
			{
				NodeRange section = (NodeRange)commentList.getElementAt(index);
				if (section != null)
				{
					rangeSet.addNodeRange(section.getStart());
					rangeSet.addNodeRange(section.getEnd());
				}
			}
			return rangeSet.toArray();
		}
		else
			return null;
	}

	private void deleteRanges(Range[] ranges)
	{
		if (ranges != null)
		{
			ensureDeletion();
			deletion.setRangeList(ranges);
			deletion.setBoundaryContainerList(getBoundaryContainerList());
			deletion.performEditOperation();
		}
	}

	/*
	 * @see EditOperation#setCaretUpdate(int)
	 */
	public void setCaretUpdate(int caretUpdate)
	{
		// The setting is kept in a DeletionCaretUpdate created on demand. createDefaultCaretUpdate
		// returns that same instance, so a value set here is the one the default update uses.
		if (caretUpdate3 == null)
			caretUpdate3 = new DeletionCaretUpdate();
		caretUpdate3.setCaretUpdate(caretUpdate);
	}

	/*
	 * @see EditOperation#getCaretUpdate()
	 */
	public int getCaretUpdate()
	{
		// Until a caret policy has been set, this reports the value 2 without creating the update
		// object.
		if (caretUpdate3 != null)
			return caretUpdate3.getCaretUpdate();
		else
			return 2;
	}

	/*
	 * @see EditOperation#createDefaultCaretUpdate()
	 */
	protected CaretUpdate createDefaultCaretUpdate()
	{
		if (caretUpdate3 == null)
			caretUpdate3 = new DeletionCaretUpdate();
		return caretUpdate3;
	}

	//
	// --- implementation ---
	//

	private void beginOperation()
	{
	}

	private void endOperation()
	{
	}

	/**
	 * Created once and reused; setEditorKit keeps its kit in step with this operation's kit.
	 */
	private void ensureDeletion()
	{
		if (deletion == null)
			deletion = new Deletion(getEditorKit());
	}
}
