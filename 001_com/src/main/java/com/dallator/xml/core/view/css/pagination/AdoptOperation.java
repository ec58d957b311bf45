/*
 * Pagination step that moves a run of sibling boxes under an adopter box and places them relative
 * to the adopter's existing children. determineAdoptedChildren builds the list of boxes to move,
 * and adoptChildren then chooses where that list goes. Subclasses supply merge, which runs on each
 * box right after it is inserted.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;

import java.util.ArrayList;
import java.util.List;

abstract class AdoptOperation extends PaginationOperation {

    protected BoxViewNode adoptedFirst;
    protected BoxViewNode adoptedLast;
    protected BoxViewNode adopter;

    public AdoptOperation (BoxViewNode adopter, BoxViewNode adoptedFirst, BoxViewNode adoptedLast) {
        // The view root is read from the adopter, so the adopter must not be null.
        super(adopter.getViewRoot());
        this.adopter = adopter;
        this.adoptedFirst = adoptedFirst;
        this.adoptedLast = adoptedLast;
    }


    /**
     * Collects the siblings from adoptedFirst up to adoptedLast,
     * skipping table header and footer groups.
     *
     * @param adoptedFirst BoxViewNode
     * @param adoptedLast BoxViewNode
     */
    protected List determineAdoptedChildren(BoxViewNode adoptedFirst, BoxViewNode adoptedLast) {
        BoxViewNode current = adoptedFirst;
        List adoptedChildren = new ArrayList();
        // The do-while always takes adoptedFirst, so it must not be null; if adoptedLast is never
        // met, the walk runs on to the last sibling.
        do {
            if (current.isTableRowGroup()) {
                TableRowGroupBoxView trgb = (TableRowGroupBoxView)current;
                // Header and footer row groups stay where they are, while other row groups and
                // ordinary boxes are kept in sibling order.
                if (!trgb.isTableHeaderGroup() && !trgb.isTableFooterGroup()) {
                    adoptedChildren.add(current);
                }
            } else {
                adoptedChildren.add(current);
            }
            if (current == adoptedLast) {
                break;
            }
            current = current.getNextSibling();
        } while (current != null);
        return adoptedChildren;
    }

    /**
     * Inserts the adopted children after the last child, before the first child
     * or in DOM order, depending on their position relative to the existing children.
     */
    protected void adoptChildren(BoxViewNode pullBox, BoxViewNode adoptedLast, BoxViewNode adoptedFirst, List adoptedChildren) {
        // An empty pullBox, or a run whose last box compares after pullBox's last child in DOM
        // order, takes the plain append path.
        if (!pullBox.hasChildren() || adoptedLast.compareBoxDomOrder(pullBox.getLastChild()) > 0) {
            insertChildrenAfterLast(pullBox, adoptedChildren);
        } else if (adoptedFirst.hasChildren() && pullBox.getFirstChild().compareBoxDomOrder(adoptedFirst.getLastChild()) > 0) {
            insertChildrenBeforeFirst(pullBox, adoptedChildren);
        } else if (!adoptedFirst.hasChildren() && pullBox.getFirstChild().compareBoxDomOrder(adoptedFirst) > 0) {
            insertChildrenBeforeFirst(pullBox, adoptedChildren);
        } else {
            // Ranges that overlap fall back to inserting each box at its own DOM position.
            insertChildrenInDomOrder(pullBox, adoptedChildren);
        }
    }

    /**
     * InsertChildrenAfterLast
     * 
     * @param pullBox BoxViewNode
     * @param adoptedChildren List
     */
    protected void insertChildrenAfterLast(BoxViewNode pullBox, List adoptedChildren) {
        for (int i = 0; i < adoptedChildren.size(); i++) {
            BoxViewNode child = (BoxViewNode)adoptedChildren.get(i);
            pullBox.appendChild(child);
            merge(child);
        }
    }

    /**
     * InsertChildrenBeforeFirst
     * 
     * @param pullBox BoxViewNode
     * @param adoptedChildren List
     */
    protected void insertChildrenBeforeFirst(BoxViewNode pullBox, List adoptedChildren) {
        // firstChild is read once, so each box lands just before that same original child, and the
        // list order is kept ahead of it.
        BoxViewNode firstChild = pullBox.getFirstChild();
        for (int i = 0; i < adoptedChildren.size(); i++) {
            pullBox.insertBefore((BoxViewNode)adoptedChildren.get(i), firstChild);
            merge((BoxViewNode)adoptedChildren.get(i));
        }
    }

    private void insertChildrenInDomOrder(BoxViewNode pullBox, List adoptedChildren) {
        // Walks the list from the end, merging each box right after it is placed.
        for (int i = adoptedChildren.size() - 1; i >= 0; i--) {
            pullBox.insertInDomOrder((BoxViewNode)adoptedChildren.get(i), true);
            merge((BoxViewNode)adoptedChildren.get(i));
        }
    }

    /**
     * Called once for each adopted box, right after it is placed under pullBox.
     */
    protected abstract void merge(BoxViewNode child);

    public BoxViewNode getAdoptedFirst() {
        return adoptedFirst;
    }

    public void setAdoptedFirst(BoxViewNode adoptedFirst) {
        this.adoptedFirst = adoptedFirst;
    }

    public BoxViewNode getAdoptedLast() {
        return adoptedLast;
    }

    public void setAdoptedLast(BoxViewNode adoptedLast) {
        this.adoptedLast = adoptedLast;
    }

    public BoxViewNode getAdopter() {
        return adopter;
    }

    public void setAdopter(BoxViewNode adopter) {
        this.adopter = adopter;
    }

}
