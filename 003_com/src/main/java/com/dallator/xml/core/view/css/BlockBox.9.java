package com.dallator.xml.core.view.css;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.grid.GridFormatter;
import com.dallator.xml.core.view.css.grid.GridPlacement;
import com.dallator.xml.core.view.css.grid.GridStyle;
import com.dallator.xml.core.view.css.layout.ColumnGapStyle;
import com.dallator.xml.core.view.css.traversal.BoxPredicate;
import java.awt.Cursor;
import java.util.function.Predicate;

public abstract class BlockBox implements Comparable<BlockBox> {

    private final int boxId;

    private ViewRoot viewRoot;
    private BlockBox parent;
    private BlockBox firstChild;
    private BlockBox nextSibling;
    private BlockBox previousSibling;
    private BlockBox lastChildBox;
    private BlockBox captionedBox;
    private NodePair layoutContext;
    private int childCount;
    private int index = -1;
    private short cachedFlagsA;
    private short unicodeBidi;
    private float cachedWidth2;
    private float borderTopWidth;
    private int index2;
    private FontResolver fontData;
    private Cursor cursor;
    private int layoutFlags;

    public final CssValue getColumnGap() {
        ColumnGapStyle gapData = getGapData();
        return gapData != null ? gapData.getColumnGap() : CssValue.NORMAL;
    }

    public final CssValue getRowGap() {
        ColumnGapStyle gapData = getGapData();
        return gapData != null ? gapData.getRowGap() : CssValue.NORMAL;
    }

    public final float getColumnGapSize(float referenceSize) {
        return resolveGapSize(true, referenceSize);
    }

    public final float getRowGapSize(float referenceSize) {
        return resolveGapSize(false, referenceSize);
    }

    /**
     * The 'normal' value gives one em only for column gaps in a multi-column context, and 0
     * otherwise. Percent and calc values resolve against referenceSize. Any other kind of value
     * gives 0.
     */
    private float resolveGapSize(boolean isColumn, float referenceSize) {
        CssValue gap = isColumn ? getColumnGap() : getRowGap();
        if (gap.isNormal()) {
            if (isColumn && isMultiColumnFormattingContext())
                return getFontData().getEmSize();
            else
                return 0;

        } else if (gap.isPixels()) {
            return gap.number;

        } else if (gap.isPercentOrCalc()) {
            return gap.resolve(referenceSize);

        } else {
            return 0;
        }
    }

    public final boolean isTableCaption() {
        return hasFlag(BoxFlag.IS_TABLE_CAPTION);
    }

    /**
     * Passing true matches captions that are not placed at the bottom.
     */
    public final boolean isTableCaption(boolean top) {
        return isTableCaption() && (hasFlag(BoxFlag.CAPTION_SIDE_BOTTOM) != top);
    }

    /**
     * Only the first twin creates and registers grid data, so all fragments of a grid container
     * share one registration.
     */
    private void initGridData() {
        if (isGridContainer() && isFirstTwin()) {
            GridStyle gridStyle = getGridData();

            if (gridStyle == null) {
                gridStyle = new GridStyle(this);
                setCachedValue(LayoutDataKey.GRID_DATA, gridStyle);
            }

            getViewRoot().getGridToolkit().registerGridContainer(this, gridStyle);
        }
    }

    public GridStyle getGridData() {
        return (GridStyle) getCachedValue(LayoutDataKey.GRID_DATA);
    }

    /**
     * Absolutely positioned boxes are registered even when they are not grid items.
     */
    private void updateGridItem() {
        if (isGridItem() || isAbsolutelyPositioned()) {
            GridPlacement placement = getGridItemData();
            getViewRoot().getGridToolkit().registerGridItem(this, placement);
        }
    }

    /**
     * The placement is created on first use and cached. setCachedValue is expected to return the
     * stored value.
     */
    public GridPlacement getGridItemData() {
        GridPlacement placement = (GridPlacement) getCachedValue(LayoutDataKey.GRID_ITEM_DATA);

        if (placement != null) {
            return placement;

        } else {
            placement = new GridPlacement(this);
            return setCachedValue(LayoutDataKey.GRID_ITEM_DATA, placement);
        }
    }

    /**
     * layoutFlags holds the index returned by the subtree traits manager.
     */
    private void updateSubtreeTraits() {
        layoutFlags = viewRoot.getSubtreeTraitsManager().computeTraits(this);
    }

    final int getSubtreeTraitsIndex() {
        return layoutFlags;
    }

    final void setSubtreeTraitsIndex(int index) {
        this.layoutFlags = index;
    }

    /**
     * Fast-table data lives on the first twin, so it is cleared there. The grid formatter is reset
     * only from the first twin for the same reason.
     */
    protected void releaseCachedData() {
        if (hasPaintGroupData())
            getPaintGroupData().clear();

        if (isFastTable())
            getFirstTwin().setCachedValue(LayoutDataKey.FAST_TABLE_DATA, null);

        if (isUndividableContainerBox()) {
            PageContainerBox boxView = (PageContainerBox) this;
            if (boxView.hasFloatInfo()) {
                boxView.getFloatInfo().reset();
            }
        } else if (isGridFormattingContext() && isFirstTwin()) {
            ((GridFormatter) getFormatter()).reset();
        }

        setCachedValue(LayoutDataKey.CLIP_PATH_SHAPE, null);

        invalidatePropagatedStylesCache();
    }

    /**
     * Children are handled first, and only below boxes that are not already NORMAL. A box without
     * a view root stops after its children.
     */
    protected void propagateStyleChange() {
        if (getLayoutState() != UpdateLevel.NORMAL) {
            if (hasChildren()) {
                BlockBox child = getFirstChild();
                while (child != null) {
                    child.propagateStyleChange();
                    child = child.getNextSibling();
                }
            }
            if (viewRoot == null) {
                return;
            }
            if (viewRoot.getChangesManager().hasChanged(this)) {
                setLayoutState(UpdateLevel.NEED_STYLE);
                clearViewCharSequence();
            }
        }
    }

    public int getId() {
        return boxId;
    }

    public boolean isId(int id) {
        return getId() == id;
    }

    /**
     * An empty id list gives false.
     */
    public boolean isId(int... ids) {
        for (int id : ids) {
            if (boxId == id) {
                return true;
            }
        }
        return false;
    }

    public final BlockBox getFirstChild() {
        return firstChild;
    }

    public final BlockBox getFirstNormalFlowChild() {
        BlockBox result = getFirstChild();
        while (result != null && !result.isNormalFlow()) result = result.getNextSibling();
        return result;
    }

    public final BlockBox getLastNormalFlowChild() {
        BlockBox result = getLastChild();
        while (result != null && !result.isNormalFlow()) result = result.getPreviousSibling();
        return result;
    }

    public final boolean hasNextSibling() {
        return nextSibling != null;
    }

    public final BlockBox getNextSibling() {
        return nextSibling;
    }

    public final BlockBox getNextNormalFlowSibling() {
        BlockBox result = getNextSibling();
        while (result != null && !result.isNormalFlow()) result = result.getNextSibling();
        return result;
    }

    public final boolean hasPreviousSibling() {
        return getPreviousSibling() != null;
    }

    public final BlockBox getPreviousSibling() {
        // The first child's previous link wraps around to the last child, so it is hidden here.
        return isFirstChild() ? null : previousSibling;
    }

    public final BlockBox getPreviousNormalFlowSibling() {
        BlockBox result = getPreviousSibling();
        while (result != null && !result.isNormalFlow()) result = result.getPreviousSibling();
        return result;
    }

    /**
     * The walk follows first children down. Undividable containers are never returned themselves;
     * the walk continues with their first non-anonymous child. A box without children returns
     * itself.
     */
    public final BlockBox getFirstDescendant() {
        BlockBox firstChild = getFirstChild();
        if (firstChild != null) {
            BlockBox candidate = firstChild.getFirstChild();
            while (candidate != null) {
                if (candidate.isUndividableContainerBox()) {
                    candidate = ((PageContainerBox) candidate).getFirstNonAnonymousChild();
                } else {
                    firstChild = candidate;
                    candidate = candidate.getFirstChild();
                }
            }
            return firstChild;
        } else {
            return this;
        }
    }

    public final BlockBox getLastDescendant() {
        BlockBox lastChild = getLastChild();
        if (lastChild != null) {
            BlockBox candidate = lastChild.getLastChild();
            while (candidate != null) {
                if (candidate.isUndividableContainerBox()) {
                    candidate = ((PageContainerBox) candidate).getFirstNonAnonymousChild();
                } else {
                    lastChild = candidate;
                    candidate = candidate.getLastChild();
                }
            }
            return lastChild;
        } else {
            return this;
        }
    }

    public final BlockBox getLastChild() {
        // the first child's previous link points to the last child
        return firstChild == null ? null : firstChild.previousSibling;
    }

    public final BlockBox getChild(boolean isFirst) {
        return isFirst ? getFirstChild() : getLastChild();
    }

    final BlockBox getNormalFlowChild(boolean isFirst) {
        return isFirst ? getFirstNormalFlowChild() : getLastNormalFlowChild();
    }

    public final BlockBox getSibling(boolean isNext) {
        return isNext ? getNextSibling() : getPreviousSibling();
    }

    final BlockBox getNormalFlowSibling(boolean isNext) {
        return isNext ? getNextNormalFlowSibling() : getPreviousNormalFlowSibling();
    }

    /**
     * backwards walks toward previous siblings. With includeSelf false the search starts at the
     * neighbouring sibling.
     */
    public final BlockBox getSiblingWithCondition(Predicate<BlockBox> predicate, boolean backwards, boolean includeSelf) {
        BlockBox result = this;
        if (!includeSelf) {
            result = result.getSibling(!backwards);
        }
        while (result != null && !predicate.test(result)) {
            result = result.getSibling(!backwards);
        }
        return result;
    }

    public final BlockBox getFirstChildWithCondition(Predicate<BlockBox> predicate) {
        BlockBox firstChild = getFirstChild();
        if (firstChild != null) {
            firstChild = firstChild.getSiblingWithCondition(predicate, false, true);
        }
        return firstChild;
    }

    public final BlockBox getLastChildWithCondition(Predicate<BlockBox> predicate) {
        BlockBox lastChild = getLastChild();
        if (lastChild != null) {
            lastChild = lastChild.getSiblingWithCondition(predicate, true, true);
        }
        return lastChild;
    }

    /**
     * With condition true, every child must match. With condition false, one match is enough. No
     * children gives false in both cases.
     */
    public final boolean hasChildrenWithCondition(Predicate<BlockBox> predicate, boolean condition) {
        if (!hasChildren()) {
            return false;
        } else {
            BlockBox child = getFirstChild();
            while (child != null) {
                if (predicate.test(child)) {
                    if (!condition) {
                        return true;
                    }
                } else {
                    if (condition) {
                        return false;
                    }
                }
                child = child.getNextSibling();
            }
            return condition;
        }
    }

    /**
     * This returns the outermost ancestor of the type, not the nearest one. It gives null if there
     * is none.
     */
    public BlockBox getTopLevelAncestorByType(BoxType type, boolean includeSelf) {
        BlockBox ancestor = getAncestorByType(type, includeSelf);
        if (ancestor != null) {
            BlockBox result = ancestor;
            ancestor = result.getAncestorByType(type, false);

            while (ancestor != null) {
                result = ancestor;
                ancestor = result.getAncestorByType(type, false);
            }

            return result;

        } else {
            return null;
        }
    }

    public BlockBox getAncestorByType(BoxType type, boolean includeSelf) {
        return getAncestor(current -> current.getBoxViewType() == type, includeSelf);
    }

    public BlockBox getAncestor(Predicate<BlockBox> predicate, boolean includeSelf) {
        BlockBox result = includeSelf ? this : getParent();
        while (result != null) {
            if (predicate.test(result))
                return result;

            result = result.getParent();
        }

        return null;
    }

    public final BlockBox getTwin(boolean isNext) {
        return isNext ? captionedBox : lastChildBox;
    }

    public final boolean hasTwin() {
        return captionedBox != null || lastChildBox != null;
    }

    /**
     * The twin must be standalone. All twins share one NodePair: first is the first twin, second
     * is the last twin, and depth is the twin count. For example, A.insertNextTwin(B) gives
     * first=A, second=B, depth=2.
     */
    public final void insertPreviousTwin(BlockBox twin) {
        if (twin.captionedBox != null || twin.lastChildBox != null) {
            throw new IllegalArgumentException("box has already twins");
        } else {
            if (layoutContext == null) {
                layoutContext = new NodePair();
                layoutContext.first = twin;
                layoutContext.second = this;
                layoutContext.depth = 2;
            } else {
                // The first twin only changes when this box was the head. Inserting in the middle
                // just bumps the count.
                if (lastChildBox == null) {
                    layoutContext.first = twin;
                    layoutContext.depth++;
                } else {
                    layoutContext.depth++;
                }
            }

            twin.layoutContext = layoutContext;

            if (lastChildBox != null) {
                lastChildBox.captionedBox = twin;
                twin.lastChildBox = lastChildBox;
            }

            twin.captionedBox = this;
            lastChildBox = twin;

            // Only when the twin has become the new head of the chain are the shared keys copied
            // onto it, because shared data is read from the first twin.
            if (twin.lastChildBox == null) {
                LayoutDataKey[] dataKeys = LayoutDataKey.SHARED_KEYS;

                for (int idx = 0; idx < dataKeys.length; idx++) {
                    copyValueTo(dataKeys[idx], twin);
                }
            }
        }
    }

    public final void insertNextTwin(BlockBox twin) {
        if (twin.captionedBox != null || twin.lastChildBox != null) {
            throw new IllegalArgumentException("box has already twins");
        } else {
            if (layoutContext == null) {
                layoutContext = new NodePair();
                layoutContext.first = this;
                layoutContext.second = twin;
                layoutContext.depth = 2;
            } else {
                // The last twin only changes when this box was the tail. Otherwise the twin goes
                // between this box and its old next twin.
                if (captionedBox == null) {
                    layoutContext.second = twin;
                    layoutContext.depth++;
                } else {
                    layoutContext.depth++;
                }
            }

            twin.layoutContext = layoutContext;

            if (captionedBox != null) {
                captionedBox.lastChildBox = twin;
                twin.captionedBox = captionedBox;
            }

            twin.lastChildBox = this;
            captionedBox = twin;
        }
    }

    /**
     * A standalone box returns untouched. Otherwise the NodePair's ends and count are kept in step
     * before the links are spliced.
     */
    public final void removeFromTwinList() {
        BlockBox newPrev;
        BlockBox newNext;
        if (this.lastChildBox == null && this.captionedBox == null) {
            return;
        } else {
            if (layoutContext.first == this) {
                if (this.captionedBox.captionedBox != null) {
                    layoutContext.first = this.captionedBox;
                    layoutContext.depth--;
                } else {
                    layoutContext.first = null;
                    layoutContext.second = null;
                    layoutContext.depth = 0;
                    this.captionedBox.layoutContext = null;
                }
            } else if (layoutContext.second == this) {
                if (this.lastChildBox.lastChildBox != null) {
                    layoutContext.second = this.lastChildBox;
                    layoutContext.depth--;
                } else {
                    layoutContext.first = null;
                    layoutContext.second = null;
                    layoutContext.depth = 0;
                    this.lastChildBox.layoutContext = null;
                }
            } else {
                layoutContext.depth--;
            }

            newPrev = this.lastChildBox;
            newNext = this.captionedBox;
            layoutContext = null;

            if (this.lastChildBox != null) {
                this.lastChildBox.captionedBox = this.captionedBox;
            }

            if (this.captionedBox != null) {
                this.captionedBox.lastChildBox = this.lastChildBox;
            }

            this.lastChildBox = null;
            this.captionedBox = null;

            // The removed box was the head, so the shared keys move to the new head. newNext is
            // non-null here because a head with a twin always has a next twin.
            if (newPrev == null) {
                LayoutDataKey[] dataKeys = LayoutDataKey.SHARED_KEYS;

                for (int idx = 0; idx < dataKeys.length; idx++) {
                    copyValueTo(dataKeys[idx], newNext);
                }
            }
        }
    }

    public final boolean isFirstTwin() {
        return lastChildBox == null;
    }

    public final boolean isLastTwin() {
        return captionedBox == null;
    }

    public final BlockBox getPreviousTwin() {
        return lastChildBox;
    }

    public final boolean hasPreviousTwin() {
        return lastChildBox != null;
    }

    public final BlockBox getNextTwin() {
        return captionedBox;
    }

    public final boolean hasNextTwin() {
        return captionedBox != null;
    }

    public final BlockBox getFirstTwin() {
        return layoutContext != null ? layoutContext.first : this;
    }

    public final BlockBox getLastTwin() {
        return layoutContext != null ? layoutContext.second : this;
    }

    public final int getTwinCount() {
        return layoutContext != null ? layoutContext.depth : 1;
    }

    /**
     * Fraternal twins form a separate list held in cached values. This unlinks the box and joins
     * its neighbours to each other.
     */
    public final void removeFromFraternalTwinList() {
        BlockBox prevTwin = getPreviousFraternalTwin();
        BlockBox nextTwin = getNextFraternalTwin();
        if (prevTwin != null) {
            prevTwin.setNextFraternalTwin(nextTwin);
            setPreviousFraternalTwin(null);
        }

        if (nextTwin != null) {
            nextTwin.setPreviousFraternalTwin(prevTwin);
            setNextFraternalTwin(null);
        }

    }

    public final void setPreviousFraternalTwin(BlockBox otherBox) {
        setCachedValue(LayoutDataKey.PREVIOUS_FRATERNAL_TWIN, otherBox);
    }

    public final BlockBox getPreviousFraternalTwin() {
        return (BlockBox) getCachedValue(LayoutDataKey.PREVIOUS_FRATERNAL_TWIN);
    }

    public final boolean hasPreviousFraternalTwin() {
        return getPreviousFraternalTwin() != null;
    }

    public final void setNextFraternalTwin(BlockBox otherBox) {
        setCachedValue(LayoutDataKey.NEXT_FRATERNAL_TWIN, otherBox);
    }

    public final BlockBox getNextFraternalTwin() {
        return (BlockBox) getCachedValue(LayoutDataKey.NEXT_FRATERNAL_TWIN);
    }

    public final boolean hasNextFraternalTwin() {
        return getNextFraternalTwin() != null;
    }

    /**
     * The regular twin link takes precedence over the fraternal one.
     */
    public final BlockBox getPreviousAnyTwin() {
        return lastChildBox != null ? lastChildBox : getPreviousFraternalTwin();
    }

    public final boolean hasPreviousAnyTwin() {
        return lastChildBox != null || getPreviousFraternalTwin() != null;
    }

    public final BlockBox getNextAnyTwin() {
        return captionedBox != null ? captionedBox : getNextFraternalTwin();
    }

    public final boolean hasNextAnyTwin() {
        return captionedBox != null || getNextFraternalTwin() != null;
    }

    /**
     * This follows regular and fraternal links alike, so it may cross from one list into the
     * other.
     */
    public final BlockBox getFirstAnyTwin() {
        BlockBox result = this;
        while (result.hasPreviousAnyTwin()) result = result.getPreviousAnyTwin();
        return result;
    }

    public final BlockBox getLastAnyTwin() {
        BlockBox result = this;
        while (result.hasNextAnyTwin()) result = result.getNextAnyTwin();
        return result;
    }

    public final BlockBox iterateNextBoxView() {
        if (hasChildren()) {
            return getFirstChild();

        } else {
            return iterateNextBoxViewSkipSubtree();
        }
    }

    /**
     * The climb is not bounded by any subtree, so it can move past this box's ancestors. It
     * returns null only at the end of the whole tree.
     */
    public final BlockBox iterateNextBoxViewSkipSubtree() {
        if (getNextSibling() != null) {
            return getNextSibling();

        } else {
            BlockBox result = getParent();
            while (result != null) {
                if (result.getNextSibling() != null)
                    return result.getNextSibling();

                result = result.getParent();
            }

            return null;
        }
    }

    /**
     * This is the reverse of pre-order: the deepest last box under the previous sibling, or else
     * the parent.
     */
    public final BlockBox iteratePreviousBoxView() {
        if (getPreviousSibling() != null) {
            return getPreviousSibling().getLastDescendant();

        } else {
            return getParent();
        }
    }

    /**
     * The walk stops as soon as the predicate result differs from matchValue. With matchValue
     * false it returns true if any box is accepted. With matchValue true it returns false if any
     * box is rejected. The walk never climbs past this box.
     */
    public final boolean iterateSubTree(BoxPredicate predicate, boolean includeOwn, boolean backwards,
                                           boolean matchValue) {
        // '^' binds tighter than '&&', so this box is tested only when includeOwn is set.
        if (includeOwn && predicate.accept(this) ^ matchValue) {
            return !matchValue;

        } else {
            BlockBox result = getChild(!backwards);

            while (result != null && result != this) {
                if (predicate.accept(result) ^ matchValue) {
                    return !matchValue;
                }

                if (result.hasChildren()) {
                    result = result.getChild(!backwards);

                } else if (result.getSibling(!backwards) != null) {
                    result = result.getSibling(!backwards);

                } else {
                    result = result.getParent();

                    while (result != null && result != this) {
                        BlockBox sibling = result.getSibling(!backwards);
                        if (sibling != null) {
                            result = sibling;
                            break;
                        }

                        result = result.getParent();
                    }
                }
            }

            return matchValue;
        }
    }

    public BlockBox getRelatedFootnote() {
        return (BlockBox) getCachedValue(LayoutDataKey.RELATED_FOOTNOTE);
    }

    void setRelatedFootnote(BlockBox footnote) {
        setCachedValue(LayoutDataKey.RELATED_FOOTNOTE, footnote);
    }

    public BlockBox getFootnoteCall() {
        return (BlockBox) getCachedValue(LayoutDataKey.FOOTNOTE_CALL);
    }

    void setFootnoteCall(BlockBox footnote) {
        setCachedValue(LayoutDataKey.FOOTNOTE_CALL, footnote);
    }

    /**
     * The walk starts from the nearer end. With 10 children, index 7 starts at the last child and
     * takes 2 steps. Out-of-range indices give null.
     */
    public final BlockBox getChild(int index) {
        if (index >= 0 && index < childCount) {
            if (index < childCount / 2) {
                BlockBox result = getFirstChild();

                for (int idx = 0; result != null && idx < index; result = result.getNextSibling()) {
                    ++idx;
                }

                return result;

            } else {
                BlockBox result = getLastChild();

                for (int idx = childCount - 1; result != null && idx > index; result = result.getPreviousSibling()) {
                    --idx;
                }

                return result;
            }

        } else {
            return null;
        }
    }

    public final int getChildCount() {
        return childCount;
    }

    public final BlockBox getParent() {
        return parent;
    }

    final void setParent(BlockBox parentBox) {
        this.parent = parentBox;
    }

    public final BlockBox getNonFillerWithSingleChildParent() {
        if (getParent() != null) {
            BlockBox result = getParent();
            while (result.isFillerWithOnlyChild(this)) result = result.getParent();
            return result;

        } else {
            return null;
        }
    }

    /**
     * An index of -1 means stale. Numbering resumes at the nearest earlier sibling that still has
     * an index, and runs up to this box. For example, if the last known index is 2 and this is the
     * fifth child, the boxes at positions 3 and 4 get indices 3 and 4.
     */
    public final int getIndex() {
        if (index == -1) {
            BlockBox parentBox = getParent();
            if (parentBox != null) {
                BlockBox after = getNextSibling();
                BlockBox before = getPreviousSibling();

                while (before != null && before.index == -1) {
                    before = before.getPreviousSibling();
                }

                int idx;
                BlockBox node;
                if (before == null) {
                    idx = -1;
                    node = parentBox.getFirstChild();

                } else {
                    idx = before.index;
                    node = before.getNextSibling();
                }

                // This always ends by numbering this box, since 'after' is this box's next
                // sibling. Valid indices therefore stay a prefix of the child list.
                do {
                    ++idx;
                    node.index = idx;
                    node = node.getNextSibling();
                } while (node != after);

            } else {
                // A box without a parent counts as index 0.
                index = 0;
            }
        }

        return index;
    }

    /**
     * Later siblings may hold outdated indices. The loop can stop at the first -1 because valid
     * indices always form a prefix.
     */
    private void resetIndex() {
        index = -1;

        for (BlockBox sibling = getNextSibling(); sibling != null && sibling.index != -1; sibling = sibling.getNextSibling()) {
            sibling.index = -1;
        }

    }

    public int indexOf(BlockBox otherBox) {
        if (otherBox != null && otherBox.getParent() == this) {
            return otherBox.getIndex();
        } else {
            return -1;
        }
    }

    public final BlockBox[] getPath() {
        return getPath(null);
    }

    /**
     * The path runs from the child of rootBox down to this box, with rootBox itself left out. A
     * null rootBox gives the full chain up to the topmost ancestor. It returns null if rootBox is
     * not an ancestor, and an empty array if rootBox is this box.
     */
    public final BlockBox[] getPath(BlockBox rootBox) {
        int count = getDistanceTo(rootBox);

        if (count != -1) {
            BlockBox[] result = new BlockBox[count];
            BlockBox pathBox = this;

            for (int idx = count - 1; idx >= 0; --idx) {
                result[idx] = pathBox;
                pathBox = pathBox.getParent();
            }

            return result;

        } else {
            return null;
        }
    }

    /**
     * When other is null the loop reaches the top, ancestor becomes null and matches. The result
     * is then the number of boxes in the chain, counting this one.
     */
    private int getDistanceTo(BlockBox other) {
        BlockBox ancestor = this;

        int distance;
        for (distance = 0; ancestor != null && ancestor != other; ++distance) {
            ancestor = ancestor.getParent();
        }

        if (ancestor == other) {
            return distance;
        } else {
            return -1;
        }
    }

    public enum BoxType {
        VIEW_ROOT,
        CONTINUOUS,
        PAGE,
        COLUMN,
        REGION_FLOW_CONTENT,
        CONTENT_CONTAINER,
        INLINE,
        BLOCK,
        FLOATED,
        TABLE,
        TABLE_ROW_GROUP,
        TABLE_ROW,
        TABLE_CELL,
        FAST_TABLE,
        FLEX_ITEM,
        GRID_ITEM,
        PAGE_MARGIN,
        FOOTNOTE_AREA,
        PAGE_FLOAT,
        PAGE_FLOAT_ANCHOR,
        PAGE_FLOAT_AREA
    }

}
