/*
 * Makes this formatter's replaced content an InnerXHTMLReplacedElement that is given the formatter
 * itself. It forces clipping on by having overrideClip return true; the constructor only passes
 * the box view to the superclass.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

public class InnerXHTMLFormatter extends ReplacedElementObjectFormatter
{

    public InnerXHTMLFormatter(BoxView interactorsBox)
    {
        super(interactorsBox);
    }

    protected ReplacedElement createReplacedElement()
    {
        return new InnerXHTMLReplacedElement(this);
    }

    // For inner XHTML we want to always have clip turned on.
    protected boolean overrideClip()
    {
        return true;
    }
}
