package com.dallator.xml.core.view.css.replaced;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.replacedElements.ReplacedElementBox;

import java.awt.Dimension;

import org.w3c.dom.Element;

/**
 * <p> This class wraps an {@link BoxView}, turning it into a
 * {@link ReplacedElementBox}. Doing this makes it possible to use a
 * <code>Box</code>'s methods in replaced element implementations.
 *
 */

public final class ReplacedElementBoxAdapter implements ReplacedElementBox {

    private final BoxView box;

    /**
     * Creates a <code>ReplacedElementBoxAdapter</code>.
     */
    public ReplacedElementBoxAdapter(BoxView box) {

        this.box = box;
    }

    public BoxView getBox() {

        return box;
    }

    /**
     * Returns this <code>ReplacedElementBoxAdapter</code> object's
     * <code>Box</code> object's <code>ComputedStyle</code> object.
     *
     * @return A <code>ComputedCssStyleDeclaration</code> object.
     * @see BoxView#getComputedStyle
     */
    @Override
    public ComputedCSSStyleDeclaration getComputedStyle() {

        return box.getComputedStyle();
    }

    /**
     * Returns this <code>ReplacedElementBoxAdapter</code> object's
     * <code>Box</code> object's <code>DomNode</code> object.
     *
     * @return A <code>DomElement</code> object.
     * @see BoxView#getNode
     */
    @Override
    public Element getDOMElement() {

        return (Element) box.getNode();
    }

    @Override
    public Dimension getBoxSize() {
        ViewRoot viewRoot = box.getViewRoot();
        // The content size is converted to CSS pixels and rounded up. This assumes getSize returns
        // a Dimension the adapter may change.
        Dimension result = box.getContent().getSize();
        result.width = (int) Math.ceil(viewRoot.getCssPixel(result.width));
        result.height = (int) Math.ceil(viewRoot.getCssPixel(result.height));
        return result;
    }

    /**
     * Causes this <code>ReplacedElementBoxAdapter</code> object's
     * <code>Box</code> object to be {@link BoxView#revalidate revalidated} and {@link BoxView#validate validated}
     * so that it is re-styled.
     *
     * @see BoxView#revalidate
     * @see BoxView#validate
     */
    @Override
    public void restyle() {

        // Level 2 triggers restyling and level 1 triggers layout only. validate() then carries out
        // the pending work at once.
        box.revalidate((short) 2);
        box.validate();
    }

    /**
     * Causes this <code>ReplacedElementBoxAdapter</code> object's
     * <code>Box</code> object to be {@link BoxView#revalidate revalidated} and {@link BoxView#validate validated}
     * so that it is laid out again.
     *
     * @see BoxView#revalidate
     * @see BoxView#validate
     */
    @Override
    public void relayout() {

        box.revalidate((short) 1);
        box.validate();
    }

    /**
     * Causes this <code>ReplacedElementBoxAdapter</code> object's
     * <code>Box</code> object to be {@link BoxView#repaint repainted}.
     *
     * @see BoxView#repaint
     */
    @Override
    public void repaint() {

        // This only repaints the box; style and layout are not invalidated.
        box.repaint();
    }
}
