package com.dallator.xml.core.view.pagefloat;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.inline.BlockBox;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.Container2;

import org.w3c.dom.Element;

/**
 * <p>A float placed at the top or bottom of its reference container. 
 * Uses the float, float offset and float reference properties to determine 
 * where the float should be placed.</p>
 *
 */
public final class PageFloat extends BlockBox {


    /**
     * Preset offset value. It is retained here in order to resolve a
     * percentage offset later in layout.
     */
    private LengthValue floatOffset2 = null;
    
    /** Resolved offset amount. */
    private float offsetAmount = 0.0f;
    
    /** Whether this float is pinned to the area of its containing area. */
    private boolean pinned = false;
    

    /**
     * Initial state of this float is <code>true</code>.
     * 
     * @see PageFloatPlacer#moveFloat(PageFloat, Container2)
     */
    private boolean movable = true;
    
    

    /** <code>true</code> for top (=page-start), <code>false</code> for bottom */
    private boolean alignToTop;


    /** Preset reference area mode. */
    private CssKeyword referenceMode = CssKeyword.AUTO;
    
    /** The anchor connected to this float. */
    private PageFloatAnchor anchor;



    /**
     * Creates a new instance of {@link PageFloat}.
     * 
     * @param viewRoot the view root.
     * @param source the element that acts as the source for this box.
     * @param pseudoStates the pseudo states of the source element.  
     */
    public PageFloat(ViewRoot viewRoot, Element source, PseudoClassCombination pseudoStates) {
        super(viewRoot, source, pseudoStates);
    }



    /**
     * <p>Applies the styles of {@link BlockBox} and the float-specific 
     * properties: the alignment from the float value, the float offset and
     * the float reference.</p>
     */
    @Override
    protected void applyStyles() {
        super.applyStyles();

        // LEFT maps to top in left-to-right contexts and to bottom in right-to-left ones, and
        // RIGHT does the reverse. Any other value places the float at the top.
        switch (getIdentValueOrInitial(CssProperty.FLOAT)) {
            case RO_TOP:
                alignToTop = true;
                break;
            case RO_BOTTOM:
                alignToTop = false;
                break;
            case LEFT:
                alignToTop = ! isRtlContext();
                break;
            case RIGHT:
                alignToTop = isRtlContext();
                break;
            default:
                alignToTop = true;
                break;
        }
        
        // The resolved amount starts at zero after each style application; updateOffset resolves
        // it again during layout.
        offsetAmount = 0.0f;
        ComputedValue offset = getCssValue(CssProperty.RO_FLOAT_OFFSET);
        if (offset != null) {
            floatOffset2 = getContextLengthFactory().resolveValue(offset);
        }
        
        referenceMode = getIdentValueOrInitial(CssProperty.RO_FLOAT_REFERENCE);
    }
    
    
    /**
     * Retrieves the area the float should be placed into 
     * using this element's float reference.
     * 
     * @return A reference container for this PageFloat.
     */
    public Container2 getContainingArea() {
        Container2 area = null;
        
        // The anchor is dereferenced without a check, so setBubbleData must have been called
        // before this runs.
        switch (referenceMode) {
            case COLUMN:
                area = anchor.getColumnAncestor();
                break;
            case REGION:
                area = anchor.getRegionFlowContainer();
                break;
            case PAGE:
                area = anchor.getPageArea();
                break;
            case AUTO:
            default:
                area = anchor.getRegionContainer();
                break;
        }
        
        if (area != null) {
            return area;
        }
        
        // When the chosen reference gives no container, the page area is used in paginated layout
        // and the continuous container otherwise.
        return (getLayoutContext().isPaginated() ? anchor.getPageArea(): getLayoutContext().getContinuousContainer());
    }
    

    /**
     * Moves this float from the float area of a container back to its 
     * anchor.
     */
    public void relocateToAnchor() {
        // Only a float that sits in a float area is moved. The parent is cast to PageFloatArea,
        // whose cached heights go stale once the float leaves.
        if (getParent() != getAnchor()) {
            ((PageFloatArea) getParent()).resetHeights();
            getAnchor().appendChild(this);
            setMovable(true);
        }
    }

    
    
    /**
     * @param forward <code>true</code> to search the previous siblings,
     * <code>false</code> to search the next siblings.
     * @return the nearest sibling float with same vertical alignment as this 
     * float, or <code>null</code> if no such sibling exists.
     */
    public PageFloat getSibling2(boolean forward) {
        // forward=true searches the previous siblings. positionFloat relies on this to find the
        // top float placed just before this one.
        LayoutBox sibling = (forward ? getPrevSibling() : getNextSibling());
        
        while (sibling != null) {
            if (sibling.isPageFloat() && ((PageFloat) sibling).isAtTop() == isAtTop()) {
                return (PageFloat) sibling;
            }
            sibling = (forward ? sibling.getPrevSibling(): sibling.getNextSibling());
        }
        
        return null;
    }




    @Override
    public BoxType2 getBoxType() {
        return BoxType2.PAGE_FLOAT;
    }



    /**
     * @param bubbleData the anchor to set
     */
    public void setBubbleData(PageFloatAnchor bubbleData) {
        this.anchor = bubbleData;
    }


    /**
     * @return the anchor of this float.
     */
    public final PageFloatAnchor getAnchor() {
        return anchor;
    }

    
    /**
     * @return The float area layouting this float.
     */
    public PageFloatArea getFloatArea() {
        LayoutBox parent = getParent();
        // Returns null while the float is a child of its anchor or has no parent.
        return (parent != null && parent.isPageFloatArea() 
                ? (PageFloatArea) parent
                : null
        );
    }
    

    /**
     * @return preset value of the float offset.
     */
    public LengthValue getOffset() {
        return floatOffset2;
    }
    

    /**
     * @return the resolve value of the float offset in case it
     * has been applied; initially, <code>0.0f</code> is returned.
     */
    public float getOffsetAmount() {
        return offsetAmount;
    }
    
    /**
     * Resolves the offset amount. Non-percentage offsets are resolved when 
     * laying out, percentage offsets afterwards against the area height 
     * minus the outer height of this float.
     * 
     * @param layouting <code>true</code> if this is called before the float
     * is laid out; otherwise it is called after layout.
     * @param areaHeight height of the float area.
     */
    void updateOffset(boolean layouting, float areaHeight) {
        if (floatOffset2 == null) {
            return;
        }

        if (layouting) {
            if (! floatOffset2.isPercentLike()) {
                // Length offsets do not depend on a base size, so they are resolved against zero
                // before layout.
                offsetAmount = floatOffset2.resolve(0);
            }
        }
        else if (floatOffset2.isPercentLike()) {
            // layouting is always false here. A percentage is taken of the free height, for
            // example 50% of (600 − 200) = 200. The free height is clamped at zero, and the offset
            // is zero when the parent is not definite.
            if (getParentBox().isDefiniteAlongAxis(layouting)) {
                float totalOuterHeight = Math.max(areaHeight - getOuterHeight(), 0);
                offsetAmount = floatOffset2.resolve(totalOuterHeight);
            }
            else {
                offsetAmount = 0;
            }
        }
    }



    /**
     * @return vertical alignment of this float 
     */
    public boolean isAtTop() {
        return alignToTop;
    }


    /**
     * @return if the float is pinned.
     */
    public boolean isPinned() {
        return pinned;
    }
    
    /**
     * @param pinned the pinned to set
     */
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }


    /**
     * @param movable the movable to set
     */
    public void setMovable(boolean movable) {
        this.movable = movable;
    }
    
    
    /**
     * @return if this float may be moved to another float area.
     */
    public boolean isMovable() {
        return movable;
    }


    /**
     * @return the next sibling as a float.
     */
    public PageFloat getNext() {
        // The cast assumes every sibling is a PageFloat, which holds only while the float is
        // inside a PageFloatArea.
        return (PageFloat) getNextSibling();
    }
    
    
    /**
     * @return the previous sibling as a float.
     */
    public PageFloat getPrevious() {
        return (PageFloat) getPrevSibling();
    }


}
