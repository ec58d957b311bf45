/*
 * Tries to pull the leading content of the box's next twin back onto the box's last line. The
 * twin's first child goes through the box's InlineFormatter checkForNonNormalFlowBoxes, and the
 * returned box is the candidate. If the candidate's first fragment minimum size is no more than
 * the last line's available width, a MasterMergeOperation runs on box; for example, 40 against 55
 * merges, while 40 against 30 does not. The result is the candidate, or null when it does not fit
 * or box has no next twin. lastLineBox must be set whenever the candidate is non-null.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineFormatter;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.ViewRoot;

class InlinePullOperation extends MergeOperation {

	private LineBox lastLineBox;

	public InlinePullOperation(ViewRoot viewRoot) {
		super(viewRoot);
	}

	public void performInternal() {
		BoxViewNode pullBox;
		if ((box.hasNextTwin())) {
			BoxViewNode nextLMPara = box.getNextTwin();
			BoxViewNode firstChild = nextLMPara.getFirstChild();
			pullBox = ((InlineFormatter) box.getFormatter())
					.checkForNonNormalFlowBoxes(firstChild, false);
			if (pullBox != null) {
				assert pullBox.isInline();
				if (((InlineBoxView) pullBox).firstFragmentMinSize() <= lastLineBox
						.getAvailableWidth()) {
					MasterMergeOperation op = new MasterMergeOperation(
							getViewRoot());
					op.setAnalysisResult(new MergeAnalysisResult(box));
					op.perform();
				} else {
					pullBox = null;
				}
			}

		} else {
			pullBox = null;
		}
		result = pullBox;
	}

	public LineBox getLastLineBox() {
		return lastLineBox;
	}

	public void setLastLineBox(LineBox lastLineBox) {
		this.lastLineBox = lastLineBox;
	}

	public BoxViewNode getBox() {
		return box;
	}

	public void setBox(BoxViewNode box) {
		this.box = box;
	}

	public BoxViewNode getResult() {
		return result;
	}
}
