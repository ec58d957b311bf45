/*
 * Makes this formatter's replaced content a LeftBracketReplacedElement. The constructor passes the
 * box view to the superclass, and createReplacedElement returns a new element on each call.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;
import com.dallator.xml.replacedElements.LeftBracketReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

public class LeftBracketFormatter extends ReplacedElementObjectFormatter
{

    public LeftBracketFormatter(BoxView interactorsBox)
    {
        super(interactorsBox);
    }

    protected ReplacedElement createReplacedElement()
    {
        return new LeftBracketReplacedElement();
    }
}
