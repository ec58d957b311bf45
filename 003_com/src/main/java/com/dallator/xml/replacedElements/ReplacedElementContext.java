package com.dallator.xml.replacedElements;

import com.dallator.css.dom.declarations.CascadedStyle;

import java.awt.Dimension;

import org.w3c.dom.Element;

/**
 * This interface represents the environment that the replaced element uses
 * to access and query the layout.
 */
public interface ReplacedElementContext {
    /**
     * Returns the style declaration of the replaced element.
     *
     * @return the style declaration.
     */
    CascadedStyle getStyleDeclaration();

    /**
     * This method retrieves the connected element.
     *
     * @return the element that will be replaced by this element.
     */
    Element getElement();

    /**
     * dimensions of the associated box
     *
     * @return the box dimension
     */
    Dimension getSize();

    /**
     * This method invalidates the layout information and layouts the replaced component again.
     */
    void invalidate();
}
