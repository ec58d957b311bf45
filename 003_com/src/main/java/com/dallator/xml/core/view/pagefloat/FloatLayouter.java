package com.dallator.xml.core.view.pagefloat;

import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;

/**
 * <p>Manages float layout for positioning floats on pages and columns and
 * moving floats between pages/columns.</p>
 *
 */
public final class FloatLayouter extends BoxContextHolder {
    
    
    /**
     * Creates a new instance of {@link FloatLayouter}.
     * 
     * @param ownerTree the tree owning this layouter.
     */
    public FloatLayouter(ViewRoot ownerTree) {
        super(ownerTree);
    }

    
    /**
     * If the next page of <code>page</code> is laid out completely, moves the 
     * floats from the next page's float area into the float area of 
     * <code>page</code> and detaches the next page's float area.
     * 
     * @param page the page to place floats for.
     */
    public void layoutFloats(PageBox page) {
        
        // Floats are pulled back only from a next page whose layout is done. When there is no next
        // page, or it is still being laid out, nothing changes.
        PageBox next = page.getNextContainer();
        if (next == null || !next.isLayoutDone()) {
            return;
        }

        PageFloatArea nextFA = next.getPageFloatArea();
        if (nextFA == null) {
            return;
        }
        
        PageFloat floatBox = nextFA.getFirstFloat();
        if (floatBox != null) {
            PageFloatArea thisFA = page.getPageFloatArea();
            if (thisFA == null) {
                // If this page has no float area yet, getPageFloatLayout provides one. Its layout
                // node is cast to PageFloatPlacer, so any other node type fails here.
                thisFA = page.getPageFloatLayout();
            }
            PageFloatPlacer placer = (PageFloatPlacer) thisFA.getLayoutNode();
            while (floatBox != null) {
                // The successor is read before the move, because moveFloat reparents floatBox and
                // getNext would then follow the new sibling chain.
                PageFloat next2 = floatBox.getNext();
                placer.moveFloat(floatBox, page);
                floatBox = next2;
            }
        }
        
        // The next page's area is detached even when it held no floats.
        nextFA.detachFromParent();
    }


    /**
     * Clears and relocates all floats.
     *  
     * @param page The page to remove floats from and layout.
     */
    public void refreshFloats(PageBox page) {
        // Clearing comes first, so the floats pulled back into this page's area are the ones that
        // positionFloats then lays out.
        clearAreaFloats(page);
        positionFloats(page);
    }



    /**
     * Lays out the float area of <code>parent</code>.
     * 
     * @param parent the float area parent.
     */
    public void layoutArea(Container2 parent) {
        positionFloats(parent);
    }

    
    /**
     * Lets the float area laid out within <code>page</code> place its floats.
     * 
     * @param page The page the floats are removed from.
     * @see PageFloatArea#placeFloats()
     */
    public void clearAreaFloats(PageBox page) {
        PageFloatArea fa = page.getPageFloatArea();
        if (fa != null) {
            fa.placeFloats();
        }
    }
    

    /**
     * Lays out the float area of <code>parent</code> with the computed width
     * of <code>parent</code>.
     * 
     * @param parent The container which access the float layout.
     */
    public void positionFloats(Container2 parent) {
        PageFloatArea fa = parent.getPageFloatArea();
        if (fa != null) {
            // The area is laid out against the container's computed width, with zero as the height
            // argument.
            getLayoutEngine().layoutBox(fa, parent.getComputedWidth(), 0.0f);
        }
    }


}
