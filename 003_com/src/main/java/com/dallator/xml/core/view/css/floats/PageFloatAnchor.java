package com.dallator.xml.core.view.css.floats;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * BlockBox anchoring a PageFloat at its DOM location.
 */
public class PageFloatAnchor extends BlockBox {

    /**
     * Once the float has moved into a PageFloatArea it is no longer this anchor's child, so the
     * link is kept here.
     */
    private PageFloat floatBox;

    public PageFloatAnchor( final ViewRoot viewRoot ) {
        super( null, viewRoot, null );
    }

    @Override
    public BoxType getBoxViewType() {
        return BoxType.PAGE_FLOAT_ANCHOR;
    }

    /**
     * Get referenced PageFloat.
     * 
     * @return The PageFloat this anchor is associated with.
     */
    public PageFloat getFloatBox() {
        return floatBox;
    }

    public void setFloatBox( final PageFloat floatBox ) {
        this.floatBox = floatBox;
    }

}
