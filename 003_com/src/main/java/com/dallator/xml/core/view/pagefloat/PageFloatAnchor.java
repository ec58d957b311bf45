package com.dallator.xml.core.view.pagefloat;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import org.w3c.dom.Element;

/**
 * <p>
 * Represents a reference point for an instance of {@link PageFloat}.
 * </p>
 * <p>
 * The anchor holds a reference to the PageFloat that belongs to it.
 * </p>
 * 
 * @see PageFloat
 */
public final class PageFloatAnchor extends LayoutBox {

    /** The page float related to this anchor. */
    private PageFloat pageFloat;

    /**
     * Creates a new instance of {@link PageFloatAnchor}.
     * 
     * @param viewRoot
     *            the view root.
     * @param source
     *            the element that acts as the source for this box.
     * @param pseudoStates
     *            the pseudo states of the source element.
     */
    public PageFloatAnchor(ViewRoot viewRoot, Element source, PseudoClassCombination pseudoStates) {
        // An anchor marks where a page float was found in the flow. The float and its anchor point
        // to each other: this side is set through setPageFloat, the other through
        // PageFloat#setBubbleData.
        super(viewRoot, source, pseudoStates);
    }



    @Override
    public BoxType2 getBoxType() {
        return BoxType2.PAGE_FLOAT_ANCHOR;
    }

    /**
     * Returns the {@link PageFloat} that is related to this anchor.
     * 
     * @return the PageFloat for this anchor.
     * @see #setPageFloat(PageFloat)
     */
    public PageFloat getPageFloat() {
        // PageFloatPlacer dereferences this result without a null check when the anchor is its
        // host, so the float has to be set before the anchor is laid out.
        return this.pageFloat;
    }

    /**
     * Sets the PageFloat that is related to this anchor.
     * 
     * @param pageFloat
     *            the page float to set.
     * @see PageFloat#setBubbleData(PageFloatAnchor)
     * @see #getPageFloat()
     */
    public void setPageFloat(PageFloat pageFloat) {
        this.pageFloat = pageFloat;
    }
}
