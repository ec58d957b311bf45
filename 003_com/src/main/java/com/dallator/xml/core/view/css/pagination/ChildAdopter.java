/*
 * Moves a run of sibling block boxes under another block box, the adopter, as one layout
 * operation. collectSiblings gathers the run from adoptedFirst to adoptedLast, leaving out header
 * or footer row groups, footnote areas, page float areas and continuation marker content.
 * placeAdopted then appends, prepends or inserts the boxes in DOM order and passes each one to the
 * subclass's attach. The parent of adoptedFirst is stored at construction as loosingParent.
 * afterExecute uses it to reach that parent's next undividable container after the boxes have
 * moved.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.FootnoteManager;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.table2.RowGroupBox;

import java.util.ArrayList;
import java.util.List;

abstract class ChildAdopter extends LayoutOperation {


    /**
     * Where placeAdopted puts the boxes: after the adopter's last child, before its first child,
     * or each at its own DOM-order place.
     */
    enum InsertPosition {
        AFTER_LAST, BEFORE_FIRST, DOM_ORDER
    }

    /**
     * loosingParent is read here, before anything moves, so adoptedFirst must be non-null and
     * still in its first parent; prepend is used only when the adopter is a table, table wrapper
     * or row group.
     */
    public ChildAdopter(boolean prepend, BlockBox adopter, BlockBox adoptedFirst, BlockBox adoptedLast) {
        super(adopter.getViewRoot());
        this.prepend = prepend;
        this.adopter = adopter;
        this.adoptedFirst = adoptedFirst;
        this.adoptedLast = adoptedLast;
        loosingParent = adoptedFirst.getParent();
    }

    public void setAdoptedFirst(BlockBox adoptedFirst) {
        this.adoptedFirst = adoptedFirst;
    }

    public BlockBox getAdoptedFirst() {
        return adoptedFirst;
    }

    public void setAdoptedLast(BlockBox adoptedLast) {
        this.adoptedLast = adoptedLast;
    }

    public BlockBox getAdoptedLast() {
        return adoptedLast;
    }

    public void setAdopter(BlockBox adopter) {
        this.adopter = adopter;
    }

    public BlockBox getAdopter() {
        return adopter;
    }

    /**
     * Parent of adoptedFirst at construction time; setAdoptedFirst does not change it.
     */
    public BlockBox getLoosingParent() {
        return loosingParent;
    }


    /**
     * Collects the siblings from first to last, skipping header or footer row groups,
     * footnote areas, page float areas and continuation marker content.
     */
    protected List<BlockBox> collectSiblings(BlockBox first, BlockBox last) {
        List<BlockBox> adopted = new ArrayList<BlockBox>();
        BlockBox sibling = first;
        // Follows next siblings from first and stops once last has been visited, even when last
        // itself is skipped; if last never comes, the walk runs to the end of the sibling chain.
        do {
            if (!isSkippable(sibling)) {
                adopted.add(sibling);
            }
            if (sibling == last) {
                break;
            }
            sibling = sibling.getNextSibling();
        } while (sibling != null);
        return adopted;
    }

    private boolean isSkippable(BlockBox child) {
        // Row groups are judged only by their header or footer flag; all other boxes by the
        // footnote, page float and continuation marker tests.
        if (child.isTableRowGroup()) {
            RowGroupBox rowGroup = (RowGroupBox) child;
            return rowGroup.isHeaderOrFooterGroup();
        } else
          return child.isFootnoteArea() || child.isPageFloatArea() || child.isContinuationMarkerGeneratedContent();
    }

    /**
     * Inserts the adopted boxes into the adopter at the chosen position.
     */
    protected void placeAdopted(BlockBox adopter, BlockBox adoptedFirst, BlockBox adoptedLast, List<BlockBox> adopted) {
        final InsertPosition position = chooseInsertPosition(adopter, adoptedFirst, adoptedLast);
        if (position == InsertPosition.AFTER_LAST) {
            appendAdopted(adopter, adopted);
        } else if (position == InsertPosition.BEFORE_FIRST) {
            prependAdopted(adopter, adopted);
        } else {
            insertInOrder(adopter, adopted);
        }
        // Runs after every insertion path, since the adopter's children have changed.
        adopter.invalidateViewCharSequence();
    }

    private InsertPosition chooseInsertPosition(BlockBox adopter, BlockBox adoptedFirst, BlockBox adoptedLast) {
        // Tables, table wrappers and row groups take the boxes at one end, chosen by prepend,
        // without any DOM-order check.
        if (isAtBoundary(adopter)) {
            return prepend ? InsertPosition.BEFORE_FIRST : InsertPosition.AFTER_LAST;
        }
        if (adopter.hasChildren()) {
            // After the last child when the adopter is the previous twin of adoptedFirst's parent
            // and adoptedFirst's previous twin is the adopter's last child, or when adoptedFirst
            // comes after that last child in DOM order.
            boolean afterLast = ( ((adoptedFirst.getParent().getPreviousTwin() == adopter) && (adoptedFirst.getPreviousTwin() == adopter.getLastChild()))
              || (adoptedFirst.compareBoxDomOrder(adopter.getLastChild()) > 0) );
            if (!afterLast) {
                // Compares against adoptedLast's last child when it has children, else against
                // adoptedLast; a positive result means the adopter's first child comes later in
                // DOM order, so the boxes go in front of it.
                boolean beforeFirst = (
                  (adoptedLast.hasChildren() && (adopter.getFirstChild().compareBoxDomOrder(adoptedLast.getLastChild()) > 0))
                    || (!adoptedLast.hasChildren() && (adopter.getFirstChild().compareBoxDomOrder(adoptedLast) > 0)) );
                return beforeFirst ? InsertPosition.BEFORE_FIRST : InsertPosition.DOM_ORDER;
            }
        }
        // Also reached for an adopter with no children, which always takes the boxes at its end.
        return InsertPosition.AFTER_LAST;
    }

    private boolean isAtBoundary(BlockBox adopter) {
        return adopter.isTableRowGroup() || adopter.isTable() || adopter.isTableWrapper();
    }

    protected void appendAdopted(BlockBox adopter, List<BlockBox> adopted) {
        // Plain adopters attach each box right after inserting it. Tables, row groups and rows
        // first insert every box, then run afterAdopt once on the whole list, then attach them
        // all, so afterAdopt sees every box in place.
        if (isPlainBox(adopter)) {
            for (int i = 0; i < adopted.size(); i++) {
                BlockBox box = adopted.get(i);
                adopter.appendChild(box);
                adoptOne(box);
            }
        } else {
            for (int i = 0; i < adopted.size(); i++) {
                BlockBox box = adopted.get(i);
                adopter.appendChild(box);
            }
            afterAdopt(adopted);
            for (int i = 0; i < adopted.size(); i++) {
                BlockBox box = adopted.get(i);
                adoptOne(box);
            }
        }
    }

    protected void prependAdopted(BlockBox adopter, List<BlockBox> adopted) {
        if (isPlainBox(adopter)) {
            // Going backwards and inserting before the current first child keeps list order: for
            // [a, b], b goes in first and then a goes before it.
            for (int i = adopted.size() - 1; i >= 0; i--) {
                BlockBox box = adopted.get(i);
                adopter.insertBefore(box, adopter.getFirstChild());
                adoptOne(box);
            }
        } else {
            for (int i = adopted.size() - 1; i >= 0; i--) {
                BlockBox box = adopted.get(i);
                adopter.insertBefore(box, adopter.getFirstChild());
            }
            afterAdopt(adopted);
            // Attaching also runs from the last box to the first.
            for (int i = adopted.size() - 1; i >= 0; i--) {
                BlockBox box = adopted.get(i);
                adoptOne(box);
            }
        }
    }

    private void insertInOrder(BlockBox adopter, List<BlockBox> adopted) {
        if (isPlainBox(adopter)) {
            // insertInDomOrder finds each box's place by itself, so the backward loop only fixes
            // the order of the attach calls.
            for (int i = adopted.size() - 1; i >= 0; i--) {
                BlockBox box = adopted.get(i);
                adopter.insertInDomOrder(box, false);
                adoptOne(box);
            }
        } else {
            for (int i = adopted.size() - 1; i >= 0; i--) {
                BlockBox box = adopted.get(i);
                adopter.insertInDomOrder(box, false);
            }
            afterAdopt(adopted);
            for (int i = adopted.size() - 1; i >= 0; i--) {
                BlockBox box = adopted.get(i);
                adoptOne(box);
            }
        }
    }

    /**
     * Tables, row groups and rows take the insert-all, afterAdopt, attach-all path in the three
     * placement methods.
     */
    private boolean isPlainBox(BlockBox box) {
        return !(   box.isTableRow()
          || box.isTableRowGroup()
          || box.isTable());
    }

    /**
     * No-op hook, called once per placement for non-plain adopters, after all boxes are inserted
     * and before any is attached.
     */
    protected void afterAdopt(List<BlockBox> adopted) {
    }

    private void adoptOne(BlockBox adopted) {
        attach(adopted);
    }

    /**
     * True when the box's previous or next twin has the same parent as the box, so both pieces of
     * the split box sit in one container.
     */
    final boolean isAdjacentSibling(BlockBox box) {
        if (box.hasPreviousTwin() && (box.getPreviousTwin().getParent() == box.getParent())) {
            return true;
        }
        if (box.hasNextTwin() && (box.getNextTwin().getParent() == box.getParent())) {
            return true;
        }
        return false;
    }

    /**
     * Called once for each adopted box, after the box has been inserted into the adopter.
     */
    protected abstract void attach(BlockBox box);

    @Override
    protected void afterExecute() {
        // Descends through first children of adoptedFirst until one marks a page-name change
        // against the adopter's page; if one is found, that page is invalidated to NEED_STYLE.
        BlockBox addedFootnoteChild = null;
        PageBox myPage = adopter.getPageBox();
        // Skipped when the adopter is not on any page.
        if (myPage != null) {
            addedFootnoteChild = adoptedFirst.getFirstChild();
            while ((addedFootnoteChild != null) && !PageBox.isPageNameChange(myPage, addedFootnoteChild)) {
                addedFootnoteChild = addedFootnoteChild.getFirstChild();
            }
            if (addedFootnoteChild != null) {
                myPage.invalidate(UpdateLevel.NEED_STYLE);
            }
        }
        // The old parent's next undividable container gets pruneForeignFootnotes on its footnote
        // manager, when it has line box info.
        if (loosingParent != null) {
            PageContainerBox remainclone = loosingParent.getNextUndividableContainer();
            if ((remainclone != null) && remainclone.hasLineBoxInfo()) {
                FootnoteManager footnoteMgr = remainclone.getLineBoxInfo();
                if (footnoteMgr != null) {
                    footnoteMgr.pruneForeignFootnotes();
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(getClass().getSimpleName());
        result.append("[adopter=").append(adopter);
        result.append(",loosingParent=").append(loosingParent);
        result.append(",adoptedFirst=").append(adoptedFirst);
        result.append(",adoptedLast=").append(adoptedLast);
        result.append("]");
        return result.toString();
    }

    /**
     * Fixed at construction; the setters cannot change it.
     */
    private final boolean prepend;
    private BlockBox adopter;
    private BlockBox loosingParent;
    private BlockBox adoptedFirst;
    private BlockBox adoptedLast;

}
