package com.dallator.xml.replacedElements;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;

import java.awt.Dimension;

import org.w3c.dom.Element;

/**
 * Interface to be implemented by box views (in the output driver)
 *
 */
public interface ReplacedElementBox {

    ComputedCSSStyleDeclaration getComputedStyle();

    Element getDOMElement();
    
    /**
     * The size of the box in original CSS units
     * @return the box size
     */
    Dimension getBoxSize();
    
    void restyle();

    void relayout();
    
    /**
     * QrCodeReplacedElement calls this after a DOM change, so the next paint regenerates the code.
     */
    void repaint();


}
