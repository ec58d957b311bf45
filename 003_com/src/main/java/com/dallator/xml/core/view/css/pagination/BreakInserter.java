/*
 * Inserts a page, column or region break at a box. The strategy is picked by the anchor set before
 * run: with no anchor a CellSplitter splits the box, and an anchor with a preceding break
 * continuation hands the job to a ColumnSplitter. Otherwise the pagination toolkit creates a break
 * fragment at the anchor. shouldSkip rejects the view root, a multi-column box for column breaks,
 * and a region context for region breaks.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageContainerBox.BreakType;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxes.ColumnBox;

public class BreakInserter extends AbstractBreakOperation {

	/**
	 * Box the break is placed at; null selects the CellSplitter path.
	 */
	private BlockBox anchor;

	public BreakInserter(final ViewRoot context) {
		super(context);
	}

	public void setBox(final BlockBox targetBox) {
		this.box = targetBox;
	}

	public BlockBox getBox() {
		return box;
	}

	public void setAnchor(final BlockBox anchor) {
		this.anchor = anchor;
	}

	public BlockBox getAnchor() {
		return anchor;
	}

	@Override
	public void execute() {
		if (shouldSkip()) {
			return;
		}
		if (anchor == null) {
			final CellSplitter splitter = new CellSplitter(getContext());
			splitter.setBox(box);
			splitter.setBreakType(getBreakType());
			splitter.setAnalysisResult(analysisResult);
			splitter.run();
		} else if (PageBreakResolver.hasPrecedingBreakContinuation(anchor, false)) {
			final ColumnSplitter splitter = new ColumnSplitter(getContext());
			splitter.setBox(box);
			splitter.setBreakType(getBreakType());
			splitter.setAnalysisResult(analysisResult);
			splitter.run();
		} else {
			getPaginationToolkit().createBreakFragment(box, anchor, getBreakType(), analysisResult);
		}
	}

	private boolean shouldSkip() {
		boolean isNotSplittable = false;
		if (box.isViewRoot()) {
			isNotSplittable = true;
		} else if (getBreakType() == BreakType.COLUMN) {
			if (box.isMultiColumnFormattingContext()) {
				// A multi-column box still accepts a column break when the anchor is one of its
				// own direct column children marked as a column start.
				if (!(anchor != null && anchor.isColumnBox() && anchor.getParent() == box && ((ColumnBox) anchor).isColumnStart())) {
					isNotSplittable = true;
				}
			}
		} else if (getBreakType() == BreakType.REGION_FLOW_CONTENT) {
			if (box.isRegionFormattingContext()) {
				isNotSplittable = true;
			}
		}
		return isNotSplittable;
	}

}
