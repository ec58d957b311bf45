/*
 * Represents a grid item as a block box whose grid geometry and row-track facts come from its
 * parent's GridStyle, read only while that parent is a grid container. The position getters and
 * resolveBounds pass the item itself to that style, and return 0 or null when there is no grid
 * parent. The alignment resolvers turn a normal used value into a concrete one, helped by
 * isStretchable, which checks the item's row span against the row track list. Two comparators
 * order items by their placement offsets for sorting within the package.
 */
package com.dallator.xml.core.view.css.grid;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.AlignmentResolver;
import com.dallator.xml.core.view.css.AlignmentResolver.Alignment;
import com.dallator.xml.core.view.css.BoxFlag;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.Comparator;

import org.w3c.dom.Node;

public final class GridItemBox extends BlockBox {

    /* package */ static final Comparator<GridItemBox> ROW_ORDER    = new RowOrderComparator();
    /* package */ static final Comparator<GridItemBox> COLUMN_ORDER = new ColumnOrderComparator();

    /**
     * Offset stored for other layout code; this class only keeps it.
     */
    private float resolvedOffset;

    public GridItemBox(Node node, ViewRoot viewRoot, PseudoClassCombination attributeStateKey) {
        super(node, viewRoot, attributeStateKey);
    }

    @Override
    public BoxType getBoxViewType() {
        return BoxType.GRID_ITEM;
    }

    public void setResolvedOffset(float resolvedOffset) {
        this.resolvedOffset = resolvedOffset;
    }

    public float getResolvedOffset() {
        return resolvedOffset;
    }

    /* package */ void setPreLayout(boolean enabled) {
        setFlagValue(BoxFlag.IS_PRE_LAYOUT, enabled);
    }

    public boolean isPreLayout() {
        return hasFlag(BoxFlag.IS_PRE_LAYOUT);
    }

    /**
     * Falls back to 0 when the parent is missing or is not a grid container.
     */
    public float getGridStart() {
        GridStyle gridData = getGridContainerData();
        return gridData != null ? gridData.getLeft(this) : 0;
    }

    public float getGridEnd() {
        GridStyle gridData = getGridContainerData();
        return gridData != null ? gridData.getTop(this) : 0;
    }

    public float getGridSpacingBefore() {
        GridStyle gridData = getGridContainerData();
        return gridData != null ? gridData.getWidth(this) : 0;
    }

    public float getGridSpacingAfter() {
        GridStyle gridData = getGridContainerData();
        return gridData != null ? gridData.getHeight(this) : 0;
    }

    /**
     * Returns null instead of a rectangle when there is no grid parent, so callers must check the
     * result.
     */
    public BoxRect resolveBounds(BoxRect bounds, boolean offsets) {
        GridStyle gridData = getGridContainerData();
        return (gridData != null) ? gridData.getBounds(this, bounds, offsets) : null;
    }

    private GridStyle getGridContainerData() {
        BlockBox lb = getParent();
        if ((lb != null) && lb.isGridContainer()) return lb.getGridData();
        return null;
    }

    /**
     * A non-normal used value is kept as is. For align true, normal resolves only when the top
     * margin is auto and stays normal otherwise. For align false, normal stays when the item can
     * stretch and resolves otherwise.
     */
    public Alignment resolveAlignSelf(boolean align) {
        Alignment align1 = getUsedAlignSelf();
        if (!align1.isNormal()) return align1;

        if (align) {
            if (getMarginTopLength().isAuto()) {
                return AlignmentResolver.resolveNormalSelf(align1);
            }
            return align1;
        }

        if (isStretchable()) return align1;

        return AlignmentResolver.resolveNormalSelf(align1);
    }

    /**
     * A non-normal used content alignment is kept. For a stretchable item whose self alignment is
     * normal, the result is START_UNSAFE. Otherwise the value goes through resolveNormalContent,
     * unless one of the start or end checks returns it unchanged.
     */
    public Alignment resolveAlignContent(boolean align) {
        Alignment align1 = getUsedAlignContent();
        if (!align1.isNormal()) return align1;

        if (isStretchable()) {
            Alignment align2 = getUsedAlignSelf();
            if (align2.isNormal()) return Alignment.START_UNSAFE;

            if (align1.isStart()) {
                if (align2.isStretch() || align2.isStart() || align2.isSelfStart()) return align1;
            }
            else if (align1.isEnd()) {
                if (align2.isStretch() || align2.isEnd() || align2.isSelfEnd()) return align1;
            }
        }

        return AlignmentResolver.resolveNormalContent(align1);
    }

    /**
     * Before any grid data is read, an auto top margin always rules out stretching and an auto
     * height in horizontal-tb always allows it.
     */
    public boolean isStretchable() {
        if (getMarginTopLength().isAuto()) return false;
        if (getHeightLength().isAuto() && getWritingMode().isHorizontalTb()) return true;
        GridStyle gridData = getGridContainerData();
        if (gridData == null) return false;

        // The item's row span must contain neither intrinsic nor flexible tracks.
        GridTrackList trackList = gridData.getRowTracks();
        GridPlacement gridItemData = getGridItemData();
        // The other offsets serve as the row range, start inclusive and end exclusive, as
        // GridTrackList.spans reads them.
        int fromTrackIndex = gridItemData.getOtherStartOffset();
        int toTrackIndex = gridItemData.getOtherEndOffset();
        if (trackList.spansIntrinsic(fromTrackIndex, toTrackIndex)) return false;
        return !trackList.spansFlexible(fromTrackIndex, toTrackIndex);
    }

    // Orders grid items by row start, then by column start.
    /* package */ static final class RowOrderComparator implements Comparator<GridItemBox> {

        /**
         * Compares start offsets first and other start offsets on a tie, by int subtraction.
         */
        @Override
        public int compare(GridItemBox i1, GridItemBox i2) {
            int j1 = i1.getGridItemData().getStartOffset();
            int j2 = i2.getGridItemData().getStartOffset();
            int k = j1 - j2;
            if (k != 0) return k;
            j1 = i1.getGridItemData().getOtherStartOffset();
            j2 = i2.getGridItemData().getOtherStartOffset();
            return j1 - j2;
        }
    }

    // Orders grid items by main start offset, then by other start offset.
    /* package */ static final class ColumnOrderComparator implements Comparator<GridItemBox> {

        /**
         * Uses the same two keys in the same order as RowOrderComparator.
         */
        @Override
        public int compare(GridItemBox i1, GridItemBox i2) {
            int j1 = i1.getGridItemData().getStartOffset();
            int j2 = i2.getGridItemData().getStartOffset();
            int k = j1 - j2;
            if (k != 0) return k;
            j1 = i1.getGridItemData().getOtherStartOffset();
            j2 = i2.getGridItemData().getOtherStartOffset();
            return j1 - j2;
        }
    }
}
