/*
 * Sets column widths from the first row only. Each column takes the width of the first-row cell
 * covering it, split evenly among a spanning cell's columns. Columns without a cell or with an
 * auto width share the leftover width through spreadPercent. headWidth starts at the assigned
 * width and loses each non-auto width and the spacing.
 */
package com.dallator.xml.core.view.css.tablelayout2;

import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.tablelayout.TableLayout;
import com.dallator.xml.core.view.css.tablelayout2.ColumnGrid.Column;

import java.util.ArrayList;
import java.util.List;

public class FixedWidthCalculator extends ColumnWidthCalculator {

	public FixedWidthCalculator(TableLayout context) {
		super(context);
	}

	public int distribute(int assignedWidth, ArrayList columns, boolean layoutMode) {
		return distributeFixed(assignedWidth, columns, layoutMode);
	}

	private int distributeFixed(int assignedWidth, ArrayList columns, boolean layoutMode) {
		TableRowBoxView firstRow = getContext().getFirstRow();
		int numColumns = firstRow.getColumnCount();
		int numAutoColumns = 0;
		int col;
		int headWidth = assignedWidth;
		int fixedWidth = 0;

		for (col = 0; col < numColumns; ++col) {
			Column c = (Column) columns.get(col);
			TableCellBox cell = firstRow.getCell(col);
			if (cell != null) {
				cell.resolveCollapsedBorders();
				cell.computeUsedValues();
				c.getWidthValue().assignSpanning(cell.getWidthComputedValue(), cell.getColumnSpan());
				// fixedWidth is computed only at a cell's first column and reused for the others,
				// so every spanned column gets the same share: 300 over 3 gives 100 each, and 100
				// over 3 gives 33.
				if (cell.getColumn() == col) {
					fixedWidth = cellFixedWidth(cell);
				}
				final int fixed = fixedWidth / cell.getColumnSpan();
				c.getWidthValue().setValue(fixed);
			} else {
				c.setWidthValue(new CssLength());
			}
			if (cell == null || c.getWidthValue().isAuto()) {
				++numAutoColumns;
			} else {
				headWidth -= c.getWidthValue().value;
			}
		}
		int cellSpacing = context.getHorizontalSpacing();
		if (cellSpacing != 0) {
			// After the loop col equals the column count, so spacing is taken n + 1 times.
			headWidth -= cellSpacing * (col + 1);
		}
		// With auto columns and width left, all of the assigned width is used. Otherwise the
		// result is the assigned width minus what remains: assigned 500 with non-auto widths 200
		// and 100 and no spacing returns 300.
		if (numAutoColumns > 0 && headWidth > 0) {
			spreadPercent(columns, headWidth, numAutoColumns);
			return assignedWidth;
		}
		assert assignedWidth >= headWidth;
		return assignedWidth - headWidth;
	}

	private int cellFixedWidth(final TableCellBox cell) {
		return cell.getWidthComputedValue().isAuto() ? 0 : cell.getWidthComputedValue().value;
	}

	/**
	 * Adds headWidth to auto columns with cumulative rounding, where factor is the count of auto
	 * columns: 100 over 3 rounds 33.33, 66.67, 100 to 33, 67, 100, giving adds of 33, 34, 33.
	 * Returns 0 once spread.
	 */
	int spreadPercent(List columns, int headWidth, int factor) {
		assert headWidth >= 0;
		assert factor >= 0;
		if (headWidth <= 0) return headWidth;
		if (factor <= 0) return headWidth;

		int i = 0;
		int factorSoFar = 0;
		int lastWidthAdded = 0;
		for (int len = columns.size(); i < len; ) {
			Column col = (Column) columns.get(i++);
			if (col.getWidthValue().isAuto()) {
				factorSoFar++;
				int currentWidthAdded = Math.round((float) (headWidth * factorSoFar) / factor);
				col.getWidthValue().setValue(col.getWidthValue().value + currentWidthAdded - lastWidthAdded);
				lastWidthAdded = currentWidthAdded;
			}
		}
		return 0;
	}

}
