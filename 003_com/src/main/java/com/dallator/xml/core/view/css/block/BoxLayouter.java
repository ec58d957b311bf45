/*
 * Drives block layout of a view tree. layoutRoot runs repeated whole-tree passes over the view
 * root. layoutBox, layoutBlock and layoutPage lay out single boxes through layoutBoxNow, which
 * sizes the box and runs its formatter, and runs the finishing steps once the box and all its
 * children are complete. While a region flow content box or a column box is being laid out it sits
 * on a stack, so getContainer and isInsideContainer can tell which fragmentation containers
 * enclose the current box. The page or continuous container is held separately through setPageBox,
 * and reset, which layoutRoot calls first, clears the stacks and flags.
 */
package com.dallator.xml.core.view.css.block;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.FlagHolder;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.boxes.ColumnBox;
import com.dallator.xml.core.view.css.boxes.MultiColumnFormatter;
import com.dallator.xml.core.view.css.regions.RegionFlowContent;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.boxgroup.AnchorBoxGroup;
import com.dallator.xml.core.view.css.floats.PageFloatArea;
import com.dallator.xml.core.view.css.floats.PageFloatLayouter;
import com.dallator.xml.core.view.css.content.ContentUtils;
import com.dallator.xml.core.util.BoxRect;

import java.util.Collection;
import java.util.Stack;

public final class BoxLayouter {

    /**
     * Caps the extra passes in layoutRoot after the first one, so a root that keeps invalidating
     * itself gets at most four passes in all.
     */
    private static final int MAX_LAYOUT_PASSES = 3;

    /**
     * The abort check in layoutBoxNow runs only for children of parents with more than 128
     * children, and there only at indexes 127, 255, 383 and so on.
     */
    private static final int CHILD_CHECK_INTERVAL = 128;

    private final ViewRoot viewRoot;

    /**
     * Column boxes whose layout is in progress, innermost on top; layoutBlock pushes and pops
     * them.
     */
    private final Stack<ColumnBox> blockStack = new Stack<>();

    /**
     * Region flow content boxes whose layout is in progress, innermost on top; layoutBox pushes
     * and pops them.
     */
    private final Stack<RegionFlowContent> regionStack = new Stack<>();

    /**
     * True only while layoutPass runs the root formatter; it is cleared before absolute positions
     * are computed.
     */
    private boolean busy;

    private boolean deferred;

    /**
     * Answers both PAGE and CONTINUOUS break types, and is the only container matched for page and
     * continuous boxes in isInsideContainer.
     */
    private PageContainerBox pageBox;


    public BoxLayouter(final ViewRoot viewRoot) {
        super();
        this.viewRoot = viewRoot;
    }


    /**
     * Returns the layouter to an idle state with no enclosing containers; it must run before a new
     * root layout so that stale stack entries from an aborted layout are not seen.
     */
    public void reset() {
        this.busy = false;
        this.deferred = false;
        this.pageBox = null;

        this.blockStack.clear();
        this.regionStack.clear();
    }


    public boolean isBusy() {
        return this.busy;
    }


    private void setBusy(final boolean busy) {
        this.busy = busy;
    }


    public boolean isDeferred() {
        return this.deferred;
    }


    public void setDeferred(final boolean deferred) {
        this.deferred = deferred;
    }


    public void setPageBox(final PageContainerBox pageBox) {
        this.pageBox = pageBox;
    }


    private ColumnBox currentBlock() {
        return this.blockStack.isEmpty() ? null : this.blockStack.peek();
    }


    private RegionFlowContent currentRegion() {
        return this.regionStack.isEmpty() ? null : this.regionStack.peek();
    }


    /**
     * Picks the stack or field that matches the kind of container, so a container is found only
     * where its kind is recorded; a null container or any other kind gives false.
     */
    public boolean isInsideContainer(final PageContainerBox container) {
        if (container != null) {
            if (container.isColumnBox()) {
                return this.blockStack.contains(container);
            } else if (container.isRegionFlowContentBox()) {
                return this.regionStack.contains(container);
            } else if (container.isPageBox() || container.isContinuousBox()) {
                return this.pageBox == container;
            }
        }

        return false;
    }


    /**
     * Walks the chain of undividable containers from the box outward, each step going through the
     * parent of the last container found. The result is true only when every container in the
     * chain is currently being laid out; a box with no such container gives false.
     */
    public boolean isInsideUndividable(final BlockBox box) {
        PageContainerBox nextUndividableContainer = box.getNextUndividableContainer();
        if (nextUndividableContainer == null) {
            return false;
        }

        while (nextUndividableContainer != null) {
            if (!isInsideContainer(nextUndividableContainer)) {
                return false;
            }

            nextUndividableContainer = nextUndividableContainer.getParent().getNextUndividableContainer();
        }

        return true;
    }


    /**
     * Returns the innermost container for the break type, or null when nothing of that kind is
     * being laid out or the type has no case here.
     */
    public PageContainerBox getContainer(final PageContainerBox.BreakType type) {
        switch (type) {
            case REGION_FLOW_CONTENT:
                return currentRegion();
            case COLUMN:
                return currentBlock();
            case PAGE:
            case CONTINUOUS:
                return this.pageBox;
            default:
                return null;
        }
    }


    /**
     * Reuses the consumed height stored by the box's previous layout.
     */
    public void layoutBox(final BlockBox box, final float width) {
        layoutBox(box, width, box.getLastConsumedHeight());
    }


    /**
     * Keeps the box's current offsets, so only width and consumed height can change.
     */
    public void layoutBox(final BlockBox box, final float width, final float consumedHeight) {
        layoutBox(box, box.getBoxOffsetX(), box.getBoxOffsetY(), width, consumedHeight);
    }


    public void layoutBox(final BlockBox box, final float offsetX, final float offsetY, final float width,
            final float consumedHeight) {
        // Pushing the region for the whole call lets nested boxes find it through getContainer;
        // the finally keeps the stack balanced if layout throws.
        if (box.isRegionFlowContentBox()) {
            this.regionStack.push((RegionFlowContent) box);

            try {
                layoutBoxNow(box, offsetX, offsetY, width, consumedHeight);
            } finally {
                this.regionStack.pop();
            }
        } else {
            layoutBoxNow(box, offsetX, offsetY, width, consumedHeight);
        }
    }


    /**
     * Lays out a column box only when it is marked for layout, its width requires it, or offsetY
     * differs from getMarginBottom2; in that last case the whole subtree is marked first, so
     * children are laid out again too.
     */
    public void layoutBlock(final ColumnBox columnBox, final float offsetX, final float offsetY, final float width) {
        if (columnBox.getMarginBottom2() != offsetY) {
            columnBox.setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT);
        }

        if (columnBox.getLayoutState().isAtLeast(UpdateLevel.NEED_LAYOUT) || columnBox.needsLayout(width)) {
            columnBox.setMarginTop(offsetX);
            columnBox.setMarginBottom(offsetY);
            columnBox.setMarginLeft(width);

            // The column box stays on the stack while its own subtree is laid out, and the finally
            // pops it even on an exception.
            this.blockStack.push(columnBox);

            try {
                layoutBoxNow(columnBox, offsetX, offsetY, width, 0);
            } finally {
                this.blockStack.pop();
            }
        }
    }


    private void layoutBoxNow(final BlockBox box, final float offsetX, final float offsetY, final float width,
            final float consumedHeight) {
        // abort layout if requested
        // check only each n-th element to reduce performance loss
        if (box.getParent().getChildCount() > CHILD_CHECK_INTERVAL
                && box.getIndex() % CHILD_CHECK_INTERVAL == CHILD_CHECK_INTERVAL - 1) {
            // An aborted layout leaves this box untouched and returns early; callers see it with
            // its old state.
            if (box.getViewRoot().isAborted()) {
                return;
            }
        }

        // Style and offset are refreshed even when no relayout follows, so a box that only moved
        // keeps a correct position.
        box.updateStyle();
        box.setBoxOffset(offsetX, offsetY);

        if (box.needsLayout(width) || box.isInfluencedByFloats(offsetX, offsetY)) {
            // The state, width, consumed height and content offset are set before sizing and
            // formatting, because both read them from the box.
            box.setLayoutState(UpdateLevel.NEED_LAYOUT);
            box.setLayoutWidth(width);
            box.setLastConsumedHeight(consumedHeight);
            box.setContentOffsetY(0);

            this.viewRoot.getBoxSizeToolkit().layoutBox(box);

            final BaseFormatter formatter = box.getFormatter();
            final FormatterFactory.FormatterType formatterType = formatter.getType();

            if (FormatterFactory.isLeafFormatter(formatterType)) {
                if (box.hasChildren()) {
                    // Leaf formatters lay out content that is not a child box, so child boxes here
                    // mean the box tree is inconsistent.
                    throw new IllegalStateException(
                        "Formatter \"" + formatterType + "\" may not have child boxes.");
                }
            }

            // The formatter gets the space already used above this box plus the box's own
            // surrounding height from surroundingHeight.
            formatter.layout(consumedHeight + surroundingHeight(box));

            // Layout may detach the box, so finishing runs only while it still belongs to a view
            // root, its formatter is complete, its state is not above NEED_LAYOUT and no child is
            // still above NORMAL.
            if (box.getViewRoot() != null) {
                if (formatter.isComplete()
                    && box.getLayoutState().isAtMost(UpdateLevel.NEED_LAYOUT)) {
                    if (allChildrenLaidOut(box)) {
                        finishLayout(box);
                    }
                }
            }
        }
    }


    /**
     * Starts from the box's surrounding area height and corrects it for collapsed table borders
     * and grid contexts. For example, a collapsed table with no footer, a surrounding height of 30
     * and a bottom border of 2 gives 28.
     */
    private float surroundingHeight(final BlockBox box) {
        float surroundingAreaHeight = box.getSurroundingAreaHeight();
        if (box.isTable()) {
            final TableBox tableBox = (TableBox) box;
            if (tableBox.hasCollapsedBorders()) {
                if (tableBox.getFirstFooter() == null) {
                    surroundingAreaHeight -= tableBox.getBorderBottomWidth();
                }
            }
        } else if (box.isTableCell()) {
            TableCellBox cell = (TableCellBox) box;
            TableBox tableBox = cell.getTable();
            if (tableBox.hasCollapsedBorders()) {
                // A cell in the last row takes the table's bottom border width, any other cell its
                // own bottom border width.
                if (cell.getRow().isLastInTable()) {
                    surroundingAreaHeight += tableBox.getBorderBottomWidth();
                } else {
                    surroundingAreaHeight += cell.getBorderBottomWidth();
                }
            }
        }

        if (box.isGridFormattingContext()) {
            // Grid boxes drop their bottom part: the whole surrounding bottom for a decoration
            // break slice, otherwise only the bottom margin.
            if (box.isDecorationBreakSlice()) {
                surroundingAreaHeight -= box.getSurroundingAreaBottom();
            } else {
                surroundingAreaHeight -= box.getMarginBottom();
            }
        }

        return surroundingAreaHeight;
    }


    /**
     * Runs once a box and all its children are laid out. Used sizes are computed and the state is
     * lowered to NORMAL first, so the later steps read final heights.
     */
    private void finishLayout(final BlockBox box) {
        box.clearBoxDecorationBottom();
        this.viewRoot.getBoxSizeToolkit().updateUsedSizes(box);

        box.invalidateAbsolutePosition();
        box.decreaseLayoutState(UpdateLevel.NORMAL);

        final AnchorBoxGroup anchorBoxGroup = this.viewRoot.getAnchorBoxGroup();
        // When this box is an anchor target, every box whose generated content refers to it
        // through its keys is marked for new layout, because its counter value may have changed.
        if (anchorBoxGroup.matches(box)) {
            final Collection<BlockBox> targetCounterBoxes =
                this.viewRoot.getTargetCounterBoxGroup().collectBoxes(anchorBoxGroup.computeKeys(box));
            if (targetCounterBoxes != null) {
                for (final BlockBox targetCounterBox : targetCounterBoxes) {
                    ContentUtils.invalidateLayout(targetCounterBox);
                }
            }
        }

        // prevent from being executed outside paged media
        if (this.viewRoot.hasRunningElements() && this.viewRoot.isPagedMedia()) {
            this.viewRoot.getRunningElementManager().onPageChanged(box);
        }

        if (box.isUndividableContainerBox()) {
            final PageContainerBox container = (PageContainerBox) box;

            // Footnotes and page floats of an undividable container are placed against its final
            // content height; floats are laid out from the end, and an empty float area is removed
            // from the tree.
            if (container.hasLineBoxInfo()) {
                container.getLineBoxInfo().updateFootnoteOffset(container.getContentBoxHeight());
            }

            final PageFloatArea floatArea = container.getPageFloatArea();
            if (floatArea != null) {
                if (floatArea.hasChildren()) {
                    ((PageFloatLayouter) floatArea.getFormatter()).layoutFromEnd(container.getContentBoxHeight());
                } else {
                    // an empty float area is detached
                    floatArea.detachSingle();
                }
            }

            if (box.isPageBox() && this.viewRoot.hasRunningElements()) {
                this.viewRoot.getRunningElementManager().refreshMarginBoxes((PageBox) box);
            }
        }

        if (box.isMultiColumnFormattingContext()) {
            ((MultiColumnFormatter) box.getFormatter()).updateChildHeights();
        }

        // The region step uses only the first region flow content child; its footnotes and floats
        // end at the next normal-flow sibling's top, or at the box's content height when there is
        // none.
        if (box.isRegionFormattingContext()) {
            PageContainerBox container = null;
            BlockBox sibling = box.getFirstChild();
            while (sibling != null) {
                if (sibling.isRegionFlowContentBox()) {
                    container = (PageContainerBox) sibling;
                    break;
                }
                sibling = sibling.getNextSibling();
            }

            if (container != null) {
                final BlockBox nextSibling = container.getNextNormalFlowSibling();
                final float bottom = nextSibling != null ? nextSibling.getBoxOffsetY() : box.getContentBoxHeight();
                if (container.hasLineBoxInfo()) {
                    container.getLineBoxInfo().updateFootnoteOffset(bottom);
                }

                final PageFloatArea floatArea = container.getPageFloatArea();
                if (floatArea != null) {
                    ((PageFloatLayouter) floatArea.getFormatter()).layoutFromEnd(bottom);
                }
            }
        }

        if (box.isBlockBoxView()) {
            finishBlock(box);
        }
    }


    /**
     * Finishing steps for block box views, called last from finishLayout.
     */
    private void finishBlock(final BlockBox block) {
        if (block.hasClip()) {
            // Auto clip edges on the right and bottom resolve to the border box width and height.
            if (block.getClipRightLength().isAuto()) {
                block.setClipRightLength(block.getBorderBoxWidth());
            }
            if (block.getClipBottomLength().isAuto()) {
                block.setClipBottomLength(block.getBorderBoxHeight());
            }
        }

        if (block.isInlineFormattingContext()) {
            this.viewRoot.getMarkerManager().applyMarkers(block);
        }

        final BlockBox parent = block.getParent();
        // A block directly inside a continuous box triggers the bubbles layout of that parent.
        if (parent != null && parent.isContinuousBox()) {
            this.viewRoot.getBubblesModule().layout((PageContainerBox) parent);
        }

        if (block.isBlockFormattingContext() && !block.isContinuationMarkerGeneratedContent()) {
            // remove the children if they match the continuation marker condition
            if (block.hasChildrenWithCondition(BlockBox::isContinuationMarkerGeneratedContent, true)) {
                // The loop keeps detaching the current first child until the block has none left.
                while (block.getFirstChild() != null) {
                    block.getFirstChild().detachSingle();
                }
            }
        }
    }


    /**
     * Returns true for a box without children.
     */
    private boolean allChildrenLaidOut(final BlockBox box) {
        BlockBox child = box.getFirstChild();
        while (child != null) {
            if (child.getLayoutState().isAfter(UpdateLevel.NORMAL)) {
                return false;
            }

            child = child.getNextSibling();
        }

        return true;
    }


    /**
     * Runs a full layout only when the root is marked for layout or its layout width changed, and
     * only for a width of at least zero and a root with a node. The margin box size is noted
     * before the work, so revalidate listeners learn whether it changed.
     */
    public void layoutRoot() {
        reset();
        this.viewRoot.updateStyle();

        final float layoutSizeWidth = this.viewRoot.getLayoutSizeWidth();
        if (this.viewRoot.getLayoutState().isAtLeast(UpdateLevel.NEED_LAYOUT)
            || this.viewRoot.getLayoutWidth() != layoutSizeWidth) {

            if (layoutSizeWidth >= 0 && this.viewRoot.getNode() != null) {
                final float oldWidth = this.viewRoot.getMarginBoxWidth();
                final float oldHeight = this.viewRoot.getMarginBoxHeight();

                this.viewRoot.setLayoutWidth(layoutSizeWidth);

                if (this.viewRoot.isInitialized()) {
                    this.viewRoot.notifyBoxModifiedListenersStart(false);
                }

                layoutPass();
                ((ViewRootFormatter) this.viewRoot.getFormatter()).refreshCounters();

                final CounterManager counterManager =
                    (CounterManager) this.viewRoot.getScopeManagerMap().get("Counter");
                if (counterManager != null
                    && this.viewRoot.getViewRootWrapper() == null) {

                    // The total pages counter takes the root's child count, but only when the root
                    // has no view root wrapper.
                    counterManager.setTotalPagesCounter(this.viewRoot.getChildCount());
                }

                this.viewRoot.getBoxListManager().notifyDirty();
                this.viewRoot.notifyBoxModifiedListeners(true);
                this.viewRoot.notifyBoxModifiedListenersEnd(true);

                // repeat the layout while invalidations remain
                for (int i = 0; i < MAX_LAYOUT_PASSES
                        && (this.viewRoot.getLayoutState().isAtLeast(UpdateLevel.NEED_LAYOUT)
                                || this.viewRoot.hasDeferredInvalidates()); ++i) {

                    this.viewRoot.notifyBoxModifiedListenersStart(true);
                    if (i == MAX_LAYOUT_PASSES - 1) {
                        // no deferrence in the last pass
                        this.viewRoot.setPermitDeferrence(false);
                    }
                    try {
                        layoutPass();
                        if (counterManager != null
                            && this.viewRoot.getViewRootWrapper() == null) {

                            final int childCount = this.viewRoot.getChildCount();
                            // The counter is set only when the count differs from the stored
                            // total.
                            if (counterManager.getTotalPagesCounter() != childCount) {
                                counterManager.setTotalPagesCounter(childCount);
                            }
                        }
                    } finally {
                        if (i == MAX_LAYOUT_PASSES - 1) {
                            this.viewRoot.setPermitDeferrence(true);
                        }
                        this.viewRoot.getBoxListManager().notifyDirty();
                        this.viewRoot.notifyBoxModifiedListeners(true);
                        this.viewRoot.notifyBoxModifiedListenersEnd(true);
                    }
                }

                this.viewRoot.notifyBoxModifiedListeners(false);
                this.viewRoot.notifyBoxModifiedListenersEnd(false);

                if (this.viewRoot.getRevalidateManager().hasListeners()) {
                    this.viewRoot.getRevalidateManager().notifyListeners(new FlagHolder(
                            oldWidth != this.viewRoot.getMarginBoxWidth()
                            || oldHeight != this.viewRoot.getMarginBoxHeight()));
                }
            }
        }
    }


    /**
     * Deferred invalidates are applied before the root is marked, so this pass includes them.
     */
    private void layoutPass() {
        this.viewRoot.processDeferredInvalidates();

        setBusy(true);

        try {
            this.viewRoot.invalidateAbsolutePosition();
            this.viewRoot.setLayoutState(UpdateLevel.NEED_LAYOUT);
            ((ViewRootFormatter) this.viewRoot.getFormatter()).layout(0);
            this.viewRoot.decreaseLayoutState(UpdateLevel.NORMAL);

            // Busy ends before absolute positions and the canvas are updated, since those steps
            // come after formatting.
            setBusy(false);

            this.viewRoot.updateCanvasElement();
            if (this.viewRoot.isPagedMedia()) {
                this.viewRoot.invalidateAbsolutePosition();
                this.viewRoot.computeAbsolutePositionInSubtree();
            } else {
                this.viewRoot.invalidateAbsolutePosition();
                this.viewRoot.computeAbsolutePosition();

                // Outside paged media the content area grows to the bounding box when either side
                // exceeds it, and positions are computed again against the new size.
                final BoxRect boundingRect = this.viewRoot.computeBoundingBox();
                if (boundingRect.width > this.viewRoot.getContentWidth()
                        || boundingRect.height > this.viewRoot.getContentHeight()) {
                    this.viewRoot.updateContentWidth(boundingRect.width);
                    this.viewRoot.updateContentHeight(boundingRect.height);

                    this.viewRoot.invalidateAbsolutePosition();
                    this.viewRoot.computeAbsolutePosition();
                }
            }
        } finally {
            // Clears busy even when formatting throws, so isBusy never stays true after a failed
            // pass.
            setBusy(false);
        }
    }


    /**
     * Page boxes are laid out at their sheet width and the given width is ignored; other
     * containers use it. Both start with a consumed height of zero and are not pushed on a stack.
     */
    public void layoutPage(final PageContainerBox container, final float offsetX, final float offsetY, final float width) {
        if (container.isPageBox()) {
            container.updateStyle();
            layoutBoxNow(container, offsetX, offsetY, ((PageBox) container).getSheetWidth(), 0);
        } else {
            layoutBoxNow(container, offsetX, offsetY, width, 0);
        }
    }
}
