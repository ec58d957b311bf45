/*
 * Ends the current fragment right after a box by running a BreakInserter that carries this
 * operation's break type and analysis result. For a table cell, the break goes into the cell's row
 * section, anchored on the row after the cell's row, so the whole row stays in this fragment. For
 * any other box, it goes into the box's parent, anchored on the box's next sibling.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

/**
 * Inserts a break after the given box, or after the row of a given table cell.
 */
public class CellSplitter extends AbstractBreakOperation {
	public CellSplitter(ViewRoot viewRoot) {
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
		
		if (box.isInline()) {
			((InlineBox) box).setParentInfo((BoxLayoutInfo) null);
		}
		// A cell never gets a break of its own here; the break always falls between rows.
		if (box.isTableCell()) {
			TableRowBox2 row = ((TableCellBox) box).getRow();
			breakInserter = new BreakInserter(getContext());
			breakInserter.setBox(row.getSection());
			breakInserter.setAnchor(row.getNextSibling());
			breakInserter.setBreakType(getBreakType());
			breakInserter.setAnalysisResult(analysisResult);
			breakInserter.run();
		}
		else {
			breakInserter = new BreakInserter(getContext());
			breakInserter.setBox(box.getParent());
			breakInserter.setAnchor(box.getNextSibling());
			breakInserter.setBreakType(getBreakType());
			breakInserter.setAnalysisResult(analysisResult);
			breakInserter.run();
		}
	}
}
