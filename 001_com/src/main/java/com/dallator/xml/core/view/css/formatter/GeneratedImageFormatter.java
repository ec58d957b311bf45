/*
 * Replaced-element formatter for generated images: it creates its own ImageReplacedElement
 * subclass, whose source property value is taken from the box view's CSS content value.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

public class GeneratedImageFormatter extends ReplacedElementObjectFormatter {
    public GeneratedImageFormatter(BoxView view) {
        super(view);
    }

    protected ReplacedElement createReplacedElement() {
        return new GeneratedImageReplacedElement();
    }

    static class GeneratedImageReplacedElement extends ImageReplacedElement {
        protected CSSValueImpl getSourcePropertyValue() {
            return getBoxView().getCSSContent();
        }
    }
}
