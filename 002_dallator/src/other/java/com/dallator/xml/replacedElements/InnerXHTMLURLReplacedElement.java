package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;

import org.xml.sax.InputSource;

/**
 * Replaced element that handle inline references to inner xhtml document references 'content()'.
 */
public class InnerXHTMLURLReplacedElement extends InnerXHTMLReplacedElement {

    /**
     * {@inheritDoc}
     *
     * @see com.dallator.xml.replacedElements.InnerXHTMLReplacedElement#resolveSource(CSSValueImpl, boolean)
     */
    @Override
    protected InputSource resolveSource(CSSValueImpl sourceValue, boolean unused) {
        // Forces reference mode, so a plain string in content is loaded as a URL; the caller's
        // flag is ignored.
        return super.resolveSource(sourceValue, true);
    }

}
