/*
 * A block box for a page float: it links itself to its PageFloatAnchor when constructed, and on
 * each style update reads the float side, an optional offset and a reference keyword.
 * getReferenceContainer turns the reference keyword into the container the float is placed
 * against. Other boxes use findAdjacentFloat to find the nearest sibling float on the same side,
 * and moveIntoContainer to move the box out of a PageFloatArea back under its anchor. The deferred
 * and placed flags hold placement state that the box itself only stores.
 */
package com.dallator.xml.core.view.css.floats;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.Node;

public class PageFloat extends BlockBox {
    /**
     * The link runs both ways: the constructor registers this box on the anchor.
     */
    private final PageFloatAnchor container;
    /**
     * Stays null unless the offset property has a value, in which case getOffset returns 0 until
     * it is set.
     */
    private CssValue floatOffset = null;
    private boolean startAligned;
    private boolean deferred = false;
    private boolean placed = true;
    private short floatReference;

    public PageFloat(Node node, ViewRoot viewRoot, PageFloatAnchor container, PseudoClassCombination pseudoElements) {
        super(node, viewRoot, pseudoElements);
        this.container = container;
        container.setFloatBox(this);
    }

    @Override
    protected void updateBoxStyle() {
        super.updateBoxStyle();
        // This runs after the superclass has updated the style, so the float keyword is read from
        // current values.
        short floatValue = getCSSNumericalStringValue(CssProperty.FLOAT);
        // keyword codes of the float property
        switch (floatValue) {
            // Two keyword codes depend on the text direction, so the same keyword flips between
            // start and end in a right-to-left context. Two more codes are fixed, and any other
            // code counts as start-aligned.
            case 164:
                startAligned = isRTLContext();
                break;
            case 166:
                startAligned = !isRTLContext();
                break;
            case 538:
                startAligned = true;
                break;
            case 539:
                startAligned = false;
                break;
            default:
                startAligned = true;
                break;
        }
        CSSValueImpl cssValue = getCSSValue(CssProperty.RO_FLOAT_OFFSET);
        if (cssValue != null) {
            // The offset is resolved once per style update. A percentage or calc value is kept
            // unresolved until getOffset is called.
            floatOffset = this.getViewRoot().getLengthFactory().resolveValue(cssValue);
        }
        floatReference = getCSSNumericalStringValue(CssProperty.RO_FLOAT_REFERENCE);
    }

    public PageContainerBox getReferenceContainer() {
        PageContainerBox referenceContainer;
        // keyword codes of the float reference property
        switch (floatReference) {
            case 409:
                // Each reference keyword picks a break type. The default, NEXT, also covers any
                // unlisted code.
                referenceContainer = container.getUndividableContainer(PageContainerBox.BreakType.PAGE);
                break;
            case 444:
                referenceContainer = container.getUndividableContainer(PageContainerBox.BreakType.COLUMN);
                break;
            case 445:
                referenceContainer = container.getUndividableContainer(PageContainerBox.BreakType.REGION_FLOW_CONTENT);
                break;
            default:
                referenceContainer = container.getUndividableContainer(PageContainerBox.BreakType.NEXT);
                break;
        }
        if (referenceContainer != null) {
            return referenceContainer;
        }
        // When the anchor has no such container, the float uses the page box in paged media and
        // the continuous box otherwise.
        return getViewRoot().isPagedMedia() ? container.getPageBox() : getViewRoot().getContinuousBox();
    }

    public void moveIntoContainer() {
        // This assumes that a parent other than the anchor is a PageFloatArea; any other parent
        // type makes the cast throw ClassCastException.
        if (this.getParent() != this.getContainer()) {
            ((PageFloatArea) this.getParent()).resetHeights();
            this.getContainer().appendChild(this);
            setPlaced(true);
        }
    }

    public PageFloat findAdjacentFloat(boolean before) {
        // The loop walks the siblings in a single direction and skips floats aligned to the other
        // side, so it returns the nearest float on the same side, or null.
        for (BlockBox sibling = before? getPreviousSibling():getNextSibling(); sibling != null; sibling = before ? sibling.getPreviousSibling() : sibling.getNextSibling()) {
            if (sibling.isPageFloat() && ((PageFloat)sibling).isStartAligned() == isStartAligned()) {
                return (PageFloat)sibling;
            }
        }
        return null;
    }

    @Override
    public BlockBox.BoxType getBoxViewType() {
        return BlockBox.BoxType.PAGE_FLOAT;
    }

    public PageFloatAnchor getContainer() {
        return container;
    }

    public float getOffset() {
        if (floatOffset == null) {
            return 0;
        } else {
            if (floatOffset.isPercentOrCalc()) {
                // A percentage is resolved against the containing block height minus this box's
                // margin-box height. For example, a 500-high block and a 100-high box give a basis
                // of 400.
                return floatOffset.resolve(getContainingBlock().height - getMarginBoxHeight());
            } else {
                return floatOffset.number;
            }
        }
    }

    public boolean isStartAligned() {
        return startAligned;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }

    public void setPlaced(boolean placed) {
        this.placed = placed;
    }

    public boolean isPlaced() {
        return placed;
    }
}
