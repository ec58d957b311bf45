/*
 * Turns a BreakAnalysisResult into tree changes. If only an empty page is wanted before the break,
 * the current page's content is moved into a new page clone. Otherwise the tree is split before or
 * after the break box, unless only an empty page was requested. On paged media an empty page clone
 * is then added when requested. setAnalysisResult must be called before perform.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * Single access point to break method, orchestrates split mechanisms.
 */
public class MasterBreakOperation extends BreakOperation {

	private BreakAnalysisResult analysisResult;

	public MasterBreakOperation(ViewRoot viewRoot) {
		super(viewRoot);
	}

	/**
	 * Cases: only-empty-page with before leads to pushIntoEmptyPage alone; only-empty-page with
	 * after skips the split and may add a clone; anything else splits and may then add a clone.
	 */
	public void performInternal() {

		if (analysisResult.isInsertEmptyPageOnly()
				&& analysisResult.isBeforeBreak()) {
			pushIntoEmptyPage(analysisResult.getBreakBox());

		} else {

			if (!analysisResult.isInsertEmptyPageOnly()) {

				if (analysisResult.isBeforeBreak()) {
					SplitViewTreeBeforeOperation op = new SplitViewTreeBeforeOperation(
							getViewRoot());
					op.setBox(analysisResult.getBreakBox());
					op.setContainerType(analysisResult.getContainerType());
					op.perform();
				} else {
					SplitViewTreeAfterOperation op = new SplitViewTreeAfterOperation(
							getViewRoot());
					op.setBox(analysisResult.getBreakBox());
					op.setContainerType(analysisResult.getContainerType());
					op.perform();
				}
			}

			if (analysisResult.isInsertEmptyPage() && getViewRoot().isPagedMedia()) {
				// create empty page for pageTurn
				insertPageClone(analysisResult.getBreakBox(), analysisResult
						.isBeforeBreak());
			}
		}
	}

	private void insertPageClone(BoxViewNode box, boolean beforeBreak) {
		PageBox page = box.getPageBox();
		BoxViewNode pageClone = page.cloneBoxViewNode();

		BoxViewNode pageParent = page.getParent();
		pageParent.insert(pageClone, page, beforeBreak);
	}

	/**
	 * The clone is inserted with flag false, and the page's content child is pushed into it as a
	 * run of one, being both first and last.
	 */
	private void pushIntoEmptyPage(BoxViewNode box) {
		PageBox page = box.getPageBox();
		PageBox pageClone = (PageBox) page.cloneBoxViewNode();

		BoxViewNode pageParent = page.getParent();
		pageParent.insert(pageClone, page, false);

		BoxViewNode pageContentChild = page.getPageContentChild();

		PushOperation pushOp = new PushOperation(pageClone, pageContentChild,
				pageContentChild);
		pushOp.perform();
	}

	/**
	 * Also sets box to the break box, so the inherited box matches the analysis; null clears both.
	 */
	public void setAnalysisResult(BreakAnalysisResult result) {
		this.analysisResult = result;
		if (result != null) {
			box = result.getBreakBox();
		} else {
			box = null;
		}
	}

	public BreakAnalysisResult getAnalysisResult() {
		return analysisResult;
	}
}
