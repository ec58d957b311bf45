package com.dallator.xml.core.view.pagefloat;

import com.dallator.xml.core.view.inline.LineSnapper;
import com.dallator.xml.core.view.inline.LineSnapper.LineSnapMode;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.Container2;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the page floats of one container as children. placeFloats and the float accessors cast
 * every child to PageFloat.
 */
public final class PageFloatArea extends LayoutBox {


    /** Combined height of floats placed at column/page top border. */
    private float topHeight = -1;

    /** Combined height of floats placed at column/page bottom border. */
    private float bottomHeight = -1;
    
    
    /**
     * Creates a new instance of {@link PageFloatArea}.
     * 
     * @param viewRoot The view root.
     */
    public PageFloatArea(ViewRoot viewRoot) {
        super(viewRoot, null, null);
    }



    @Override
    public BoxType2 getBoxType() {
        return BoxType2.PAGE_FLOAT_AREA;
    }


    /**
     * Marks the combined heights as unknown so they are computed again 
     * on next access.
     */
    public void resetHeights() {
        topHeight = bottomHeight = -1;
    }
    
    
    /**
     * Invalidates the anchors of pinned floats in this area, then pulls the 
     * floats of the following float areas back into this area until an area
     * containing a pinned float is reached. This routine is called by 
     * {@link FloatLayouter#clearAreaFloats(PageBox)}.
     */
    public void placeFloats() {
        PageFloat floatBox = (PageFloat) getFirstChild();
        while (floatBox != null) {
            PageFloat next = (PageFloat) floatBox.getNextSibling();
            if (floatBox.isPinned()) {
                // Pinned floats are placed through their anchor, so the anchor is invalidated to
                // make it lay the float out again.
                floatBox.getAnchor().invalidateLayoutSelf();
            }
            floatBox = next;
        }
        
        // getNextArea returns the area of the following container. The loop therefore walks
        // forward through later containers until one still holds a pinned float.
        PageFloatArea previousArea = getNextArea();
        Set<Container2> needsReLayout = new HashSet<Container2>();
        while (previousArea != null) {
            boolean pinnedFloatStays = tryPlaceFloats(previousArea, needsReLayout);
            previousArea.resetHeights();
            if (pinnedFloatStays) {
                break;
            }
            // Every area that was emptied has its container recorded. Floats anchored in one of
            // these containers are sent back to their anchors instead of being moved here.
            needsReLayout.add((Container2) previousArea.getParent());
            previousArea = previousArea.getNextArea();
        }
    }


    /**
     * Tries to move all floats in <code>previousArea</code> to this float 
     * area. Floats whose containing area is already to be laid out again
     * are returned to their anchors instead.
     * 
     * @param previousArea The float area whose floats are being moved.
     * @param needsReLayout Containers whose float areas have already been emptied.
     * @return <code>true</code> if a pinned float was encountered that should 
     * remain, <code>false</code> if all floats were moved.
     */
    private boolean tryPlaceFloats(PageFloatArea previousArea, Set<Container2> needsReLayout) {
        PageFloat floatBox = (PageFloat) previousArea.getFirstChild();
        while (floatBox != null) {
            // Floats ahead of the pinned one in this list have already been moved. The pinned
            // float and everything after it stay where they are.
            if (floatBox.isPinned()) {
                return true;
            }
            
            PageFloat next = (PageFloat) floatBox.getNextSibling();
            Container2 area = floatBox.getContainingArea();
            // A float is taken into this area if it belongs here, or if its own container has not
            // been emptied in this pass.
            if (area == getParent() || !needsReLayout.contains(area)) {
                appendChild(floatBox);
            }
            else {
                floatBox.relocateToAnchor();
                floatBox.invalidateLayoutSelf();
            }
            // Floats that were moved or relocated become movable again, so the next layout may
            // push them on.
            floatBox.setMovable(true);
            floatBox = next;
        }
        return false;
    }
    


    
    /**
     * Returns the float area of the container following the parent 
     * container of this area.
     * 
     * @return the next float area, or <code>null</code> when none exists. 
     */
    public PageFloatArea getNextArea() {
        Container2 next = ((Container2) getParent()).getNextContainer();
        
        return (next != null ? next.getPageFloatArea() : null);
    }

    
    /**
     * Sums up the outer heights and offsets of the laid out top and bottom 
     * floats, adjusting the top height for line snapping.
     */
    private void computeHeights() {
        topHeight = bottomHeight = 0;
        LayoutBox lastFloat = null;
        LayoutBox floatBox = getFirstChild();
        while (floatBox != null) {
            if (floatBox.isPageFloat() && floatBox.isLayouted()) {
                if (((PageFloat) floatBox).isAtTop()) {
                    topHeight += floatBox.getOuterHeight() + ((PageFloat) floatBox).getOffsetAmount();
                    if (LineSnapper.getLineSnapMode(floatBox) != LineSnapMode.NONE) {
                        lastFloat = floatBox;
                    }
                }
                else {
                    bottomHeight += floatBox.getOuterHeight() + ((PageFloat) floatBox).getOffsetAmount();
                }
            }
            floatBox = floatBox.getNextSibling();
        }
        if (lastFloat != null) {
            topHeight = LineSnapper.adjustForLineSnap(topHeight, lastFloat);
        }
    }
    
    
    /**
     * @param top <code>true</code> if the total height of floats placed
     * at the top should be returned. <code>false</code> will get the total
     * height of floats placed at bottom.
     * @return the height of floats computed by summing up their margin boxes
     * either at top or bottom.
     */
    public float getHeight(boolean top) {
        if (topHeight == -1) {
            computeHeights();
        }
        return top ? topHeight : bottomHeight;
    }

    
    /**
     * @return The sum floats placed at top and bottom.
     */
    public float getTotalHeight() {
        return getHeight(true) + getHeight(false);
    }
    
    
    /**
     * @return the first float in this area.
     */
    public PageFloat getFirstFloat() {
        return (PageFloat) getFirstChild();
    }

    public PageFloat getLastFloat() {
        return (PageFloat) getLastChild();
    }


}
