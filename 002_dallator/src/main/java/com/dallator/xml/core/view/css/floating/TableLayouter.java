/*
 * Lays out one table row by laying out each cell at its column position and spanned width, then
 * derives the row height from the cells that end in it. Widths come from the table's column grid
 * plus the horizontal spacing between spanned columns. A cell's status can stop the row or mark it
 * as split. After the last cell, next-twin rows without child content are laid out through
 * NextTwinLayout. The largest cell height, less the earlier rows the cell spans, becomes the
 * content height.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.fragmentation.ColumnBoxContext;
import com.dallator.xml.core.view.css.fragmentation.NextTwinLayout;
import com.dallator.xml.core.view.css.tablelayout.TableLayout;
import com.dallator.xml.core.view.css.tablelayout2.ColumnGrid;

import java.awt.Rectangle;

/**
 * Lays out the cells of a table row.
 */
public class TableLayouter extends BoxLayouter2 {

	public TableLayouter(BoxView box) {
		super(box);
	}

	/**
	 * See BoxLayouter2.
	 */
	@Override
	public void layoutRows(int maxChildrenWidth, int maxFragmentHeight) {
		setAccepted(true);

		BoxView box = getBox();
		box.setHasBeenSplitted(false);

		TableCellBox cell = (TableCellBox) box.getFirstChild();
		ColumnGrid.Column col = null;

		TableRowBoxView row = (TableRowBoxView) box;
		RowInsertOperation op = row.getTableFormatter();
		TableLayout data = op.getTable().getTableData();
		// The cells covering this row come from the grid's span list at the row's getColumnIndex,
		// which also serves as the row index further down.
		row.setCells(data.getGrid().getSpanLists().get(row.getColumnIndex()));

		setLayoutStatus((short) 0);

		while (cell != null) {
			if (layoutRow(cell, op, col, maxFragmentHeight, box)) {
				break;
			}

			cell = (TableCellBox) cell.getNextSibling();
			if (cell == null) {
				if (getLayoutStatus() != 0) {
					break;
				}
				// Runs only when every cell finished with status 0; each empty next twin of the
				// row is laid out in turn.
				while (row.hasNextTwin()
						&& ((TableRowBoxView) row.getNextTwin())
								.hasNoChildContent()) {
					NextTwinLayout layout = new NextTwinLayout(box.getViewRoot());
					layout.setView(new ColumnBoxContext(box));
					layout.execute();
				}
			}
		}
		if (!isAccepted()) {
			return;
		}
		// The row height starts from the row's own computed height and only grows.
		int rowHeight = box.getHeightComputedValue().value;
		// compute the row height
		boolean isLastRowGroup = row.isLastInRowGroup();
		int rowEnd = row.getColumnIndex() + 1;
		for (int i = 0, n = row.getCellCount(); i < n; i++) {
			cell = row.getCell(i);
			if (cell != null && cell.getViewRoot() == null) {
			}

			// Only cells whose row end is this row, or any cell when the row is last in its group,
			// add to the height. Example: a cell from row 2 ending in row 3 with height 120, row 2
			// of height 50 and spacing 4, gives 120-(50+4)=66 for row 3.
			if (cell != null && cell.getViewRoot() != null
					&& (isLastRowGroup || cell.getRowEnd() == rowEnd)) {
				

				int beginningHeight = cell.getHeightComputedValue().value;
				int borderSpace = computeRowHeight(cell, beginningHeight, 
						cell.getBoxData().getContentHeight());
				
				// Adds the cell's surrounding area and takes off the lower half of its bottom
				// border.
				int cellHeight = borderSpace + cell.getSurroundingAreaHeight() - cell.getBottomBorderHalf() ; 
				
				int vspacing = op.getTable().getTableData().getVerticalSpacing();
				
				for (int j = cell.getRowIndex(); j < row.getColumnIndex(); j++) {
					TableRowBoxView other = data.getRow(j);
					if (other.getRowGroup().matches(row.getRowGroup())) {
						cellHeight -= other.getHeight() + vspacing;
					}
				}
				
				if (cellHeight > rowHeight) {
					rowHeight = cellHeight;
				}
			}
		}

		((TableRowBoxView) getBox()).setRowSpanIndex(0);
		Rectangle contentRect = box.getContent();
		contentRect.width = maxChildrenWidth;
		contentRect.height = rowHeight; // compute the row height
	}

	/**
	 * Returns true only when a direct child cell is rejected with status 1, which stops the row.
	 * Width is the spanned column widths plus (span-1) spacings; two columns of 80 and 100 with
	 * spacing 4 give 184. After the loop col is the cell's first column, whose extra space, less
	 * half the left border, gives the x offset.
	 */
	private boolean layoutRow(TableCellBox cell, RowInsertOperation op,
			ColumnGrid.Column col, int maxFragmentHeight, BoxView box) {
		cell.resolveCollapsedBorders();
		TableLayout data = op.getTable().getTableData();
		int width = (cell.getColumnSpan() - 1)
				* data.getHorizontalSpacing();
		for (int i = cell.getColumnSpan() - 1; i >= 0; i--) {
			col = data.getGrid().getColumn(cell.getColumn() + i);
			assert col.getWidthValue() != null;
			width += col.getWidthValue().value;
		}
		getChildLayouter().layoutChild(cell, col.getExtraSpace() - cell.getLeftBorderHalf(),
				-cell.getTopBorderHalf(),
				width + cell.getRightBorderRemainder(),
				maxFragmentHeight - cell.getBottomBorderHalf());

		// An accepted status 1 and status 3 mark the row with status 2. Status 2 does too unless
		// the cell spans rows and the row has not been split. Other statuses change nothing.
		switch (cell.getFormatter().getLayoutStatus()) {
		case 1:
			if (!cell.getFormatter().isAccepted()) {
				assert cell.getParent() == box;
				if (cell.getParent() == box) {
					setLayoutStatus((short) 1);
					return true;
				}
			}
			break;
		case 2:
			if (cell.getRowSpan() != 1 && !getBox().hasBeenSplitted()) {
				return false;
			}
			setLayoutStatus((short) 2);
			return false;
		case 3:
			break;
		default:
			return false;
		}
		setLayoutStatus((short) 2);
		return false;
	}

	/**
	 * Takes the larger of the computed height and the content height, plus getRowSpanIndex when
	 * the row has a table formatter; layoutRows resets that index to 0 afterwards.
	 */
	private int computeRowHeight(TableCellBox cell, int beginningHeight,
			int borderSpace) {
		int ret = Math.max(beginningHeight, borderSpace);

		if (((TableRowBoxView) getBox()).getTableFormatter() != null) {
			ret += ((TableRowBoxView) getBox()).getRowSpanIndex();
		}
		return ret;
	}

	/**
	 * See BoxLayouter2.
	 */
	@Override
	public BoxLayouter2 createFormatter(BoxView box) {
		// Each row gets its own layouter instance.
		box.setFormatter(new TableLayouter(box));
		return box.getFormatter();
	}
}
