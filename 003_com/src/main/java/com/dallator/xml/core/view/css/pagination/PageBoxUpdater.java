/*
 * Applies a break analysis to the pages. A break that is keep-with-next and allowed copies the
 * break box's page, flags the pages after it for new styling and moves the page's last content
 * child to the copy. A break without keep-with-next goes to a ColumnSplitter when allowed and to a
 * CellSplitter when not. A forced break in paged media also inserts a copy of the page.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;

public class PageBoxUpdater extends AbstractBreakOperation {
    @Override
    public void execute() {
        // execute reads analysisResult without a null check, so a non-null result must have been
        // set first.
        if (analysisResult.isKeepWithNext() && analysisResult.isAllowBreak()) {
            splitPageBox(analysisResult.getBreakBox());
        } else {
            if (!analysisResult.isKeepWithNext()) {
                if (analysisResult.isAllowBreak()) {
                    ColumnSplitter columnSplitter = new ColumnSplitter(getContext());
                    columnSplitter.setBox(analysisResult.getBreakBox());
                    columnSplitter.setBreakType(analysisResult.getContainerType());
                    columnSplitter.setAnalysisResult(analysisResult);
                    columnSplitter.run();
                } else {
                    CellSplitter cellSplitter = new CellSplitter(getContext());
                    cellSplitter.setBox(analysisResult.getBreakBox());
                    cellSplitter.setBreakType(analysisResult.getContainerType());
                    cellSplitter.setAnalysisResult(analysisResult);
                    cellSplitter.run();
                }
            }

            if (analysisResult.isForcedBreak() && getContext().isPagedMedia()) {
                // insert a new page for the forced break
                insertPageCopy(analysisResult.getBreakBox(), analysisResult.isAllowBreak());
            }
        }
    }

    private void insertPageCopy(BlockBox fromBox, boolean useMySelf) {
        PageBox fromPage = fromBox.getPageBox();
        markLayoutFrom(fromPage, useMySelf);
        PageBox breakPage = getContext().getViewFactory().copyBox(fromPage);
        // The same flag decides whether fromPage is itself marked for new styling and is passed as
        // the last argument of insert.
        fromPage.getParent().insert(breakPage, fromPage, useMySelf);
    }

    private void splitPageBox(BlockBox fromBox) {
        PageBox fromNode = fromBox.getPageBox();
        PageBox clonePage = getContext().getViewFactory().copyBox(fromNode);
        // Marking runs before insertion, so the new page is not yet a sibling and is not walked.
        markLayoutFrom(fromNode, false);
        fromNode.getParent().insert(clonePage, fromNode, false);
        // move the page's top box to the new page
        BlockBox topBox = fromNode.getLastContentChild();
        RangeOperation mover = new RangeOperation(clonePage, topBox, topBox);
        mover.run();
    }

    /**
     * Marks all pages starting with given page for relayout.
     *
     * @param inclusive Decides wether the start page is marked or not.
     */
    private void markLayoutFrom(PageBox startPage, boolean inclusive) {
        // Every sibling from startPage, or from the page after it, to the last is set to
        // NEED_STYLE; each sibling is cast to PageBox, so the parent must hold only pages.
        PageBox page = inclusive ? startPage : (PageBox) startPage.getNextSibling();
        while (page != null) {
            page.setLayoutState(UpdateLevel.NEED_STYLE);
            page = (PageBox) page.getNextSibling();
        }
    }

    @Override
    public void setAnalysisResult(BreakResult analysisResult) {
        super.setAnalysisResult(analysisResult);
        if (analysisResult != null) {
            // The break box also becomes the operation's box, and it is reset to null together
            // with the result.
            box = analysisResult.getBreakBox();
        } else {
            box = null;
        }
    }

    public PageBoxUpdater(ViewRoot viewRoot) {
        super(viewRoot);
    }
}
