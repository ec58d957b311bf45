/*
 * Lays out page floats in one of two ways, chosen by the box kind: an area box that holds the
 * floats of one page container, or an anchor box that sits at the float's place in the content.
 * Anchor layout moves the float into its reference container's area and lays it out there. It then
 * either sends the float on to a following page or column through tryPlaceFloat, or positions it
 * where it is. Area layout walks the area's floats in sibling order and may move placed floats on
 * to the next container; the rest are stacked, start-aligned ones downward from 0 and the others
 * upward from the available height. The placed and deferred flags on each PageFloat carry state
 * between passes, and area heights are reset after each change so PageFloatArea recomputes them on
 * the next query.
 */
package com.dallator.xml.core.view.css.floats;

import com.dallator.util.CollectionUtils;
import com.dallator.util.FloatUtils;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.block.BaseFormatter;
import com.dallator.xml.core.view.css.block.BoxLayouter;
import com.dallator.xml.core.view.css.block.FormatterFactory;
import com.dallator.xml.core.view.css.boxes.ColumnBox;
import com.dallator.xml.core.view.css.regions.RegionFlowContent;
import com.dallator.xml.core.view.css.regions.RegionFormatter;
import com.dallator.xml.core.view.css.regions.RegionsManager;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Layouter for PageFloatArea and PageFloatAnchor instances.
 */
public class PageFloatLayouter extends BaseFormatter {

    public PageFloatLayouter( final BlockBox box ) {
        super( box );
    }

    private boolean isInFloatArea() {
        return getBox().isPageFloatArea();
    }

    /**
     * Only end-aligned floats get a position here; the walk starts at the last float and goes
     * backwards, with currentHeight taken as the bottom edge.
     */
    public void layoutFromEnd( final float currentHeight ) {
        PageFloat lastPageFloat;
        if( isInFloatArea() ) {
            lastPageFloat = (PageFloat) getBox().getLastChild();
        } else {
            // For an anchor, the float's current parent is used, so the anchor's float box must
            // already be set and attached to an area.
            lastPageFloat =
                    (PageFloat) ( (PageFloatAnchor) getBox() ).getFloatBox().getParent().getLastChild();
        }
        placeFloatsUpward( currentHeight, lastPageFloat );
    }

    @Override
    public void layout( final float currentHeight ) {
        final BlockBox box = getBox();
        final float width = box.getWidth();
        if( isInFloatArea() ) {
            layoutFloatArea( width, currentHeight );
        } else {
            if( box.hasChildren() ) {
                layoutAnchor( currentHeight );
            }
        }
        // The layout state is lowered in both branches, including for an anchor without children
        // that was not laid out.
        box.decreaseLayoutState( UpdateLevel.NORMAL );
    }

    private void layoutAnchor( final float currentHeight ) {
        final PageFloatAnchor anchor = (PageFloatAnchor) getBox();
        final BoxLayouter boxLayouter = anchor.getViewRoot().getCSSLayouter();
        // A child float of the anchor takes precedence over the float set through setFloatBox.
        final PageFloat floatBox =
                anchor.hasChildren() ? (PageFloat) anchor.getFirstChild() : anchor.getFloatBox();
        final PageContainerBox container = floatBox.getReferenceContainer();
        final float contentBoxWidth = container.getContentBoxWidth();
        // Set before insertion; tryPlaceFloat clears it again when the float moves on, so it stays
        // set only while the float remains in this container.
        floatBox.setDeferred( true );
        PageFloatArea pageFloatArea = container.getPageFloatArea();
        // Remembers whether the area was made here, so it can be detached again if the float ends
        // up in another container.
        final boolean createdBox = pageFloatArea == null;
        if( createdBox ) {
            pageFloatArea = container.createPageFloatArea();
        }
        pageFloatArea.insertInDomOrder( floatBox, false );
        boxLayouter.layoutBox( floatBox, contentBoxWidth );
        pageFloatArea.resetHeights();
        // Room left between the current layout position and the container's height less footnotes;
        // a negative value makes fitsInArea accept at once.
        final float height = ( (PageContainerBox) pageFloatArea.getParent() ).getFootnoteFreeHeight() - currentHeight;
        boolean placed = fitsInArea( floatBox, height );
        if( placed ) {
            // Acceptance by fitsInArea sends the float on to the next page or column; placed stays
            // false only when no next container can be found or made.
            placed = tryPlaceFloat( floatBox, container );
            if( createdBox && placed ) {
                // The area made above is dropped again, since the float now lives in another
                // container's area.
                pageFloatArea.detachSingle();
            }
        }
        if( !placed ) {
            if( createdBox ) {
                // A new area is laid out as a whole, using the room left below the current
                // position as its height.
                boxLayouter.layoutBox( pageFloatArea, contentBoxWidth, height );
            } else {
                // In an existing area the flag is cleared and the float is positioned among its
                // neighbours in place.
                floatBox.setPlaced( false );
                placeFloat( floatBox, availableHeight( container ) );
            }
        }
    }

    private void layoutFloatArea( final float width, final float currentHeight ) {
        final PageFloatArea pageFloatArea = (PageFloatArea) getBox();
        final BoxLayouter boxLayouter = pageFloatArea.getViewRoot().getCSSLayouter();
        PageFloat pageFloat = (PageFloat) pageFloatArea.getFirstChild();
        PageFloat nextPageFloat;
        final PageContainerBox container = (PageContainerBox) pageFloatArea.getParent();
        boolean movedOn = false;
        LinkedList<PageFloat> bottomFloats = null;
        LinkedList<PageFloat> topFloats = null;
        // Serves both as the height budget for fitsInArea and as the bottom edge for end-aligned
        // floats.
        final float availableHeight = availableHeight( container );
        float remainingAreaHeight = availableHeight;
        boolean firstPageFloat = true;
        boolean gotPlaced = false;
        while( pageFloat != null ) {
            // The next sibling is read first, because tryPlaceFloat reinserts the current float
            // into another area and changes its siblings.
            nextPageFloat = (PageFloat) pageFloat.getNextSibling();
            if( movedOn ) {
                // Once one float has moved on, every later float follows it to the next container
                // without being laid out here, so DOM order is kept across pages.
                tryPlaceFloat( pageFloat, container );
            } else {
                if( !pageFloat.isPlaced() ) {
                    // A float not yet placed becomes placed if an earlier float was placed or if
                    // needsLayout reports true for this width.
                    pageFloat.setPlaced( gotPlaced || pageFloat.needsLayout( width ) );
                }
                boxLayouter.layoutBox( pageFloat, width );
                // Example: an available height of 600, a margin box of 200 and an offset of 10
                // leave 390 for the following floats.
                remainingAreaHeight -=
                        pageFloat.getMarginBoxHeight() + pageFloat.getOffset();
                if( pageFloat.isPlaced() ) {
                    gotPlaced = true;
                    // The first float of the area stays here unless it is deferred; any later
                    // placed float moves on only when fitsInArea accepts it.
                    if( !firstPageFloat || pageFloat.isDeferred() ) {
                        if( fitsInArea( pageFloat, remainingAreaHeight ) ) {
                            movedOn = tryPlaceFloat( pageFloat, container );
                        } else {
                            pageFloat.setPlaced( false );
                        }
                    } else {
                        pageFloat.setPlaced( false );
                    }
                }
                if( !movedOn ) {
                    if( pageFloat.isStartAligned() ) {
                        if( topFloats == null ) {
                            topFloats = new LinkedList<PageFloat>();
                        }
                        topFloats.add( pageFloat );
                    } else {
                        if( bottomFloats == null ) {
                            bottomFloats = new LinkedList<PageFloat>();
                        }
                        bottomFloats.add( pageFloat );
                    }
                }
                firstPageFloat = false;
            }
            pageFloat = nextPageFloat;
        }
        if( !CollectionUtils.isEmpty( topFloats ) ) {
            float currentPosition = 0f;
            // Example: offsets 5 and 0 with heights 100 and 50 give y positions 5 and 105.
            for( final PageFloat fpageFloat : topFloats ) {
                currentPosition += fpageFloat.getOffset();
                fpageFloat.setBoxOffsetY( currentPosition );
                fpageFloat.setPlaced( false );
                currentPosition += fpageFloat.getMarginBoxHeight();
            }
        }
        if( !CollectionUtils.isEmpty( bottomFloats ) ) {
            float currentPosition = availableHeight;
            // Walking backwards from the bottom: with an available height of 600 and floats A then
            // B of heights 100 and 50, no offsets, B gets 550 and A gets 450.
            Iterator<PageFloat> bottomFloatsBackwards = bottomFloats.descendingIterator();
            while( bottomFloatsBackwards.hasNext() ) {
                pageFloat = bottomFloatsBackwards.next();
                currentPosition -= ( pageFloat.getMarginBoxHeight() + pageFloat.getOffset() );
                pageFloat.setBoxOffsetY( currentPosition );
                pageFloat.setPlaced( false );
            }
        }
        // Positions and membership changed, so the cached start and end heights must be
        // recomputed.
        pageFloatArea.resetHeights();
    }

    private void placeFloat( final PageFloat pageFloat, final float currentHeight ) {
        if( pageFloat.isStartAligned() ) {
            // The float is placed below the float found by findAdjacentFloat(true), or at its own
            // offset when there is none; each float reached through findAdjacentFloat(false) is
            // then stacked after it.
            PageFloat adjacentFloat = pageFloat.findAdjacentFloat( true );
            float currentPosition;
            if( adjacentFloat != null ) {
                currentPosition =
                        adjacentFloat.getBoxOffsetY() +
                                adjacentFloat.getMarginBoxHeight() +
                                pageFloat.getOffset();
            } else {
                currentPosition = pageFloat.getOffset();
            }
            pageFloat.setBoxOffset( 0, currentPosition );
            currentPosition += pageFloat.getMarginBoxHeight();
            adjacentFloat = pageFloat.findAdjacentFloat( false );
            while( adjacentFloat != null ) {
                currentPosition += adjacentFloat.getOffset();
                adjacentFloat.setBoxOffset( 0, currentPosition );
                currentPosition += adjacentFloat.getMarginBoxHeight();
                adjacentFloat = adjacentFloat.findAdjacentFloat( false );
            }
        } else {
            placeFloatsUpward( currentHeight, pageFloat );
        }
    }

    /**
     * Start-aligned siblings are skipped but still walked over, so the chain reaches every earlier
     * end-aligned float.
     */
    private void placeFloatsUpward( float currentHeight, PageFloat pageFloat ) {
        while( pageFloat != null ) {
            if( !pageFloat.isStartAligned() ) {
                currentHeight -=
                        ( pageFloat.getMarginBoxHeight() + pageFloat.getOffset() );
                pageFloat.setBoxOffsetY( currentHeight );
            }
            pageFloat = (PageFloat) pageFloat.getPreviousSibling();
        }
    }

    private boolean fitsInArea( final PageFloat pageFloat, final float remainingAreaHeight ) {
        final PageFloatArea parentFloatArea = (PageFloatArea) pageFloat.getParent();
        // The float's parent must be a PageFloatArea; a clearly negative budget accepts at once.
        if( FloatUtils.isSignificantlyLess( remainingAreaHeight, 0 ) ) {
            return true;
        }
        PageFloatArea currentArea = parentFloatArea.getPreviousFloatArea();
        // stops at the first preceding area without children
        while( currentArea != null && currentArea.hasChildren() ) {
            final PageFloat firstPageFloat = (PageFloat) currentArea.getFirstChild();
            // A preceding area whose first float is not deferred and comes earlier in DOM order
            // lets this float move on.
            if( !firstPageFloat.isDeferred() &&
                    firstPageFloat.compareBoxDomOrder( pageFloat ) < 0 ) {
                return true;
            }
            currentArea = currentArea.getPreviousFloatArea();
        }
        return false;
    }

    private PageContainerBox getOrCreateArea( final PageContainerBox container ) {
        // Returns null only for region flow content when the regions manager has no next flow box.
        PageContainerBox pageBox = container.getNextPage();
        // A next page is made only when there is none or it is the name-suppressed PageBox, after
        // this container in the flow or in the next region.
        if( pageBox == null || pageBox.isPageBox() && ( (PageBox) pageBox ).isNameSuppressed() ) {
            if( container.isRegionFlowContentBox() ) {
                final RegionsManager mgr = container.getViewRoot().getRegionsManager();
                final BlockBox flowBox = mgr.nextFlowBox( (RegionFlowContent) container );
                if( flowBox == null ) {
                    return null;
                }
                // The copy is inserted before the flow box's first content child, and its style is
                // updated only after insertion.
                pageBox = container.getViewRoot().getViewFactory().copyBox( container );
                flowBox.insertBefore( pageBox, mgr.firstContentChild( flowBox ) );
                pageBox.updateStyle();
            } else {
                pageBox = container.getViewRoot().getViewFactory().copyBox( container );
                container.getParent().insert( pageBox, container, false );
                pageBox.updateStyle();
            }
        }
        return pageBox;
    }

    public void insertFloatIntoArea( final PageFloat pageFloat,
            final PageContainerBox container ) {
        // The old area loses a float, so its cached heights are reset before the move.
        if( pageFloat.getParent().isPageFloatArea() ) {
            ( (PageFloatArea) pageFloat.getParent() ).resetHeights();
        }
        PageFloatArea pageFloatArea = container.getPageFloatArea();
        if( pageFloatArea == null ) {
            pageFloatArea = container.createPageFloatArea();
        }
        pageFloatArea.invalidate( UpdateLevel.NEED_LAYOUT );
        pageFloatArea.insertInDomOrder( pageFloat, false );
        pageFloatArea.resetHeights();
        // Marks the float as placed for the next layout pass of the target area.
        pageFloat.setPlaced( true );
    }

    private boolean tryPlaceFloat( final PageFloat pageFloat, final PageContainerBox container ) {
        // The deferred flag is cleared even when no target container is found and false is
        // returned.
        pageFloat.setDeferred( false );
        PageContainerBox target = getOrCreateArea( container );
        if( target == null ) {
            return false;
        }
        insertFloatIntoArea( pageFloat, target );
        return true;
    }

    private float availableHeight( final PageContainerBox container ) {
        float result;
        // Column boxes report their own available height, region flow content uses the height the
        // region formatter used, and any other container uses its content box height.
        if( container.isColumnBox() ) {
            result = ( (ColumnBox) container ).getAvailableHeight();
        } else if( container.isRegionFlowContentBox() ) {
            result =
                    ( (RegionFormatter) container.getParent().getFormatter() ).getUsedHeight();
        } else {
            result = container.getContentBoxHeight();
        }
        return result;
    }

    @Override
    public FormatterFactory.FormatterType getType() {
        return FormatterFactory.FormatterType.PAGE_FLOAT;
    }

}
