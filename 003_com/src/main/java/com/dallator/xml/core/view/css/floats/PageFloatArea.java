package com.dallator.xml.core.view.css.floats;

import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.layout.FloatUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * BlockBox used as a container for PageFloats inside a PageContainerBox.
 */
public class PageFloatArea extends BlockBox {

    /**
     * -1 means not computed; getFloatHeight computes both on demand.
     */
    private float startHeight;
    private float endHeight;

    public PageFloatArea( final ViewRoot viewRoot ) {
        super( null, viewRoot, null );
        startHeight = -1f;
        endHeight = -1f;
    }
    @Override
    public BoxType getBoxViewType() {
        return BoxType.PAGE_FLOAT_AREA;
    }

    /**
     * Mark heights as invalid, forcing a recalculation the next time they are queried.
     */
    public void resetHeights() {
        startHeight = -1;
        endHeight = -1;
    }

    /**
     * Reset start/end heights of preceding PageFloatAreas, up to the first one that contains a
     * deferred PageFloat.
     */
    public void resetPrecedingAreas() {
        PageFloatArea pageFloatArea = getPreviousFloatArea();
        final Set<PageContainerBox> affectedContainers = new HashSet<PageContainerBox>();
        // Walks back page by page, stopping at the first area holding a deferred float, since
        // earlier pages stay as they are.
        while( pageFloatArea != null && !relayoutChildren( pageFloatArea, affectedContainers ) ) {
            pageFloatArea.resetHeights();
            // Containers collected so far let relayoutChildren tell which floats refer to a page
            // whose area was just reset.
            affectedContainers.add( (PageContainerBox) pageFloatArea.getParent() );
            pageFloatArea = pageFloatArea.getPreviousFloatArea();
        }
    }

    private boolean relayoutChildren( final PageFloatArea pageFloatArea,
            final Set<PageContainerBox> containers ) {
        // Only PageFloats are expected as children; any other child type would fail this cast.
        PageFloat pageFloat = (PageFloat) pageFloatArea.getFirstChild();
        while( pageFloat != null ) {
            if( pageFloat.isDeferred() ) {
                return true;
            }
            final PageFloat sibling = (PageFloat) pageFloat.getNextSibling();
            final PageContainerBox referenceContainer = pageFloat.getReferenceContainer();
            // Floats whose own reference page was reset go back to it and are laid out again;
            // others are re-inserted here to restore DOM order.
            if( referenceContainer != getParent() && containers.contains( referenceContainer ) ) {
                pageFloat.moveIntoContainer();
                pageFloat.invalidate( UpdateLevel.NEED_LAYOUT );
            } else {
                insertInDomOrder( pageFloat, false );
            }
            pageFloat.setPlaced( true );
            pageFloat = sibling;
        }
        return false;
    }

    /**
     * Get preceding PageFloatArea within container hierarchy.
     * 
     * @return PageFloatArea of the previous page, or <code>null</code> if there is none.
     */
    public PageFloatArea getPreviousFloatArea() {
        final PageContainerBox parentContainer = (PageContainerBox) getParent();
        final PageContainerBox previousPage = parentContainer.getPreviousPage();
        if( previousPage != null ) {
            return previousPage.getPageFloatArea();
        }
        return null;
    }

    private void computeHeights() {
        startHeight = 0;
        endHeight = 0;
        BlockBox lastFloated = null;
        for( BlockBox floatBox = getFirstChild(); floatBox != null;
                floatBox = floatBox.getNextSibling() ) {
            if( floatBox.isPageFloat() ) {
                // Start-aligned floats stack from the top and the others from the bottom, each
                // adding its margin height plus offset.
                if( ( (PageFloat) floatBox ).isStartAligned() ) {
                    startHeight +=
                            floatBox.getMarginBoxHeight() +
                                    ( (PageFloat) floatBox ).getOffset();
                    if( FloatUtils.getLineSnap( floatBox ) != FloatUtils.LineSnap.NONE ) {
                        lastFloated = floatBox;
                    }
                } else {
                    endHeight +=
                            floatBox.getMarginBoxHeight() +
                                    ( (PageFloat) floatBox ).getOffset();
                }
            }
        }
        if( lastFloated != null ) {
            // Only the last start float with a line snap changes the start height, so the height is
            // rounded to the baseline grid once, at the end of the stack.
            startHeight = FloatUtils.snapHeight( startHeight, lastFloated );
        }
    }

    /**
     * Get height of PageFloat area, with respect to float side (start or end).
     * 
     * @param start Whether the height of start aligned PageFloats or of the others should be
     *            returned.
     * @return Height of given area.
     */
    public float getFloatHeight( final boolean start ) {
        // Only startHeight is checked because computeHeights always sets both together.
        if( startHeight == -1.0f ) {
            computeHeights();
        }
        return start ? startHeight : endHeight;
    }

    public float getTotalFloatHeight() {
        return getFloatHeight( true ) + getFloatHeight( false );
    }

}
