/*
 * Carries out one BreakRequest on the box tree. A hidden break-before clones the box's page after
 * it, moves the page's first child box into the clone and marks the original page blank. A visible
 * request runs a BoxLayoutDispatcher on a parent box instead. For a break-before, it starts at the
 * resolved break box; for a break-after, at the box's next sibling. After that, a flagged request
 * in a paginated render adds a blank copy of the page.
 */
package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.floating.FloatBox;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.table2.TableCell2;

import java.util.Objects;

final class AdoptionTask extends BreakAction {

    private final BreakRequest request;

    public AdoptionTask(ViewRoot context, BreakRequest request) {
        super(context);
        this.request = Objects.requireNonNull(request);
    }

	@Override
	public void apply() {
        if (request.isHidden() && request.isBefore()) {
            replacePageArea(request.getBox());
            return;
        }
        // Read before any dispatching, so a break-before can later tell whether the box left this
        // page.
        PageBox sourceBefore = request.getBox().getPageArea();
        if (!request.isHidden()) {
            if (request.isBefore()) {
                // resolve the box to break before
                LayoutBox anchor = getFragmentBreaker().resolveEffective(request.getBox());
                // break parent before current
                BoxLayoutDispatcher dispatcher = new BoxLayoutDispatcher(getRenderContext());
                dispatcher.setBox(anchor.getParent());
                dispatcher.setNextBox(anchor);
                dispatcher.setOwner(request.getContainer());
                dispatcher.setContext(request);
                dispatcher.apply();
                if (anchor.isFloated()) {
                	((FloatBox)anchor).setExclusions((LineBox)null);
                }
            } else {
                // resolve box to loose
                LayoutBox box = request.getBox();
                // An inline box is treated as an InlineTextBox, and its next logical box link is
                // cleared before the dispatch.
                if (box.isInline()) {
                	((InlineTextBox)box).setNextLogicalBox((com.dallator.xml.core.view.inline.LayoutBox)null);
                }
                if (box.isTableCell()) {
                	// use the box of the cell
                	box = ((TableCell2)box).getBox();
                }
                BoxLayoutDispatcher dispatcher = new BoxLayoutDispatcher(getRenderContext());
                dispatcher.setBox(box.getParent());
                dispatcher.setNextBox(box.getNextSibling());
                dispatcher.setOwner(request.getContainer());
                dispatcher.setContext(request);
                dispatcher.apply();
            }
        }
        if (request.isFlagged() && getRenderContext().isPaginated()) {
            // rebuild page area
            if (request.isBefore() && request.getBox().getPageArea() == sourceBefore) {
                // updating the same page
            } else {
                rebuildPageArea(request.getBox(), request.isBefore());
            }
        }
	}

    private void replacePageArea(LayoutBox box) {
        PageBox page = box.getPageArea();
        PageBox clone = getRenderContext().getContextBoxTreeBuilder().createClone(page);
        page.getParent().insertAfter(clone, page);
        clone.layout();
        LayoutBox first = page.getFirstChildBox();
        new BreakSplitter(clone, first, first).apply();
        page.markBlankPage();
    }

    /**
     * The copy is marked blank before it is inserted and laid out. insertBefore chooses which side
     * of the page it goes on, and only a copy placed before the page takes over the page's
     * footnote area.
     */
    private void rebuildPageArea(LayoutBox box, boolean insertBefore) {
        PageBox page = box.getPageArea();
        PageBox copy = getRenderContext().getContextBoxTreeBuilder().createClone(page);
        copy.markBlankPage();
        page.getParent().insertBetween(copy, page, insertBefore);
        copy.layout();
        if (insertBefore && page.hasFootnoteArea()) {
	        // link footnotes
	        getRenderContext().getContextFootnoteLayout().moveAreaTo(page, copy);
        }
    }
}
