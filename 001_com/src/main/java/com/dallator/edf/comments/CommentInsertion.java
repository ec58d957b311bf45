/*
 * Edit operation that wraps the caret selection, or marks the caret position, with a new comment.
 * performEditOperation reads the caret and reduces a selection to one span, from the start of its
 * first block fragment to the end of its last. It then asks the comment list's CommentFactory for
 * a start and end marker pair carrying the author, initials, date and text. The markers are
 * inserted through a reused Insertion. The resulting NodeRange is kept for getNewComment, which
 * CommentInsertionCaretUpdate reads to move the caret. The kit field is set only while
 * performEditOperation runs and is cleared afterwards.
 */
package com.dallator.edf.comments;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.Insertion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.NodeRange;

import java.util.ArrayList;

import org.w3c.dom.DocumentFragment;

/**
 * Inserts a comment for the current selection.
 */
public class CommentInsertion extends EditOperation
{
	//
	// --- Members ---
	//

	private BoundaryContainer range;

	private String author;

	private String initials;

	private String date;

	private String text;

	/**
	 * Result of the most recent run. It is reset to null at the start of every
	 * performEditOperation, so a run that inserts nothing reports no comment.
	 */
	private NodeRange newComment;

	/**
	 * Editor kit held only while performEditOperation runs. getCaretRange and insertComment read
	 * it, so they work only within that window.
	 */
	private XMLEditorKit kit;

	private Insertion insertion;

	//
	// --- Construction ---
	//

	public CommentInsertion()
	{
		this(null);
	}

	public CommentInsertion(XMLEditorKit kit)
	{
		super(kit, "Comment Insertion");
	}

	//
	// --- Properties ---
	//

	public void setRange(BoundaryContainer range)
	{
		this.range = range;
	}

	public BoundaryContainer getRange()
	{
		return range;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setInitials(String initials)
	{
		this.initials = initials;
	}

	public String getInitials()
	{
		return initials;
	}

	/**
	 * The unique id is stored as the initials, which the factory normalizes and uses as the prefix
	 * of the generated uid, followed by a counter.
	 */
	public void setUniqueId(String uniqueId)
	{
		setInitials(uniqueId);
	}

	public String getUniqueId()
	{
		return getInitials();
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public String getDate()
	{
		return date;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	public void setEditorKit(XMLEditorKit editorKit)
	{
		super.setEditorKit(editorKit);
		if (insertion != null)
			insertion.setEditorKit(editorKit);
	}

	//
	// --- CommentInsertion ---
	//

	public NodeRange getNewComment()
	{
		return newComment;
	}

	//
	// --- EditOperation ---
	//

	public void performEditOperation()
	{
		// Cleared first so that getNewComment reflects only this run, even when there is no caret
		// or usable range.
		resetNewComment();
		try
		{
			kit = getEditorKit();
			Caret caret = getCaret();

			if (caret != null)
			{
				final BoundaryContainer caretRange = getCaretRange(caret);
				if (caretRange != null)
				{
					insertComment(
						caretRange.getStartBoundaryPoint(),
						caretRange.getEndBoundaryPoint());
				}
			}
		}
		finally
		{
			// Runs even if an insertion throws, so the kit reference never outlives the operation.
			clearKit();
		}
	}

	/**
	 * Returns the boundary container representing the start and end of the
	 * caret selection.
	 *
	 * @param caret the caret to read.
	 *
	 * @return the boundary container, or <code>null</code>.
	 */
	private BoundaryContainer getCaretRange(Caret caret)
	{
		// A selection may consist of several ranges. kit.collectBlockFragments splits them into
		// block fragments, and only the first entry's start and the last entry's end are used, so
		// a single comment covers the whole selection.
		if (caret.hasSelection())
		{
			final BoundaryContainer[] caretRanges = caret.getSelectionList();
			if (caretRanges != null && caretRanges.length > 0)
			{
				final ArrayList fragments = new ArrayList();
				kit.collectBlockFragments(caretRanges, fragments);
				if (!fragments.isEmpty())
				{
					final int size = fragments.size();
					final BlockFragment firstFragment =
						(BlockFragment)fragments.get(0);
					final BlockFragment lastFragment =
						(BlockFragment)fragments.get(size - 1);

					final BoundaryContainer startFragment =
						firstFragment.getFragment();
					final BoundaryContainer endFragment =
						lastFragment.getFragment();

					if (startFragment != null && endFragment != null)
					{
						return new BoundaryContainer(
							startFragment.getStartBoundaryPoint(),
							endFragment.getEndBoundaryPoint());
					}
				}
			}
		}
		else if (caret.hasDot())
		{
			// Without a selection, the caret dot gives a range whose start and end are the same
			// point, which insertComment treats as a point comment.
			final BoundaryPoint dot = caret.getDot();
			if (dot != null)
				return new BoundaryContainer(dot, dot);
		}
		return null;
	}

	/**
	 * Creates a comment section and inserts it into the document within the
	 * specified range.
	 *
	 * @param startPoint the start point for the comment section.
	 * @param endPoint the end point for the comment section.
	 */
	private void insertComment(BoundaryPoint startPoint, BoundaryPoint endPoint)
	{
		if (startPoint != null && endPoint != null)
		{
			// The factory returns null when the comment list has no document or config, and in
			// that case nothing is inserted.
			final NodeRange comment = kit.getCommentToolkit().getCommentList()
				.getCommentFactory().createComment(author, initials, date,
					text);
			if (comment != null)
			{
				// For a collapsed range, both markers go into one DocumentFragment in
				// start-then-end order and are inserted in a single step, which leaves them
				// adjacent.
				if (startPoint.equals(endPoint))
				{
					final DocumentFragment commentFragment =
						kit.createDocumentFragment();
					commentFragment.appendChild(comment.getStart());
					commentFragment.appendChild(comment.getEnd());

					ensureInsertion();

					insertion.setPosition(startPoint);
					insertion.setNode(commentFragment);
					insertion.setApplyInlineFormats(true);
					insertion.setIgnoreReadOnly(getIgnoreReadOnly());
					insertion.performEditOperation();
				}
				else
				{
					final ArrayList fragmentRanges = new ArrayList();
					// The end point is wrapped in a container that is registered with the
					// insertion before the start marker goes in. Its values are read back after
					// that first insertion to find where the end marker belongs.
					final BoundaryContainer endContainer =
						new BoundaryContainer(endPoint, endPoint);
					fragmentRanges.add(endContainer);

					ensureInsertion();

					insertion.setBoundaryContainerList(fragmentRanges);
					insertion.setApplyInlineFormats(true);
					insertion.setIgnoreReadOnly(getIgnoreReadOnly());

					insertion.setPosition(startPoint);
					insertion.setNode(comment.getStart());
					insertion.performEditOperation();

					// Copies the end position back from the registered container. endPoint itself
					// is modified here, so the caller's BoundaryPoint object changes too.
					endPoint.setContainer(endContainer.getEndContainer());
					endPoint.setOffset(endContainer.getEndOffset());
					insertion.setPosition(endPoint);
					insertion.setNode(comment.getEnd());
					insertion.performEditOperation();
				}
				// Set only when the factory produced a comment, so getNewComment stays null
				// otherwise.
				newComment = comment;
			}
		}
	}

	/*
	 * @see EditOperation#createDefaultCaretUpdate()
	 */
	protected CaretUpdate createDefaultCaretUpdate()
	{
		// Each call returns a new update that moves the caret after the inserted comment.
		return new CommentInsertionCaretUpdate();
	}

	//
	// --- implementation ---
	//

	private void resetNewComment()
	{
		newComment = null;
	}

	/**
	 * Clears the temporarily used kit.
	 */
	private void clearKit()
	{
		kit = null;
	}

	/**
	 * The Insertion is built with the current kit on first use. Later runs reuse it, and
	 * setEditorKit updates its kit.
	 */
	private void ensureInsertion()
	{
		if (insertion == null)
			insertion = new Insertion(kit);
	}
}
