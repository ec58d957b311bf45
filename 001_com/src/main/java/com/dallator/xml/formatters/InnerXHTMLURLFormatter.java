/*
 * Inherits from InnerXHTMLFormatter but supplies an InnerXHTMLURLReplacedElement built with this
 * formatter. It keeps clipping forced on by overriding overrideClip to return true again.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.replacedElements.InnerXHTMLURLReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

public class InnerXHTMLURLFormatter extends InnerXHTMLFormatter
{
    public InnerXHTMLURLFormatter(BoxView interactorsBox)
    {
        super(interactorsBox);
    }

    protected ReplacedElement createReplacedElement()
    {
        return new InnerXHTMLURLReplacedElement(this);
    }

    protected boolean overrideClip()
    {
        return true;
    }
}
