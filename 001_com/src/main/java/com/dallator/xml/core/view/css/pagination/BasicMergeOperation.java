/*
 * Completes a merge by detaching only the box's next twin. handleChildren and mergeBox do nothing,
 * so children are not moved here. For a table cell it then updates the used row span and
 * recomputes the cell matrix. The result is always null.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

class BasicMergeOperation extends AdvancedMergeOperation {

	public BasicMergeOperation(ViewRoot viewRoot) {
		super(viewRoot);
	}

	protected void handleChildren(BoxViewNode box) {
	}

	protected void mergeBox(BoxViewNode pullBox) {
	}

	protected BoxViewNode doPostProcessing() {
		BoxViewNode nextTwin = this.box.getNextTwin();
		if (nextTwin != null) {
			nextTwin.detachSingle();

			if (box.isTableCellBoxView()) {
				TableCellBoxView tableCellBoxView = (TableCellBoxView) box;
				tableCellBoxView.updateUsedRowSpan();
				tableCellBoxView.getTableFormatter().getMatrix().computeCellMatrix();
			}
		}
		return null;
	}

	public BoxViewNode getBox() {
		return box;
	}

	public void setBox(BoxViewNode box) {
		this.box = box;
	}
}
