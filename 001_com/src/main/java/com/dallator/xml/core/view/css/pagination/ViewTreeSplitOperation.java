/*
 * Splits the view tree above a box, so that its children from the first moved child onward go into
 * a next fragment (a twin) of each ancestor, until an ancestor is its own twin. obtainTwin picks a
 * strategy by box kind. Page containers are their own twin. Column containers, undividable
 * containers, table-formatted boxes and generic boxes each have their own split method, and most
 * of these split the parent first with splitAtParent and then place the box's twin with
 * insertTwin. Inside tables, splitAtParent hands off to the row-group, row and cell break
 * operations; elsewhere it recurses through a nested instance of this class.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.UndividableContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;

class ViewTreeSplitOperation
        extends AdvancedBreakOperation {

    private ViewTreeSplitOperation nestedSplit;

    public ViewTreeSplitOperation(final ViewRoot viewRoot) {
        super(viewRoot);
    }

    /**
     * Always returns null. Table row groups, rows and cells must never reach this method.
     */
    protected BoxViewNode getParentTwin(BoxViewNode originParent) {
        assert !originParent.isTableRowGroupBoxView() &&
                !originParent.isTableRowBoxView() &&
                !originParent.isTableCellBoxView();
        // no parent twin is provided
        return null;
    }

    /**
     * sourceParent is ignored; the twin depends only on the original box and this operation's
     * container type.
     */
    protected BoxViewNode getOrCreateTwin(BoxViewNode original, BoxViewNode sourceParent) {
        return obtainTwin(original, getContainerType());
    }

    protected void doPostProcessing(BoxViewNode node, BoxViewNode structureTwin, BoxViewNode domTwin) {
        // Relocated children are moved only when the node has a separate DOM twin and is not a
        // page box.
        if (node != domTwin && !node.isPageBox()) {
            // move relocated children
            moveChildren(node, structureTwin, domTwin);
        }
    }

    /**
     * The order of checks matters. A table cell that is a column container goes to
     * splitColumnContainer, and a page container returns itself before any other test, which stops
     * the upward recursion.
     */
    private BoxViewNode obtainTwin(BoxViewNode original, short containerType) {
        assert !original.isTableRowGroupBoxView() &&
                !original.isTableRowBoxView() &&
                (!original.isTableCellBoxView() || (original.isTableCellBoxView() &&
                        original.isColumnContainer()));

        if (original.isPageContainer()) {
            return original;
        }
        if (original.isColumnContainer()) {
            return splitColumnContainer(original, containerType);
        }
        if (original.isUndividableContainerBox()) {
            return splitUndividable((UndividableContainerBox) original, containerType);
        }
        if (original.getFormatter().isTableFormatter()) {
            return splitTableBox(original, containerType);
        }
        return splitGeneric(original, containerType);
    }

    private BoxViewNode splitColumnContainer(BoxViewNode container, short containerType) {
        // For container types 3 and 0, the column container is its own twin and the split stops
        // here. Type 5 is passed up as 0, so any column container above it returns itself.
        if (containerType == 3 || containerType == 0) {
            return container;
        }
        if (containerType == 5) {
            containerType = 0;
        }
        // get twins for parent
        // container is already in tree
        return insertTwin(container, splitAtParent(container, containerType));
    }

    /**
     * Page and continuous boxes live in their parent, while column boxes go into the parent's
     * twin, which is obtained recursively. An existing next sibling container is reused, and a
     * clone is made only when there is none.
     */
    private UndividableContainerBox splitUndividable(UndividableContainerBox undividable, short containerType) {
        BoxViewNode containingBlock = null;

        if (undividable.isPageBox() || undividable.isContinuousBox()) {
            // parent of page- and continuous-boxes is their container
            containingBlock = undividable.getParent();
        } else if (undividable.isColumnBox()) {
            // columns are placed in the twin of their parent
            containingBlock = obtainTwin(undividable.getParent(), containerType);
        }
        assert containingBlock != null;
        UndividableContainerBox nextContainer = (UndividableContainerBox) undividable.getNextSibling();
        if (nextContainer == null) {
            // no next container, so create one
            nextContainer = (UndividableContainerBox) undividable.cloneBoxViewNode();
            containingBlock.insertBefore(nextContainer, undividable.getNextSibling());
        }
        assert nextContainer != null;
        // The whole subtree of the returned container, whether reused or newly cloned, gets layout
        // state 1.
        nextContainer.setLayoutStateInSubtree((short) 1);
        return nextContainer;
    }

    private BoxViewNode splitTableBox(BoxViewNode originBox, short containerType) {
        BoxViewNode parentPart;
        // When the parent must not be split, the grandparent is split instead and the parent's
        // twin is inserted there. The table box's twin is then placed under that parent twin.
        if (getPaginationToolkit().isParentSplitPrevented(originBox)) {
            BoxViewNode twinOfGrandParent = obtainTwin(originBox.getParent().getParent(), containerType);
            parentPart = insertTwin(originBox.getParent(), twinOfGrandParent);
        } else {

            parentPart = splitAtParent(originBox, containerType);

        }
        return insertTwin(originBox, parentPart);
    }

    private BoxViewNode splitGeneric(BoxViewNode original, short containerType) {
        BoxViewNode firstFragment = null;
        // When splitting at the parent is prevented, the parent's twin is obtained directly
        // through obtainTwin instead of splitting the parent at originBox.
        if (getPaginationToolkit().isParentSplitPrevented(original)) {
            BoxViewNode twinOfParent = obtainTwin(original.getParent(), containerType);
            firstFragment = twinOfParent;
        } else {
            firstFragment = splitAtParent(original, containerType);
        }
        return insertTwin(original, firstFragment);
    }

    /**
     * Reuses an existing next twin, or makes one with a non-fraternal basic break. An existing
     * twin is moved under firstFragment unless it already sits in the next undividable container.
     * Either way the twin is returned.
     */
    private final BoxViewNode insertTwin(BoxViewNode originBox, BoxViewNode firstFragment) {
        BoxViewNode nextFragment = originBox.getNextTwin();
        if (nextFragment == null) {
            BasicBreakOperation split = new BasicBreakOperation(getViewRoot());
            split.setBox(originBox);
            split.setFraternal(false);
            split.perform();
            nextFragment = split.getTwin();
            firstFragment.insertInDomOrder(nextFragment, false);
        } else if (!isInNextUndivContainer(originBox, nextFragment)) {
            firstFragment.insertInDomOrder(nextFragment, false);
        }
        return nextFragment;
    }

    /**
     * The sibling after originBox becomes the first moved child. For a parent with children A, B
     * and C split at A, B and C go to the parent's twin. TableRowBreak receives no moved child.
     */
    private BoxViewNode splitAtParent(BoxViewNode originBox, short containerType) {
        if (originBox.getParent().isTableRowGroupBoxView()) {
            TableRowGroupBreak split = new TableRowGroupBreak(getViewRoot());
            split.setRowGroup((TableRowGroupBoxView) originBox.getParent());
            split.setMovedRow((TableRowBoxView) originBox.getNextSibling());
            split.setContainerType(containerType);
            split.setSplitSpanningCells(false);
            split.perform();
            return split.getResult();
        } else if (originBox.getParent().isTableRowBoxView()) {
            TableRowBreak split = new TableRowBreak(getViewRoot());
            split.setRow((TableRowBoxView) originBox.getParent());
            split.setContainerType(containerType);
            split.perform();
            return split.getResult();
        } else if (originBox.getParent().isTableCellBoxView()) {
            TableCellBreak split = new TableCellBreak(getViewRoot());
            split.setCell((TableCellBoxView) originBox.getParent());
            split.setMovedChild(originBox.getNextSibling());
            split.setContainerType(containerType);
            split.perform();
            return split.getResult();
        } else {
            // get twins for parent
            // container is already in tree
            if (nestedSplit == null) {
                nestedSplit = new ViewTreeSplitOperation(getViewRoot());
            }
            nestedSplit.setBox(originBox.getParent());
            nestedSplit.setFirstMovedChild(originBox.getNextSibling());
            nestedSplit.setContainerType(containerType);
            nestedSplit.perform();
            return nestedSplit.getResult();
        }
    }

    public BoxViewNode getBox() {
        return box;
    }

    public void setBox(BoxViewNode box) {
        this.box = box;
    }

    public BoxViewNode getFirstMovedChild() {
        return movedChild;
    }

    /**
     * Stored in the inherited movedChild field, which the base break operation reads.
     */
    public void setFirstMovedChild(BoxViewNode firstMovedChild) {
        this.movedChild = firstMovedChild;
    }

}
