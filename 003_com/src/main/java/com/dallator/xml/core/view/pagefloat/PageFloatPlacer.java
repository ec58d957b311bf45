package com.dallator.xml.core.view.pagefloat;

import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.flow.RegionBox;
import com.dallator.xml.core.view.flow.RegionLayout;
import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.layout.FlowBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;

/**
 * <p>Controls placement of page floats within {@link PageFloatArea}s on
 * a page. </p>
 * 
 * <p>Works only in height dimension.</p>
 * 
 *
 */
public class PageFloatPlacer extends FlowBox {

    
    /**
     * @param box the host box.
     */
    public PageFloatPlacer(LayoutBox box) {
        super(box);
    }

    
    
    /**
     * @return <code>true</code> if the host is a float area, 
     * <code>false</code> if it is a float anchor.
     */
    private boolean isBlockLevel() {
        // The host is either a PageFloatArea or a PageFloatAnchor. Every cast in this class
        // follows from this test.
        return getHost().isPageFloatArea();
    }
    

    
    /**
     * Positions the bottom floats, starting with the last float of the 
     * host's float area.
     * 
     * @param availableBodyHeight extent of element block dimension.
     */
    public void setFirstFloatPosition(float availableBodyHeight) {
        
        PageFloat firstBPFloat;
        if (isBlockLevel()) {
            firstBPFloat = (PageFloat) getHost().getLastChild();
        }
        else {
            // For an anchor host, the start is the last float in the area that holds the anchor's
            // float.
            firstBPFloat = (PageFloat) ((PageFloatAnchor) getHost()).getPageFloat().getParent().getLastChild();
        }
        
        // offsetFloats walks backwards and stacks bottom floats upward from availableBodyHeight.
        // With 500, a last float of outer height 100 gets 400; a previous one of 50 gets 350.
        offsetFloats(firstBPFloat, availableBodyHeight);
    }



    /**
     * @param availableBodyHeight the height available for the floats. 
     */
    @Override
    public void setOffset(float availableBodyHeight) {
        
        float availableBodyWidth = getHost().getComputedWidth();

        if (isBlockLevel()) {
            layoutBlockFloats(availableBodyWidth, availableBodyHeight);
        }
        else {
            layoutInArea(availableBodyHeight);
        }
    }
    
    
    /**
     * <p>Lays out the float of the anchor host as a pinned float by making it 
     * a child of the float area of the float's containing area and laying 
     * out that area.</p>
     * 
     * @param availableBodyHeight the height available for the float area.
     */
    private void layoutInArea(float availableBodyHeight) {
        PageFloat floatBox = ((PageFloatAnchor) getHost()).getPageFloat();

        Container2 column = floatBox.getContainingArea();
        PageFloatArea area = column.getPageFloatArea();
        if (area == null) {
            area = column.getPageFloatLayout();
        }
        // The float is pinned before it is moved, so PageFloatArea#placeFloats stops at it rather
        // than pulling it into another area.
        floatBox.setPinned(true);
        
        // The float is moved and invalidated only when it is not already in the area, so repeated
        // anchor layouts do not invalidate it again.
        if (floatBox.getParent() != area) {
            getLayoutUpdater().insertBefore(area, floatBox, false);
            floatBox.invalidateLayoutSelf();
            floatBox.invalidateNeighbour();
        }
        getLayoutEngine().layoutBox(area, column.getContentWidth(), availableBodyHeight);
    }
        

    /**
     * Lays out and positions the floats of the host float area and moves
     * floats that do not fit to the following container.
     * 
     * @param availableBodyWidth the body-width of the page or column.
     * @param availableBodyHeight the total height available for body area.
     */
    private void layoutBlockFloats(float availableBodyWidth, float availableBodyHeight) {
        PageFloatArea host = (PageFloatArea) getHost();
        PageFloat floatBox = (PageFloat) host.getFirstChild();
        
        Container2 column = (Container2) host.getParent();
        // This is the part of the available height that the container does not use. For example,
        // 800 available with an outer height of 750 leaves 50.
        float movedHeight = availableBodyHeight - column.getOuterHeight2();
        float anchorHeight = getAnchorHeight(column);
        // spaceLeft shrinks by each float's outer height plus its offset. It may go negative,
        // which fitsInArea treats as overflow.
        float spaceLeft = anchorHeight;
        boolean rest = false;
        boolean firstInChain = true;
        boolean hasMovable = false;
        
        // The area's bounds height is the base for resolving percentage offsets.
        FloatRect bounds = host.getBounds2();

        while (floatBox != null) {
            PageFloat next = (PageFloat) floatBox.getNextSibling();

            if (rest) {
                // Once one float has been moved, every later float is moved too, pinned or not, so
                // the order of floats across containers is kept.
                tryMoveFloat(floatBox, (Container2) host.getParent());
            }
            else if (! floatBox.isPinned()) {
                if (! floatBox.isMovable()) {
                    // A float becomes movable when an earlier one was movable, when it has not
                    // been laid out yet, or when getExtraWidth differs from the current width.
                    floatBox.setMovable(
                            hasMovable
                            || ! floatBox.isLayouted()
                            || availableBodyWidth != floatBox.getExtraWidth());
                }
                // updateOffset runs around layout: length offsets resolve before it, and
                // percentage offsets after it, once the outer height is known.
                floatBox.updateOffset(true, bounds.height);
                getLayoutEngine().layoutBox(floatBox, availableBodyWidth, movedHeight);
                floatBox.updateOffset(false, bounds.height);
                positionFloat(floatBox, anchorHeight);
                spaceLeft -= floatBox.getOuterHeight() + floatBox.getOffsetAmount();
                
                if (floatBox.isMovable()) {
                    hasMovable = true;
                    /* the first float stays in place unless pinned */
                    if (firstInChain && ! floatBox.isPinned()) {
                        floatBox.setMovable(false);
                    }
                    /* once this float has been moved, all following ones
                     * are moved as well. */ 
                    else if (fitsInArea(floatBox, spaceLeft)) {
                        rest = tryMoveFloat(floatBox, (Container2) host.getParent());
                    }
                    else {
                        floatBox.setMovable(false);
                    }
                }
            }
            else {
                // Only a pinned float reaches this branch. placeFloat returns true when it moved
                // the float, which pushes all later floats as well.
                rest = placeFloat(floatBox, availableBodyWidth, movedHeight, spaceLeft, bounds.height);
                spaceLeft -= floatBox.getOuterHeight() + floatBox.getOffsetAmount();
            }

            firstInChain = false;
            floatBox = next;
        }
        
        // Reset heights in float area: this enforces recalculation once height is known.
        host.resetHeights();
   }
    

    
    /**
     * <p>Does height placement for a pinned float that has not been laid out 
     * yet.</p>
     * 
     * <p>The float is laid out with width of parent, then checked if it may 
     * be moved to the following container; otherwise it is positioned in 
     * its current area.</p>
     * 
     * @param floatBox the float box placed absolute to positioning height.
     * @param availableBodyWidth the body-width of the page or column.
     * @param availableBodyHeight the height subtracted from the remaining space.
     * @param heightLeft the height still available in the area.
     * @param areaTopOffset the area height used to resolve the float offset. 
     * @return <code>true</code> if the float was moved to the following 
     * container.
     */
    private boolean placeFloat(PageFloat floatBox, float availableBodyWidth, float availableBodyHeight, float heightLeft, float areaTopOffset) {

        // A pinned float that is already laid out keeps its place, and moving stays off for the
        // floats that follow.
        if (floatBox.isLayouted()) {
            return false;
        }
        floatBox.updateOffset(true, areaTopOffset);
        
        getLayoutEngine().layoutBox(floatBox, availableBodyWidth, 0);
        floatBox.updateOffset(false, areaTopOffset);
        
        Container2 column = getHost().getRegionContainer();
        // The float's own height and offset, plus the unused height, are taken from heightLeft.
        // For example, 300 − 200 − 20 − 100 = −20, which does not fit, so a move is tried.
        boolean placed = fitsInArea(floatBox,
                                    heightLeft - floatBox.getOuterHeight() 
                                               - floatBox.getOffsetAmount()
                                               - availableBodyHeight
                                    );
        if (placed) {
            placed = tryMoveFloat(floatBox, column);
        }
        // The float stays here when it fits, or when no container could take it.
        if (! placed) {
            floatBox.setMovable(false);
            
            float height = getAnchorHeight(column);
            positionFloat(floatBox, height);
            
            if (column.hasFootnoteArea()) {
                getFootnoteLayout().adjustFootnoteHeight(column);
            }
        }
        return placed;
    }


    /**
     * Positions a float in block axis: top floats below their preceding top
     * float, bottom floats from the bottom of the containing block upwards. 
     * 
     * @param floatBox the float box placed absolute to positioning height.
     * @param anchorHeight (content)-height of the parent's containing block.
     */
    private void positionFloat(PageFloat floatBox, float anchorHeight) {
        if (floatBox.isAtTop()) {
            // A top float goes directly below the nearest preceding top float. A previous float at
            // 0 with outer height 120, plus an offset of 10, gives 130.
            PageFloat sibling = floatBox.getSibling2(true);
            float cumulativeOffset;
            if (sibling != null) {
                cumulativeOffset = sibling.getVerticalOffset() + sibling.getOuterHeight() + floatBox.getOffsetAmount();
            }
            else {
                cumulativeOffset = floatBox.getOffsetAmount();
            }
            floatBox.setVerticalOffset(cumulativeOffset);
        }
        else {
            // Adding a bottom float changes the offsets of every earlier bottom float, so the
            // whole chain is recomputed from this float backwards.
            offsetFloats(floatBox, anchorHeight);
        }
    }
    
    
    /**
     * @param startAt the bottom float to start at; it and its previous 
     * bottom floats get offsets.
     * @param anchorHeight (content-)height of the parent's containing block. 
     */
    private void offsetFloats(PageFloat startAt, float anchorHeight) {
        float cumulativeOffset = anchorHeight;
        while (startAt != null) {
            if (! startAt.isAtTop()) {
                cumulativeOffset -= startAt.getOuterHeight() + startAt.getOffsetAmount();
                startAt.setVerticalOffset(cumulativeOffset);
            }
            // top floats are skipped.
            startAt = (PageFloat) startAt.getPrevSibling();
        }
    }


    /**
     * Determines if a float may be moved on: either by the remaining space 
     * or by a float in one of the following float areas that is not pinned 
     * and compares lower than <code>floatBox</code>.
     * 
     * @param floatBox the float candidate
     * @param availableMarginHeight remaining space in parent's containing block.
     * 
     * @return <code>true</code> if the float may be moved.
     */
    private boolean fitsInArea(PageFloat floatBox, float availableMarginHeight) {
        PageFloatArea host = (PageFloatArea) floatBox.getParent();

        // Negative space is tested with a tolerance, so a tiny negative rounding residue does not
        // count as overflow.
        if (FloatTolerance.isLessThan(availableMarginHeight, 0)) {
            return true;
        }
        
        PageFloatArea floatArea = host.getNextArea();
        
        // The search stops at the first following area that has no floats; areas beyond it are not
        // examined.
        while (floatArea != null && floatArea.hasChildren()) {
            PageFloat furtherFloat = floatArea.getFirstFloat();
            if (! furtherFloat.isPinned() && furtherFloat.compareToByLayout(floatBox) < 0) {
                return true;
            }
            floatArea = floatArea.getNextArea();
        }
        
        return false;
    }


    /**
     * Returns the container following <code>column</code>. If there is none,
     * or it is a page whose layout is done, a new region or container is
     * created.
     * @param column the column to find an area for 
     * 
     * @return the container the floats should be moved to.
     */
    private Container2 ensureFloatAnchor(Container2 column) {
        
        
        Container2 nextArea = column.getNextContainer();
        
        // && binds tighter than ||. A new container is made when there is none, or when the next
        // one is a page whose layout is done.
        if (nextArea == null 
            || nextArea.isPage() && ((PageBox) nextArea).isLayoutDone()
                ) {
            if (column.isRegion()) {
                nextArea = getBoxTreeBuilder().createNextRegion((RegionBox) column);
            }
            else {
                nextArea = getBoxTreeBuilder().createNextContainer(column);
                // The new container is inserted right after column and laid out at once, so it is
                // in the tree before floats are moved into it.
                column.getParent().insertAfter(nextArea, column);
                nextArea.layout();
            }
        }
        
        return nextArea;
    }

    /**
     * Moves a PageFloat box to the float area of a target column or page, 
     * creating that area if needed. 
     * 
     * @param floatBox the float to move.
     * @param column the float area container the floats should be moved to.
     */
    void moveFloat(PageFloat floatBox, Container2 column) {

        // The source area loses a float, so its cached heights become stale.
        if (floatBox.getParent().isPageFloatArea()) {
            ((PageFloatArea) floatBox.getParent()).resetHeights();
        }
        
        PageFloatArea droppedFloats = column.getPageFloatArea();

        // build up hierarchy
        if (droppedFloats == null) {
            // Creating the area changes what follows column, so the box after it is invalidated
            // together with all its descendants.
            droppedFloats = column.getPageFloatLayout();
            droppedFloats.invalidateNeighbour();
            LayoutBox nextSibling = column.getNextAfterChildren();
            if (nextSibling != null) {
                nextSibling.invalidateLayoutRecursive();
            }
        }
        getLayoutUpdater().insertBefore(droppedFloats, floatBox, false);
        floatBox.invalidateLayoutSelf();
        floatBox.invalidateNeighbour();
        droppedFloats.resetHeights();
        floatBox.setMovable(true);
    }
    

    /**
     * <p>Tries to move a float to the float area of the container following
     * <code>column</code>.</p>
     * 
     * @param floatBox the float to position.
     * @param column the container whose following container should take the float.
     * @return <code>true</code> if the float could be moved.
     */
    private boolean tryMoveFloat(PageFloat floatBox, Container2 column) {

        // The float is unpinned even when no target container exists and the method returns false.
        floatBox.setPinned(false);
        column = ensureFloatAnchor(column);
        if (column == null) {
            return false;
        }

        moveFloat(floatBox, column);
        return true;
    }
    
    
    /**
     * @param column the container to get box height for, either
     * column, region or other container. 
     * @return (content-) height of <code>column</code>.
     */
    private float getAnchorHeight(Container2 column) {
        // Columns use their box height, regions use the extent of their parent's RegionLayout, and
        // other containers use their content height.
        if (column.isColumn()) {
            return ((ColumnBox) column).getBoxHeight();
        }
        else if (column.isRegion()){
            return ((RegionLayout) column.getParent().getLayoutNode()).getExtent();
        }
        else {
            return column.getContentHeight(); 
        }
    }

    @Override
    public BoxType createLayout() {
        return BoxType.PAGE_FLOAT;
    }

}
