/*
 * Makes this formatter's replaced content a SumReplacedElement. The constructor passes the box
 * view to the superclass, and createReplacedElement builds a fresh element each call.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.xml.replacedElements.SumReplacedElement;

public class SumFormatter extends ReplacedElementObjectFormatter
{
    public SumFormatter(BoxView interactorsBox)
    {
        super(interactorsBox);
    }

    protected ReplacedElement createReplacedElement()
    {
        return new SumReplacedElement();
    }
}
