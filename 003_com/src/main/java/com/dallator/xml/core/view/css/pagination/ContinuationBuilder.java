/*
 * Builds the continuation of a box across a page, column or region break. The three-argument
 * splitBox override walks up the ancestors as needed. It clones or reuses undividable containers
 * such as pages, columns and region content, splits tables through their parent chain, and splits
 * other blocks themselves or through an ancestor. linkTwin gives each level a next twin inside the
 * continuation of its parent, and createContinuation picks the operation that fits the box's
 * context. mergeSplit then moves the boxes from splitPoint to the end of its parent into the
 * continuation.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxes.ColumnBox;
import com.dallator.xml.core.view.css.flex.FlexFormatter;
import com.dallator.xml.core.view.css.flex.FlexItem;
import com.dallator.xml.core.view.css.regions.RegionFlowContent;
import com.dallator.xml.core.view.css.regions.RegionsManager;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

class ContinuationBuilder extends BreakStrategy {
    /**
     * This one-argument variant always returns null; continuations come from the three-argument
     * variant.
     */
    @Override
    protected BlockBox splitBox(BlockBox box) {
        return null;
    }

    /**
     * lastUndividableContainer is ignored; the break type set on the operation is used, and
     * splitContainer allows ancestors to be split.
     */
    @Override
    protected BlockBox splitBox(BlockBox splitBox, BlockBox lastUndividableContainer, boolean splitContainer) {
        return splitBox(splitBox, getBreakType(), splitContainer);
    }

    @Override
    protected void mergeSplit(BlockBox mergePoint, BlockBox splitContinuation) {
        if (splitContinuation == null) {
            return;
        }
        // Does nothing when the continuation is the merge point itself or the merge point is a
        // page box.
        if (mergePoint != splitContinuation && !mergePoint.isPageBox()) {
            if (splitPoint != null) {
                mergePoint.setHasBeenSplit(true);
                // Taken before the move, so it describes the continuation as it was before the
                // moved boxes arrived.
                boolean floatsOnly = splitContinuation.holdsFloatsOnly();
                RangeOperation merger = new RangeOperation(splitContinuation, splitPoint, splitPoint.getParent().getLastChild());
                merger.run();
                // A continuation that held only a float's continuation (floatOnly) left the boxes
                // after the container and its ancestors beside the float: they now follow it.
                for (BlockBox box = mergePoint; floatsOnly && !box.getParent().isUndividableContainerBox(); box = box.getParent()) {
                    // Only levels whose parent already has a next twin get their later siblings
                    // moved; the walk stops below the first undividable container, so children of
                    // a page or column are not moved here.
                    if (box.getNextSibling() != null && box.getParent().hasNextTwin()) {
                        new RangeOperation(box.getParent().getNextTwin(), box.getNextSibling(), box.getParent().getLastChild()).run();
                    }
                }
            }
            // Tables also merge their own table state with the continuation table.
            if (mergePoint.isTable()) {
                ((TableBox) mergePoint).mergeWith((TableBox) splitContinuation);
            }
            // Reached whether or not a split point was set.
            getContext().getContinuationMarkersManager().removeMarkers(splitContinuation);
        }
    }

    /**
     * Resolves the continuation in a fixed order. Null stays null and the view root is its own
     * continuation. A multi-column context not just entered at its first column advances the
     * break. Undividable containers are cloned, tables split through their parents, and any other
     * box splits itself or an ancestor.
     */
    private BlockBox splitBox(BlockBox splitBox, PageContainerBox.BreakType breakType, boolean allowParentSplit) {
        if (splitBox == null) {
            return null;
        }

        if (splitBox.isViewRoot()) {
            return splitBox;
        }

        if (splitBox.isMultiColumnFormattingContext() && !isFirstColumnChildOf(splitBox)) {
            return advanceBreak(splitBox, breakType);
        }

        if (splitBox.isUndividableContainerBox()) {
            return cloneContainer((PageContainerBox) splitBox, breakType, allowParentSplit);
        }

        if (splitBox.isTable()) {
            return splitParentChain(splitBox, breakType, allowParentSplit);
        }

        return splitOrAncestor(splitBox, breakType, allowParentSplit);
    }

    private boolean isFirstColumnChildOf(BlockBox testBox) {
        // True only when the analysed break box is a column starting a column row and testBox is
        // that column's parent.
        return analysisResult != null && analysisResult.getBreakBox() != null && analysisResult.getBreakBox().isColumnBox() && ((ColumnBox) analysisResult.getBreakBox()).isColumnStart() && testBox == analysisResult.getBreakBox().getParent();
    }

    private BlockBox advanceBreak(BlockBox splitBox, PageContainerBox.BreakType breakType) {
        BlockBox breakBox;
        // Column and next breaks keep splitBox as its own continuation, without linking a twin.
        if (breakType == PageContainerBox.BreakType.COLUMN || breakType == PageContainerBox.BreakType.NEXT) {
            return splitBox;
        } else {
            // A skip break becomes a next break before the continuation is built; that
            // continuation is then linked as splitBox's twin.
            if (breakType == PageContainerBox.BreakType.SKIP) {
                breakType = PageContainerBox.BreakType.NEXT;
            }
            breakBox = createContinuation(splitBox, breakType);
        }
        return linkTwin(splitBox, breakBox);
    }

    /**
     * Returns the container that receives the continuation: the next page is reused unless the
     * analysis demands a break or the reuse checks fail, in which case a twin is created or found.
     * Returns null if a region flow has no further flow box.
     */
    private PageContainerBox cloneContainer(PageContainerBox container, PageContainerBox.BreakType breakType, boolean allowParentSplit) {
        PageContainerBox result = container.getNextPage();

        // A fresh container is needed when there is no next page, when the analysis has a break
        // priority or break reason, when the next page has another page name, or when the next
        // column has another column index.
        if (result == null || analysisResult != null && (analysisResult.hasBreakPriority() || analysisResult.hasBreakReason()) || needsFreshContainer(container, result) || cannotReuseContainer(container, result)){
            if (container.isRegionFlowContentBox()) {
                RegionsManager regionMgr = container.getViewRoot().getRegionsManager();
                // If nextFlowBox returns null, result keeps the next page found above.
                BlockBox movedFlowBox = regionMgr.nextFlowBox((RegionFlowContent)container);
                if (movedFlowBox != null) {
                    // The flow box's first region content is reused; only when there is none is a
                    // copy inserted before the flow box's first content child.
                    result = regionMgr.firstRegionContent(movedFlowBox);
                    if (result == null) {
                        result = getContext().getViewFactory().copyBox(container);
                        BlockBox firstRegionChild = regionMgr.firstContentChild(movedFlowBox);
                        movedFlowBox.insertBefore(result, firstRegionChild);
                        result.updateStyle();
                    }
                    // A page break also continues the region and a column break the flow box; both
                    // are the container's parent. Other break types add nothing.
                    switch (breakType) {
                        case PAGE:
                            BlockBox region = container.getParent();
                            createContinuation(region,breakType);
                            break;
                        case COLUMN:
                            final BlockBox flowBox = container.getParent();
                            createContinuation(flowBox,breakType);
                    }
                }
            } else {

                result = getContext().getViewFactory().copyBox(container);
                BlockBox splitBox = null;
                // A column's copy goes into the continuation of its parent, so the parent is split
                // first; other containers stay in their own parent.
                if (container.isColumnBox()) {
                    splitBox = splitBox(container.getParent(), breakType, allowParentSplit);
                } else {
                    splitBox = container.getParent();
                }
                BlockBox adoptionPoint = splitBox;
                // The copy goes right after the container only when the container's next sibling
                // is a child of the adoption point; otherwise it is appended at the end.
                if (container.getNextSibling() != null && container.getNextSibling().getParent() == adoptionPoint) {
                    adoptionPoint.insertBefore(result, container.getNextSibling());
                } else {
                    adoptionPoint.appendChild(result);
                }
                result.updateStyle();
            }
            // A new column takes the break priority as its column index.
            if (analysisResult != null && result != null && result.isColumnBox() && analysisResult.hasBreakPriority()) {
                ((ColumnBox) result).setColumnIndex(analysisResult.getBreakPriority());
            }
        }
        if (result != null) {
            // Whether reused or new, the container's whole subtree is marked NEED_LAYOUT.
            result.setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT);
        }
        return result;
    }


    /**
     * A page continues only on a following page of the same page name (as in
     * BreakStrategy.splitBox); another name needs a fresh page.
     */
    private boolean needsFreshContainer(PageContainerBox container, PageContainerBox next) {
        return container.isPageBox() && next.isPageBox()
            && !((PageBox) container).getPageName2().equals(((PageBox) next).getPageName2());
    }

    /**
     * A column continues only in a following column of the same column row (same column index);
     * a column of another row can't take the continuation.
     */
    private boolean cannotReuseContainer(PageContainerBox container, PageContainerBox next) {
        return container.isColumnBox() && next.isColumnBox()
            && ((ColumnBox) container).getColumnIndex() != ((ColumnBox) next).getColumnIndex();
    }

    private BlockBox splitParentChain(BlockBox splitBox, PageContainerBox.BreakType breakType, boolean allowParentSplit) {
        BlockBox splitCopy;
        // When the table needs its parent split, the grandparent is split first and the parent's
        // twin is linked into that result. The table's twin then goes into the parent's twin;
        // otherwise the table gets its own continuation directly.
        if (getPaginationToolkit().requiresParentSplit(splitBox)) {
            BlockBox parentBlock = splitBox.getParent();
            splitCopy = splitBox(parentBlock.getParent(), breakType, allowParentSplit);
            splitCopy = linkTwin(parentBlock, splitCopy);
        } else {
            splitCopy = createContinuation(splitBox, breakType);
        }
        return linkTwin(splitBox, splitCopy);
    }

    private BlockBox splitOrAncestor(BlockBox splitBox, PageContainerBox.BreakType breakType, boolean allowParentSplit) {
        BlockBox breakBox = null;
        // Climbs upward when allowed or required, but never into a table cell parent, and the
        // recursive call always allows further climbing. Example: a paragraph in a div with
        // allowParentSplit true splits the div first, then its twin is placed in the div's
        // continuation.
        if ((allowParentSplit || getPaginationToolkit().requiresParentSplit(splitBox)) && splitBox.getParent() != null && !splitBox.getParent().isTableCell()) {
            breakBox = splitBox(splitBox.getParent(), breakType, true);
        } else {
            breakBox = createContinuation(splitBox, breakType);
        }
        return linkTwin(splitBox, breakBox);
    }

    private boolean areDivergingColumns(BlockBox mergeBox, BlockBox newContinuationBox, BlockBox afterMergePoint) {
        // True only when the new continuation is a column lying between mergeBox's column and the
        // existing twin's column in the next-page chain, shares the column-start flag of
        // mergeBox's column and differs in it from the existing twin's column.
        if (newContinuationBox != null && newContinuationBox.isColumnBox()) {
            PageContainerBox oldContainer = mergeBox.getUndividableContainer(PageContainerBox.BreakType.NEXT);
            PageContainerBox newContainer = afterMergePoint.getUndividableContainer(PageContainerBox.BreakType.NEXT);
            return oldContainer != null && oldContainer.isColumnBox() && newContainer != null && newContainer.isColumnBox() && ((ColumnBox) oldContainer).getNextPage() == newContinuationBox && ((ColumnBox) newContinuationBox).getNextPage() == newContainer && ((ColumnBox) oldContainer).isColumnStart() == ((ColumnBox) newContinuationBox).isColumnStart() && ((ColumnBox) newContinuationBox).isColumnStart() != ((ColumnBox) newContainer).isColumnStart();
        }
        return false;
    }

    // Splits the box's container behind the box with the operation that fits the box's context
    // and returns the resulting continuation.
    private BlockBox createContinuation(BlockBox box, PageContainerBox.BreakType breakType) {
        // Tests run in this order: box is a table row, box is a table cell, parent is a table
        // cell, box is a row flex item, parent is a row flex item, parent is floated, and
        // otherwise a nested ContinuationBuilder on the parent. Each operation gets the break type
        // and analysis result, runs, and its result is returned.
        if (box.isTableRow()){
            final TableRowBox2 tableRow = (TableRowBox2)box;
            final BoxBuilder boxBuilder = new BoxBuilder(getContext());
            boxBuilder.setRowGroup(tableRow.getSection());
            // The builder gets the row after this one, not the row itself.
            boxBuilder.setRow(tableRow.getNextSiblingRow());
            boxBuilder.setBreakType(breakType);
            boxBuilder.setAnalysisResult(analysisResult);
            boxBuilder.run();
            return boxBuilder.getResult();
        } else if (box.isTableCell()){
            final RowSplitOperation splitRow = new RowSplitOperation(getContext());
            splitRow.setRow(((TableCellBox)box).getRow());
            splitRow.setBreakType(breakType);
            splitRow.setAnalysisResult(analysisResult);
            splitRow.run();
            return splitRow.getResult();
        } else if (box.getParent().isTableCell()){
            final TableCellBreaker cellBreaker = new TableCellBreaker(getContext());
            cellBreaker.setCell((TableCellBox) box.getParent());
            // The next sibling marks where the cell is split; it is null when the box is the
            // cell's last child.
            cellBreaker.setSplitTarget(box.getNextSibling());
            cellBreaker.setBreakType(breakType);
            cellBreaker.setAnalysisResult(analysisResult);
            cellBreaker.run();
            return cellBreaker.getResult();
        } else if (FlexFormatter.isInRowFlexContainer(box)){
            final AnonymousWrapperOperation anonymousWrapperOperation = new AnonymousWrapperOperation(getContext());
            anonymousWrapperOperation.setBlockContext((FlexItem) box);
            anonymousWrapperOperation.setBreakType(breakType);
            anonymousWrapperOperation.setAnalysisResult(analysisResult);
            anonymousWrapperOperation.run();
            return anonymousWrapperOperation.getResult();
        }  else if (FlexFormatter.isInRowFlexContainer(box.getParent())){
            final AnonymousWrapperOperation anonymousWrapperOperation = new AnonymousWrapperOperation(getContext());
            anonymousWrapperOperation.setBlockContext((FlexItem) box.getParent());
            anonymousWrapperOperation.setAnchorBox(box.getNextSibling());
            anonymousWrapperOperation.setBreakType(breakType);
            anonymousWrapperOperation.setAnalysisResult(analysisResult);
            anonymousWrapperOperation.run();
            return anonymousWrapperOperation.getResult();
        } else if (box.getParent().isFloatedBox()){
            final FloatContinuation floatContinuation = new FloatContinuation(getContext());
            floatContinuation.setContainer(box.getParent());
            floatContinuation.setTrailingBox(box.getNextSibling());
            floatContinuation.setBreakType(breakType);
            floatContinuation.setAnalysisResult(analysisResult);
            floatContinuation.run();
            return floatContinuation.getResult();
        } else  {
            // One nested builder is created lazily and reused for every later generic split made
            // by this builder.
            if (nextSplitter == null) {
                nextSplitter = new ContinuationBuilder(getContext());
            }
            nextSplitter.setContainer(box.getParent());
            // In float-only mode no split point is handed down, so the nested mergeSplit moves no
            // boxes; the flag passes upward to every level.
            nextSplitter.setSplitPoint(floatOnly ? null : box.getNextSibling());
            nextSplitter.floatOnly = floatOnly;
            nextSplitter.setBreakType(breakType);
            nextSplitter.setAnalysisResult(analysisResult);
            nextSplitter.run();
            return nextSplitter.getResult();
        }
    }

    private final BlockBox linkTwin(BlockBox candidate, BlockBox twinCandidate) {
        // Returns the twin of candidate placed inside twinCandidate, or null when either argument
        // is null.
        if (candidate == null || twinCandidate == null) {
            return null;
        }
        BlockBox result = candidate.getNextTwin();
        // an existing twin that is not yet in place is moved into the new parent
        if (result != null && !isSameUndividableContainer(candidate, result)) {
            boolean needsUpdate = false;
            if (areDivergingColumns(candidate, twinCandidate, result)) {
                // diverging columns: insert a fresh twin of the box instead of reusing the existing one
                candidate.insertNextTwin(getContext().getViewFactory().copyBox(candidate));
                result = candidate.getNextTwin();
                needsUpdate = true;
            } else if (twinCandidate.isPageBox()){
                PageBox suggestedPage = (PageBox) twinCandidate;
                PageBox candidatePage = result.getPageBox();
                if (!suggestedPage.getPageName2().equals(candidatePage.getPageName2()))
                 result = null;
            }
            if (result != null) {
                twinCandidate.insertInDomOrder(result, false);
                if (needsUpdate) {
                    result.updateStyle();
                }
            }
        }
        // Without a usable twin, FraternalSplit makes a new next twin; the result stays null when
        // the toolkit reports the box as not splittable.
        if (result == null) {
            FraternalSplit fraternalSplitter = new FraternalSplit(getContext());
            fraternalSplitter.setSourceBox(candidate);
            fraternalSplitter.run();
            result = fraternalSplitter.getSplitCopy();
            if (result != null) {
                twinCandidate.insertInDomOrder(result, false);
                result.updateStyle();
            }
        }
        return result;
    }

    private ContinuationBuilder nextSplitter;
    /**
     * First box that mergeSplit moves into the continuation, together with its later siblings;
     * null means nothing is moved.
     */
    private BlockBox splitPoint;
    // the continuation holds only a float's continuation: the boxes after the container and after
    // its ancestors stay beside the float
    boolean floatOnly;

    public BlockBox getSplitPoint() {
        return splitPoint;
    }

    public void setContainer(BlockBox container) {
        // The container to split is kept in the inherited box field.
        this.box = container;
    }

    public BlockBox getContainer() {
        return box;
    }

    public ContinuationBuilder(ViewRoot root) {
        super(root);
    }

    public void setSplitPoint(BlockBox splitPoint) {
        this.splitPoint = splitPoint;
    }
}
