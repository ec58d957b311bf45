package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.css.floating.ColumnFormatter;
import com.dallator.xml.core.view.css.fragmentation.PaginationToolkit;

import java.awt.Rectangle;

import org.w3c.dom.Node;

/**
 * Box representing a single column within the column set of a multi-column
 * element. The column geometry is provided by the {@link ColumnFormatter} of
 * the parent box.
 */
public class ColumnBox extends ContainerBox
{
	/**
	 * Sentinel column-number values; updateColumnCount never applies NO_SPAN as a column number.
	 */
	public static final int UNSET_SPAN = -1;
	public static final int NO_SPAN = 0;
	public static final int SINGLE_SPAN = 1;

	/**
	 * Defaults to 1, which isMultiColumn treats as a single (not multi) column.
	 */
	private int columnNumber = 1;

	/**
	 * Offsets and used height are only set through setters and passed to the layouter by
	 * layoutColumn; copy() does not carry them over, so a copy starts at 0.
	 */
	private int leftOffset;

	private int topOffset;

	/**
	 * The height used as reference when computing the used values and when
	 * laying out this column.
	 */
	private int usedHeight;


	/**
	 * Creates a new instance of this class.
	 *
	 * @param viewRoot Viewing model root object
	 */
	public ColumnBox(final ViewRoot viewRoot)
	{
		this(viewRoot, 1);
	}

	/**
	 * Creates a new instance of this class.
	 *
	 * @param viewRoot Viewing model root object
	 * @param columnNr specifies the column number this instance represents
	 */
	public ColumnBox(final ViewRoot viewRoot, final int columnNr)
	{
		super((Node) null, viewRoot, null);
		setColumnNumber(columnNr);
	}


	@Override
	public void computeUsedValues()
	{
		// Both flags are cleared first so the values below are recomputed even if they were
		// computed before.
		usedValuesComputed = false;
		positionComputed = false;

		updateStyle();

		// The used height serves as the auto value for positioning, margins, padding and size
		// alike.
		final int autoValue = usedHeight;
		// The reference is the containing block's height, not its width.
		final int widthReference = getContainingBlock().height;

		if (isPositioned())
		{
			positionValues.compute(autoValue, widthReference);
		}

		marginEdge.compute(autoValue);
		paddingEdge.compute(autoValue);

		computeSize(autoValue, widthReference);
		computeRelativePosition();
	}

	/**
	 * Lays out this box as a column at its left and top offset, using its used
	 * height and the given column width.
	 *
	 * @param columnWidth the width of a single column
	 */
	void layoutColumn(final int columnWidth)
	{
		viewRoot.getCSSLayouter().layoutColumn(this, leftOffset, topOffset, usedHeight, columnWidth);
	}

	@Override
	Box copy()
	{
		// Only the column number and parent are taken over; offsets and used height stay 0 until
		// set again.
		final ColumnBox columnBox = new ColumnBox(getViewRoot(), getColumnNumber());
		columnBox.setParent(getParent());
		return columnBox;
	}

	/**
	 * Returns the column width.
	 *
	 * @see #getLastChildIndex()
	 *
	 * @return the column width
	 */
	@Override
	public int getChildCount2()
	{
		return getLastChildIndex();
	}

	/**
	 * Returns the column width.
	 *
	 * @return the column width
	 */
	@Override
	public int getLastChildIndex()
	{
		return getColumnWidth();
	}

	/**
	 * Returns true in continuous media if the number of consecutive columns
	 * with column number 1, ending at this column, exceeds the column count of
	 * the parent's formatter.
	 *
	 * @return if the column limit is exceeded
	 */
	public boolean exceedsColumnLimit()
	{
		if (getViewRoot().isPagedMedia())
		{
			return false;
		}

		// The parent's formatter must be a ColumnFormatter; this cast fails otherwise.
		final ColumnFormatter fmt = (ColumnFormatter) getParent().getFormatter();
		final int maxIndex = fmt.getColumnCount();

		// Counts this column plus each directly preceding column (getFirstChildBox yields the
		// previous column, across parent twins) as long as their column number is 1. For example,
		// three such columns with a column count of 2 give 3 > 2, so the limit is exceeded.
		int childIndex = 0;
		for (ColumnBox start = this; start != null && start.getColumnNumber() == 1; start = (ColumnBox) start
				.getFirstChildBox())
		{
			++childIndex;
		}

		return childIndex > maxIndex;
	}

	/**
	 *
	 * @return <code>true</code> if this is the first column box of a column
	 *         set
	 */
	public boolean isStartOfColumnSet()
	{
		// getFirstChildBox returns the previous column, so a column set starts where there is none
		// or where the previous one has a column number other than 1.
		final ColumnBox previous = (ColumnBox) getFirstChildBox();
		return previous == null || previous.isMultiColumn();
	}

	/**
	 * Returns the first column of this box's column set.
	 *
	 * @return the first column of this column set
	 */
	public ColumnBox findColumnSetStart()
	{
		// Walks back while the previous column has column number 1; stops at this box if it
		// already starts the set.
		ColumnBox last = this;
		ColumnBox previous = (ColumnBox) getFirstChildBox();
		while (previous != null && !previous.isMultiColumn())
		{
			last = previous;
			previous = (ColumnBox) last.getFirstChildBox();
		}

		return last;
	}

	/**
	 * Updates this column box's column number if its first child requires
	 * another number.
	 */
	public void updateColumnCount()
	{
		final Box firstChild = getFirstChild();
		if (firstChild != null && firstChild.isBlockBoxView())
		{
			final PaginationToolkit toolkit = getViewRoot().getPaginationToolkit();

			final int oldNr = getColumnNumber();
			final int newNr = toolkit.computeColumnNumber((BlockBox) firstChild);
			// A NO_SPAN result keeps the current number, as does an unchanged one.
			if (oldNr != newNr && newNr != NO_SPAN)
			{
				setColumnNumber(newNr);
			}
		}
	}

	@Override
	public short getBoxViewType()
	{
		return 11;
	}

	/**
	 * Returns the column number of this box.
	 *
	 * @return the column number
	 */
	public int getColumnNumber()
	{
		return columnNumber;
	}

	/**
	 * Sets the column number of this box.
	 *
	 * @param value new column number
	 */
	public void setColumnNumber(final int value)
	{
		columnNumber = value;
	}

	/**
	 * Returns true if the column number of this box is not 1.
	 *
	 * @return if the column number differs from 1
	 */
	public boolean isMultiColumn()
	{
		return columnNumber != 1;
	}

	/**
	 * Returns the actual content height of this box.
	 *
	 * @return this box's content height
	 */
	public int getContentHeight()
	{
		return getContent().height;
	}

	/**
	 * Returns the column width as provided by the formatter of the parent box.
	 *
	 * @return the column's width
	 */
	public int getColumnWidth()
	{
		final Box parentBox = getParent();
		// Only valid inside a content-columns parent whose formatter is a ColumnFormatter.
		assert parentBox != null && parentBox.isContentColumns();

		final ColumnFormatter fmt = (ColumnFormatter) parentBox.getFormatter();
		assert fmt != null;

		// The returned width is the formatter's available height.
		return fmt.getAvailableHeight();
	}

	/**
	 * Returns the column width.
	 *
	 * @return the column width
	 */
	@Override
	public int getFirstChildIndex()
	{
		return getColumnWidth();
	}

	@Override
	public short getFormatterType()
	{
		return 3;
	}

	@Override
	public Rectangle determineBoxClip()
	{
		Rectangle content;
		if (viewRoot != null)
		{
			if (viewRoot.isPagedMedia())
			{
				content = getPageBox().getPageRectangle();
			}
			else
			{
				content = getContinuousBox().getMarginRectangle();
			}
		}
		else
		{
			// Without a view root the clip is practically unbounded; keeping 100 below
			// Integer.MAX_VALUE leaves room before int overflow when small offsets are added.
			final int max = Integer.MAX_VALUE - 100;
			content = new Rectangle(0, 0, max, max);
		}

		final ColumnFormatter fmt = (ColumnFormatter) getParent().getFormatter();

		return fmt.getColumnClip(content, this);
	}

	/**
	 * Returns a rectangle with this column's content width and the column
	 * width as its size.
	 *
	 * @return this box's column rectangle
	 */
	public Rectangle getColumnRectangle()
	{
		// Width is the content width and height is the column width, in that order.
		return new Rectangle(getContent().width, getColumnWidth());
	}

	/**
	 * Returns the next column box: the next sibling, or the first child of the
	 * parent's next twin if there is no next sibling.
	 *
	 * @return the next column box, or <code>null</code>
	 */
	@Override
	public ContainerBox getLastChildBox()
	{
		Box nextSibling = getNextSibling();
		// At the end of a parent fragment the next column is looked up in the parent's next twin,
		// so columns chain across fragments of the parent.
		if (nextSibling == null && getParent().hasNextTwin())
		{
			nextSibling = getParent().getNextTwin().getFirstChild();
		}

		return (ContainerBox) nextSibling;
	}

	/**
	 * Returns the previous column box: the previous sibling, or the last child
	 * of the parent's previous twin if there is no previous sibling.
	 *
	 * @return the previous column box, or <code>null</code>
	 */
	@Override
	public ContainerBox getFirstChildBox()
	{
		Box previousSibling = getPreviousSibling();
		// At the start of a parent fragment the previous column is the last child of the parent's
		// previous twin.
		if (previousSibling == null && getParent().hasPreviousTwin())
		{
			previousSibling = getParent().getPreviousTwin().getLastChild();
		}

		return (ContainerBox) previousSibling;
	}

	public int getLeftOffset()
	{
		return leftOffset;
	}

	public void setLeftOffset(final int leftOffset)
	{
		this.leftOffset = leftOffset;
	}

	public int getTopOffset()
	{
		return topOffset;
	}

	public void setTopOffset(final int topOffset)
	{
		this.topOffset = topOffset;
	}

	public int getUsedHeight()
	{
		return usedHeight;
	}

	public void setUsedHeight(final int usedHeight)
	{
		this.usedHeight = usedHeight;
	}

}
