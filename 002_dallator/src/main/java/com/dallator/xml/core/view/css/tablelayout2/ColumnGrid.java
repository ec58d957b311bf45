/*
 * Builds the table's cell grid. Starting from the layout's start group, it walks the row groups,
 * gives each cell a column index, and records in per-row span lists which cell covers each slot.
 * The column list is then resized to the widest row. Row-spanning cells fill slots in later rows'
 * span lists ahead of time, so cells placed later skip those slots. When a body group is left, the
 * span lists of rows past it are set aside and put back when a following body group starts. After
 * a header or footer group they are dropped. The inner Column class holds the widths that the
 * width calculators read and update.
 */
package com.dallator.xml.core.view.css.tablelayout2;

import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.tablelayout.TableLayout;

import java.util.ArrayList;
import java.util.List;

public class ColumnGrid {

	private TableLayout context;

	private ArrayList columns = new ArrayList(5);
	private List rows = new ArrayList(5);
	/**
	 * One list per row index; slot i holds the cell covering column i there, or null.
	 */
	private List spanLists = new ArrayList(5);

	public ColumnGrid(TableLayout context) {
		this.context = context;
	}

	/**
	 * Returns true only when the number of columns changed.
	 */
	public boolean update() {
		return buildGrid(false);
	}

	/**
	 * Returns whether the column list was resized; forced makes it true even when the count is
	 * unchanged.
	 */
	public boolean buildGrid(boolean forced) {
		TableRowGroupBox root;
		TableRowGroupBox rowGroup = this.context.findStartCell();
		ArrayList spanList = null;
		List postRoots = new ArrayList();
		int maxColumns = 0;
		int rowIndex = 0;

		// Reset invariants
		this.rows.clear();
		// Span lists are emptied but kept, and placeRow reuses the list already at each row index.
		for (int k = this.spanLists.size() - 1; k >= 0; k--) {
			((List) this.spanLists.get(k)).clear();
		}

		while (rowGroup != null) {
			TableRowBoxView row = rowGroup.getFirstRow();
			if (row != null) {
				do {
					maxColumns = placeRow(spanList, rowIndex, row, maxColumns);
					row = (TableRowBoxView) row.getNextSibling();
					rowIndex++;
				} while (row != null);
			}
			else {
				// A group with no rows still takes one row index and a span list.
				if (spanLists.size() <= rowIndex) {
					spanList = new ArrayList(1);
					spanLists.add(spanList);
				}
				rowIndex++;
			}
			root = rowGroup;
			rowGroup = root.findNextRowGroup(true);
			if (rowGroup != null) {
				// Consecutive body-group twins are left alone, so spans from rows above carry into
				// the next group.
				if (isContinuation(root, rowGroup)) continue;
				else if (isGroupBoundary(root, rowGroup)) {
					// leaving a body group: set aside the span lists of the following rows
					for (int k = rowIndex; k < this.spanLists.size(); ) {
						// The loop has no increment because each remove shifts the next list down
						// to index k.
						postRoots.add(this.spanLists.remove(k));
					}
				}
				else if (isFollowedBy(root, rowGroup)) {
					// entering a body group: put the set-aside span lists back
					for (int k = 0; k < postRoots.size(); k++) {
						List list = (List) postRoots.get(k);
						this.spanLists.add(rowIndex + k, list);
					}
					postRoots.clear();
				}
				else if (!isBodyGroup(root)) {
					// after a header or footer group: drop the span lists of the following rows
					for (int k = rowIndex; k < this.spanLists.size(); ) {
						this.spanLists.remove(k);
					}
				}
			}
			else {
				// After the last group, span lists beyond the final row are dropped.
				for (int k = rowIndex; k < this.spanLists.size(); ) {
					this.spanLists.remove(k);
				}
			}
		}
		// With an unchanged column count and no forcing, the columns are left untouched.
		if (maxColumns == this.columns.size() && !forced) return false;
		resizeColumns(this.columns, maxColumns);
		return true;
	}

	private boolean isBodyGroup(final TableRowGroupBox boxgroup) {
		return !boxgroup.isTableHeaderGroup() && !boxgroup.isTableFooterGroup();
	}

	private boolean isContinuation(final TableRowGroupBox root, final TableRowGroupBox rowGroup) {
		return isBodyGroup(root) && isBodyGroup(rowGroup) && rowGroup.getPreviousTwin() == root;
	}

	private boolean isGroupBoundary(final TableRowGroupBox root, final TableRowGroupBox rowGroup) {
		return isBodyGroup(root) && (!isBodyGroup(rowGroup) || rowGroup.getPreviousTwin() == root);
	}

	private boolean isFollowedBy(final TableRowGroupBox root, final TableRowGroupBox rowGroup) {
		return (!isBodyGroup(root) || root.getNextTwin() == rowGroup) && isBodyGroup(rowGroup);
	}

	/**
	 * Picks or creates the row's span list, hands it and the index to the row, places each cell,
	 * and returns the larger of maxColumns and this row's width. Each cell is searched from the
	 * previous cell's column plus its span.
	 */
	private int placeRow(List spanList, int rowIndex, TableRowBoxView row, int maxColumns) {
		int columnIndex = 0;
		List spans;
		if (spanLists.size() <= rowIndex) {
			spans = new ArrayList(row.getChildCount());
			spanLists.add(spans);
		} else {
			spans = (List) spanLists.get(rowIndex);
		}
		assert this.spanLists.size() > rowIndex;
		row.setCells(spans);
		row.setColumnIndex(rowIndex);
		this.rows.add(row);

		TableCellBox cell;
		for (cell = (TableCellBox) row.getFirstChild(); cell != null; cell = cell.nextSiblingCell()) {
			columnIndex = this.placeCell(row, rowIndex, cell, columnIndex, spans, maxColumns) + cell.getColumnSpan();
		}

		if (columnIndex > maxColumns) maxColumns = columnIndex;

		return maxColumns;
	}

	/**
	 * Finds the first position at or after columnIndex where the cell's span fits free slots; a
	 * span reaching the list's end places the cell at spans.size(). Example: spans [A, null, B],
	 * start 0, span 1: slot 0 is taken, so the scan moves to 1, which is free, and the cell goes
	 * at 1.
	 */
	private int placeCell(TableRowBoxView row, int rowIndex, TableCellBox cell, int columnIndex, List spans, int maxColumns) {
		int targetColumnSpan;
		final int ret;
		cell.updateStyle();
		if (columnIndex + cell.getColumnSpan() < spans.size()) {
			targetColumnSpan = 0;
			while (targetColumnSpan < cell.getColumnSpan()) {
				if (spans.get(columnIndex + targetColumnSpan) != null) {
					// slot already taken by a cell from an earlier row: move past it and rescan
					columnIndex += targetColumnSpan + 1;
					targetColumnSpan = 0;
					if (columnIndex + cell.getColumnSpan() >= spans.size()) {
						columnIndex = spans.size();
						break;
					}
				} else {
					++targetColumnSpan;
				}
			}
		} else {
			columnIndex = spans.size();
		}
		ret = columnIndex;
		this.fillSlots(spans, cell, columnIndex, rowIndex);
		return ret;
	}

	/**
	 * Writes the cell into its slots for each row it covers. Later rows get missing span lists
	 * created and are padded with null up to columnIndex, so set and add land at the right slots.
	 */
	private void fillSlots(List spans, TableCellBox cell, int columnIndex, int rowIndex) {
		cell.setColumn(columnIndex);
		int rowGroupSize = cell.getRowGroupSize();
		for (int k = 0; k < rowGroupSize; k++) {
			if (k > 0) {
				if (rowIndex + k >= this.spanLists.size()) {
					spans = new ArrayList(5);
					this.spanLists.add(spans);
				} else {
					spans = (ArrayList) this.spanLists.get(rowIndex + k);
				}
				assert rowIndex + k < this.spanLists.size();
				while (spans.size() < columnIndex) {
					spans.add(null);
				}
			}
			for (int i = 0; i < cell.getColumnSpan(); ++i) {
				if (columnIndex + i >= spans.size()) {
					spans.add(cell);
					continue;
				}
				spans.set(columnIndex + i, cell);
			}
		}
	}

	/**
	 * Resizes the list of columns.
	 */
	public void resizeColumns(ArrayList columns, int numColumns) {
		// New columns get their list index; shrinking removes from the end.
		if (numColumns == columns.size()) {
			return;
		}
		int i = columns.size();

		if (i < numColumns) {
			columns.ensureCapacity(numColumns);
			do {
				columns.add(new Column(i));
			} while (++i < numColumns);
		}

		while (i-- > numColumns) {
			columns.remove(numColumns);
		}

		assert getColumnCount() == numColumns;
	}

	public ArrayList getColumns() {
		return columns;
	}

	public void setColumns(ArrayList columns) {
		this.columns = columns;
	}

	public List getRows() {
		return rows;
	}

	public void setRows(List rows) {
		this.rows = rows;
	}

	public List getSpanLists() {
		return spanLists;
	}

	public void setSpanLists(List spanLists) {
		this.spanLists = spanLists;
	}

	public int getColumnCount() {
		return this.columns.size();
	}

	public Column getColumn(int index) {
		// Out-of-range indexes return null in place of an exception.
		if (index < 0) return null;
		else return (index < getColumnCount() ? (Column) columns.get(index) : null) ;
	}

	public int getRowCount() {
		return this.rows.size();
	}

	public TableRowBoxView getRow(int index) {
		if (index < 0) return null;
		else return (index < this.rows.size() ? (TableRowBoxView) rows.get(index) : null) ;
	}

	public TableRowBoxView getLastRow() {
		return (!this.rows.isEmpty() ? (TableRowBoxView) rows.get(this.rows.size() - 1) : null) ;
	}

	public class Column {

		/**
		 * Position of this column in the grid's column list.
		 */
		private int index;
		/**
		 * Working width that the width calculators grow; reset clears it between layouts.
		 */
		private CssLength widthValue = new CssLength();
		private int minWidth;
		private int prefWidth;
		private int fixedWidth;
		private int maxWidth;
		/**
		 * Sum of the max widths of contributing cells, divided by cellCount in
		 * computeAverageMaxWidth.
		 */
		private int sumMaxWidth;
		private int cellCount;
		private int extraSpace;

		Column(int index) {
			this.index = index;
		}

		public int getPrefWidth() {
			return prefWidth;
		}

		public void setPrefWidth(int prefWidth) {
			this.prefWidth = prefWidth;
		}

		public int getMinWidth() {
			return minWidth;
		}

		public void setMinWidth(int minWidth) {
			this.minWidth = minWidth;
		}

		public int getMaxWidth() {
			return maxWidth;
		}

		public void setMaxWidth(int maxWidth) {
			this.maxWidth = maxWidth;
		}

		public int getExtraSpace() {
			return extraSpace;
		}

		public void setExtraSpace(int extraSpace) {
			this.extraSpace = extraSpace;
		}

		public CssLength getWidthValue() {
			return widthValue;
		}

		public void setWidthValue(CssLength widthValue) {
			this.widthValue = widthValue;
		}

		public int getFixedWidth() {
			return fixedWidth;
		}

		public int getSumMaxWidth() {
			return sumMaxWidth;
		}

		public void setSumMaxWidth(int sumMaxWidth) {
			this.sumMaxWidth = sumMaxWidth;
		}

		public int getCellCount() {
			return cellCount;
		}

		public void setCellCount(int cellCount) {
			this.cellCount = cellCount;
		}

		void reset() {
			this.widthValue.reset();
			this.minWidth = 0;
			this.prefWidth = 0;
			this.fixedWidth = 0;
			this.maxWidth = 0;
			this.sumMaxWidth = 0;
			this.cellCount = 0;
			this.extraSpace = 0;
		}

		/**
		 * Folds one single-column cell into the column. Min, preferred and max widths take the
		 * largest value seen, but sumMaxWidth adds each cell's own max width.
		 */
		void accumulate(int[] sizes, TableCellBox cell, int availWidth, int flags) {
			assert cell.getColumnSpan() == 1;
			// The cell's computed width resolved against availWidth, used as its fixed size.
			int fixedSize = cell.getWidthComputedValue().resolve((float) availWidth);
			cell.computeMinMaxWidthInternal(sizes, availWidth, flags);
			int rem = cell.getRightBorderRemainder();
			this.minWidth = Math.max(this.minWidth, sizes[0] - rem);
			this.prefWidth = Math.max(this.prefWidth, sizes[1] - rem);
			this.maxWidth = Math.max(this.maxWidth, sizes[2] - rem);
			this.sumMaxWidth += sizes[2] - rem;
			this.cellCount++;
			// These steps keep fixedWidth at least prefWidth and maxWidth at least fixedWidth.
			if (this.fixedWidth < fixedSize) this.fixedWidth = fixedSize;
			if (this.fixedWidth < this.prefWidth) this.fixedWidth = this.prefWidth;
			if (this.maxWidth < this.fixedWidth) this.maxWidth = this.fixedWidth;
			// A percentage width replaces a non-percentage one, and otherwise a larger fixed size
			// wins. The stored value is raised to at least the preferred width: a 50 px cell with
			// preferred 80 stores 80.
			if (!cell.getWidthComputedValue().isAuto()) {
				if (fixedSize > this.widthValue.value || (cell.getWidthComputedValue().isPercentage() && !this.widthValue.isPercentage())) {
					this.widthValue.assign(cell.getWidthComputedValue());
					if (this.prefWidth > fixedSize) fixedSize = this.prefWidth;
					this.widthValue.value = fixedSize;
				}
			}
		}

		public int getIndex() {
			return index;
		}

		public TableCellBox getCellAt(int i) {
			TableRowBoxView row = getRow(i);
			return (row != null ? row.getCell(getIndex()) : null) ;
		}

		/**
		 * One entry per row, in row order, from the layout's first row.
		 */
		public List getCells() {
			List list = new ArrayList(getRowCount());
			TableRowBoxView row = context.getFirstRow();
			TableCellBox cell = null;
			for (; row != null; row = row.getNextRow()) {
				cell = row.getCell(this.getIndex());
				list.add(cell);
			}
			return list;
		}

		int computeAverageMaxWidth() {
			// Auto columns with cells use the rounded mean: sumMaxWidth 300 over 4 cells gives 75.
			// Other columns use maxWidth.
			return (this.widthValue.isAuto() && this.cellCount > 0)
					? Math.round((float) this.sumMaxWidth / this.cellCount)
					: this.maxWidth;
		}

		// width kinds: 1 = minimum, 2 = preferred, 4 = maximum
		int getWidthFor(int width) {
			// Any kind other than 1, 2 or 4 gives 0.
			int refWidth = 0;
			switch (width) {
				case 1: refWidth = this.minWidth; break;
				case 2: refWidth = this.prefWidth; break;
				case 4: refWidth = this.maxWidth; break;
			}
			return refWidth;
		}

	}

}
