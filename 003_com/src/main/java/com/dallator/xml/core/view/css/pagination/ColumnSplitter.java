/*
 * Places a break before a box so that the box starts the next fragment. An ordinary box gets a
 * BreakInserter in its parent, anchored on the box itself. A cell hands off to a new
 * ColumnSplitter for its row, passing the same break type and analysis result, so the break lands
 * before the whole row. A row breaks before itself, or before its table when it is the top of its
 * section. A float breaks before itself and is then detached from its float container.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.FloatBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

/**
 * Inserts a break before the given box, or before the row or table of a given cell or row.
 */
public class ColumnSplitter extends AbstractBreakOperation {
	public ColumnSplitter(ViewRoot viewRoot) {
		super(viewRoot);
	}

	public void setBox(BlockBox box) {
		this.box = box;
	}

	public BlockBox getBox() {
		return box;
	}

	@Override
	public void execute() {
		BreakInserter breakInserter = null;
		
		if (box.isTableCell()) {
			detachCell((TableCellBox) box);
		}
		else if (box.isTableRow()) {
			detachRow((TableRowBox2) box);
		}
		else if (box.isFloatedBox()) {
			detachFloat((FloatBox) box);
		}
		else {
			breakInserter = new BreakInserter(getContext());
			breakInserter.setBox(box.getParent());
			breakInserter.setAnchor(box);
			breakInserter.setBreakType(getBreakType());
			breakInserter.setAnalysisResult(analysisResult);
			breakInserter.run();
		}
	}

	private void detachCell(TableCellBox cell) {
		ColumnSplitter columnSplitter = new ColumnSplitter(getContext());
		columnSplitter.setBox(cell.getRow());
		columnSplitter.setBreakType(getBreakType());
		columnSplitter.setAnalysisResult(analysisResult);
		columnSplitter.run();
	}

	private void detachRow(TableRowBox2 row) {
		// For the top row of a section, the anchor becomes the table, so the break is inserted in
		// the table's parent before the table rather than between rows.
		BlockBox target = row.isTopOfSection() ? row.getTable() : row;  
		BreakInserter breakInserter = new BreakInserter(getContext());
		breakInserter.setBox(target.getParent());
		breakInserter.setAnchor(target);
		breakInserter.setBreakType(getBreakType());
		breakInserter.setAnalysisResult(analysisResult);
		breakInserter.run();
	}

	private void detachFloat(FloatBox floatBox) {
		BreakInserter breakInserter = new BreakInserter(getContext());
		breakInserter.setBox(floatBox.getParent());
		breakInserter.setAnchor(floatBox);
		breakInserter.setBreakType(getBreakType());
		breakInserter.setAnalysisResult(analysisResult);
		breakInserter.run();
		floatBox.setFloatContainer(null);
	}
}
