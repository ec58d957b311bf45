/*
 * Represents one column of a multi-column layout as a page container, so pagination treats a
 * column break like a page break. Columns form runs: a column whose index is anything other than
 * COLUMN_FIRST starts a run, and the following COLUMN_FIRST columns continue it. getNextPage and
 * getPreviousPage step across sibling columns and on into the parent's next or previous twin,
 * while getNextColumn, findColumnEnd and countPrecedingColumns stay within one parent. Heights and
 * clipping come from the parent's MultiColumnFormatter, so the parent must use that formatter.
 */
package com.dallator.xml.core.view.css.boxes;

import com.dallator.css.CssProperty;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.FootnoteAreaBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.floats.PageFloatArea;
import com.dallator.xml.core.view.css.pagination.PageBreakResolver;

public class ColumnBox extends PageContainerBox {

	public static final int COLUMN_NONE = 0;

	public static final int COLUMN_FIRST = 1;

	public static final int COLUMN_UNDEFINED = -1;
	
	/**
	 * Read from the parent's column-clip property on each style update; only the value 2 clips to
	 * the column, and any other value uses the inherited clip.
	 */
	private short columnClipMode = 1;
	
	/**
	 * Defaults to COLUMN_FIRST, so a new column continues the run before it until
	 * updateColumnIndex or setColumnIndex changes it.
	 */
	private int columnIndex = COLUMN_FIRST;

	private float marginTop;

	private float marginBottom;

	private float marginLeft;

	public ColumnBox(ViewRoot viewRoot) {
		super(null, viewRoot, null);
	}

	@Override
	public float getPageAreaHeight() {
		// Resolves to the formatter's remaining height; the stored margin fields are read only
		// through the "2" getters.
		return getAvailableHeight();
	}

	/**
	 * Only on continuous media: counts this column and the earlier pages, back through parent
	 * twins, while each has index COLUMN_FIRST; e.g. four such columns against a column count of 3
	 * gives true. Paged media always gives false.
	 */
	public boolean exceedsColumnCount() {
		ColumnBox column;
		if (!getViewRoot().isPagedMedia()) {
			int count = 0;
			int columnCount = ((MultiColumnFormatter)getParent().getFormatter()).getColumnCount();
			column = this;
			while (column != null && column.getColumnIndex() == COLUMN_FIRST) {
				count++;
				column = (ColumnBox)column.getPreviousPage();
			}
			return count > columnCount;
		}
		return false;
	}

	/**
	 * True when this column has no previous page or the previous page is itself a run start.
	 */
	public boolean isRunStart() {
		ColumnBox prevBox = (ColumnBox)getPreviousPage();
		return prevBox == null || prevBox.isColumnStart();
	}
	
	/**
	 * Walks back across pages, including into previous parent twins, and returns the earliest
	 * column reached before a run start or the beginning; the run start itself is never returned.
	 */
	public ColumnBox findRunStart() {
		ColumnBox current = this;
		ColumnBox prevBox = (ColumnBox)getPreviousPage();
		while (prevBox != null && !prevBox.isColumnStart()) {
			current = prevBox;
			prevBox = (ColumnBox)current.getPreviousPage();
		}
		return current;
	}

	public void updateColumnIndex() {
		BlockBox child = getFirstNonAnonymousChild();
		if (child != null) {
			BlockBox firstBlock = child.getFirstChild();
			if (firstBlock != null && firstBlock.isBlockBoxView()) {
				PageBreakResolver paginationToolkit = getViewRoot().getPaginationToolkit();
				int columnIndex = getColumnIndex();
				int resolvedColumnIndex = paginationToolkit.resolveColumnSpan(firstBlock);
				// A resolved value of 0 (COLUMN_NONE) leaves the index unchanged, as does a value
				// equal to the current one.
				if (columnIndex != resolvedColumnIndex && resolvedColumnIndex != 0) {
					setColumnIndex(resolvedColumnIndex);
				}
			}
		}
	}

	/**
	 * Counts the number of immediately preceding columns.
	 * The parameter <code>onlyColumnStarts</code> limits the count to the
	 * columns after the previous column start; a column start itself
	 * then yields 0.
	 */
	public int countPrecedingColumns(boolean onlyColumnStarts) {
		if (onlyColumnStarts) {
			if (isColumnStart()) {
				return(0);
			}
		}
		ColumnBox column = this;
		// Starts at -1 because the first pass counts this column; e.g. with siblings A (run
		// start), B, C, the column C gives 1 when limited to starts and 2 otherwise. Only siblings
		// under the same parent are counted.
		int count = -1;
		do {
			count++;
			column = (ColumnBox)column.getPreviousSibling();
		} while (column != null && (!onlyColumnStarts || !column.isColumnStart()));
		return(count);
	}

	@Override
	public BlockBox.BoxType getBoxViewType() {
		return BlockBox.BoxType.COLUMN;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public boolean isColumnStart() {
		return columnIndex != COLUMN_FIRST;
	}

	public float getContentHeight() {
		// Sums the first non-anonymous child's content box height, the footnote area's margin box
		// height and the total page float height; any part that is absent adds nothing.
		float contentHeight = 0f;
		BlockBox firstChild = getFirstNonAnonymousChild();
		if (firstChild != null) {
			contentHeight += firstChild.getContentBoxHeight();
		}
		FootnoteAreaBox footnoteArea = getFootnoteArea();
		if (footnoteArea != null) {
			contentHeight += footnoteArea.getMarginBoxHeight();
		}
		PageFloatArea pageFloatArea = getPageFloatArea();
		if (pageFloatArea != null) {
			contentHeight += pageFloatArea.getTotalFloatHeight();
		}
		return contentHeight;
	}
	
    @Override
    public float getAvailableHeight() {
        // The cast fails unless the parent's formatter is a MultiColumnFormatter; every column of
        // that parent asks the same formatter for its remaining height.
        MultiColumnFormatter formatter = (MultiColumnFormatter)getParent().getFormatter();
        return formatter.getRemainingHeight();
    }

	@Override
	public float getFootnoteFreeHeight() {
		return getAvailableHeight() - getTotalFootnoteOffset();
	}

	@Override
	public PageContainerBox.BreakType getBreakType() {
		return PageContainerBox.BreakType.COLUMN;
	}

	@Override
	public BoxRect determineBoxClip() {
		if (columnClipMode == 2) {
			BoxRect clipRect;
			if (getViewRoot() != null) {
				if (getViewRoot().isPagedMedia()) {
					clipRect = getPageBox().getBleedBounds();
				} else {
					clipRect = getContinuousBox().getMarginBox();
				}
			} else {
				// Without a view root a large fixed rectangle is passed to the formatter, which
				// narrows it to this column.
				clipRect = new BoxRect(0.0f, 0.0f, 2.1474835E9f, 2.1474835E9f);
			}
			return ((MultiColumnFormatter)getParent().getFormatter()).clipToColumn(clipRect, this);
		} else {
			return super.determineBoxClip();
		}
	}
	
	@Override
	protected void updateBoxStyle() {
		super.updateBoxStyle();
		columnClipMode = getParent().getCSSNumericalStringValue(CssProperty.RO_COLUMN_CLIP);
	}

	/**
	 * Returns the content box with its height set to the available column height.
	 */
	public BoxRect getColumnContentBox() {
		BoxRect contentBox = getContentBox();
		// Overwrites the height on the rectangle that getContentBox returned.
		contentBox.height = getAvailableHeight(); 
		return contentBox;
	}

	@Override
	public PageContainerBox getNextPage() {
		// Past the last sibling, continues with the first column of the parent's next twin; the
		// cast requires that child to be a page container.
		BlockBox box = getNextSibling();
		if (box == null && getParent().hasNextTwin()) {
			box = getParent().getNextTwin().getFirstChild();
		}
		return (PageContainerBox)box;
	}

	@Override
	public PageContainerBox getPreviousPage() {
		BlockBox box = getPreviousSibling();
		if (box == null && getParent().hasPreviousTwin()) {
			box = getParent().getPreviousTwin().getLastChild();
		}
		return (PageContainerBox)box;
	}

	/**
	 * The next column of the same run: the following sibling column, unless it starts a new run.
	 */
	public ColumnBox getNextColumn() {
		// Unlike getNextPage this never crosses into a parent twin, and it returns null at a run
		// start or a non-column sibling.
		BlockBox next = getNextSibling();
		return next != null && next.isColumnBox() && !((ColumnBox) next).isColumnStart() ? (ColumnBox) next : null;
	}

	public ColumnBox findColumnEnd() {
		// A run start returns itself even when continuation columns follow it; otherwise walks
		// forward to the last sibling before the next run start or the end, e.g. B in A (start),
		// B, C (start) gives B.
		if (isColumnStart()) {
			return this;
		}
		ColumnBox column = this;
		ColumnBox prevColumn;
		do {
			prevColumn= column;
			column = (ColumnBox)column.getNextSibling();
		} while(column != null && !column.isColumnStart());
		return prevColumn;
	}
	
	public float getMarginTop2() {
		return marginTop;
	}

	public void setMarginTop(float marginTop) {
		this.marginTop = marginTop;
	}

	public float getMarginBottom2() {
		return marginBottom;
	}

	public void setMarginBottom(float marginBottom) {
		this.marginBottom = marginBottom;
	}

	public float getMarginLeft2() {
		return marginLeft;
	}

	public void setMarginLeft(float marginLeft) {
		this.marginLeft = marginLeft;
	}

}
