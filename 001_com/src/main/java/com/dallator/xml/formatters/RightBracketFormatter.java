/*
 * Makes this formatter's replaced content a RightBracketReplacedElement. The constructor passes
 * the box view to the superclass, and createReplacedElement returns a new element on each call.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.xml.replacedElements.RightBracketReplacedElement;

public class RightBracketFormatter extends ReplacedElementObjectFormatter
{

    public RightBracketFormatter(BoxView interactorsBox)
    {
        super(interactorsBox);
    }

    protected ReplacedElement createReplacedElement()
    {
        return new RightBracketReplacedElement();
    }
}
