/*
 * Dispatches a merge described by a MergeAnalysisResult. A set last line box sends it to
 * InlinePullOperation. Otherwise a table cell, row, row group or table-formatted box with a next
 * twin goes to its matching table merge and returns early. Everything else, including those table
 * boxes without a next twin, ends in MergeViewTreeAfterOperation. The chosen operation's result
 * becomes this one's result.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

public class MasterMergeOperation extends MergeOperation {

	private MergeAnalysisResult analysisResult;

	public MasterMergeOperation(ViewRoot viewRoot) {
		super(viewRoot);
	}

	public void performInternal() {
		BoxViewNode pullBox = analysisResult.getPullBox();
		// The inline path takes precedence over every box type check below.
		if (hasLastLineBox()) {
			InlinePullOperation op = new InlinePullOperation(getViewRoot());
			op.setBox(analysisResult.getBoxChecked());
			op.setLastLineBox(analysisResult.getLastLineBox());
			op.perform();
			result = op.getResult();

		} else {
			// Type checks come first, so a table-formatted box is only tested if it is not a cell,
			// row or group. A matching type without a next twin falls straight through to the tree
			// merge.
			if (analysisResult.getBoxChecked().isTableCellBoxView()) {
				TableCellBoxView box = (TableCellBoxView) analysisResult
						.getBoxChecked();

				if (box.hasNextTwin()) {
					TableCellMerge op = new TableCellMerge(getViewRoot());
					op.setCell(box);
					op.perform();
					result = op.getResult();
					return;
				}
			} else if (analysisResult.getBoxChecked().isTableRowBoxView()) {
				TableRowBoxView box = (TableRowBoxView) analysisResult
						.getBoxChecked();
				if (box.hasNextTwin()) {
					TableRowMerge op = new TableRowMerge(getViewRoot());
					op.setRow(box);
					op.perform();
					result = op.getResult();
					return;
				}
			} else if (analysisResult.getBoxChecked().isTableRowGroupBoxView()) {
				TableRowGroupBoxView box = (TableRowGroupBoxView) analysisResult
						.getBoxChecked();
				if (box.hasNextTwin()) {
					TableRowGroupMerge op = new TableRowGroupMerge(
							getViewRoot());
					op.setRowGroup(box);
					op.perform();
					result = op.getResult();
					return;
				}
			} else if (analysisResult.getBoxChecked().getFormatter()
					.isTableFormatter()) {
				BoxView box = (BoxView) analysisResult.getBoxChecked();
				if (box.hasNextTwin()) {
					TableMerge op = new TableMerge(getViewRoot());
					op.setTable(box);
					op.perform();
					result = op.getResult();
					return;
				}
			}

			if (shouldMergeViewTree()) {

				BoxViewNode treeNode = pullBox;
				// With mergeAfter false the tree merge starts from the pull box's previous twin,
				// so pullBox must be non-null here. For example, MergeAnalysisResult(child) keeps
				// mergeAfter true and starts at child itself.
				if (!analysisResult.isMergeAfter()) {
					treeNode = pullBox.getPreviousTwin();
				}

				MergeViewTreeAfterOperation op = new MergeViewTreeAfterOperation(
						getViewRoot());
				op.setBox(treeNode);
				op.perform();
				result = op.getResult();
			}
		}
	}

	private boolean hasLastLineBox() {
		return analysisResult.getLastLineBox() != null;
	}

	/**
	 * Always true, so the tree merge runs whenever no table branch returned.
	 */
	private boolean shouldMergeViewTree() {
		return true;
	}

	/**
	 * Also sets box to the checked box; perform reads analysisResult, so this must be called
	 * first.
	 */
	public void setAnalysisResult(MergeAnalysisResult result) {
		this.analysisResult = result;
		if (result != null) {
			box = result.getBoxChecked();
		} else {
			box = null;
		}
	}

	public MergeAnalysisResult getAnalysisResult() {
		return analysisResult;
	}

	public BoxViewNode getResult() {
		return this.result;
	}
}
