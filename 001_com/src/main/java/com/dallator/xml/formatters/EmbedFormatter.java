/*
 * Makes this formatter's replaced content an EmbedReplacedElement. The constructor passes the box
 * view to the superclass, and createReplacedElement builds a fresh element on every call.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;
import com.dallator.xml.replacedElements.EmbedReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

public class EmbedFormatter extends ReplacedElementObjectFormatter
{

    public EmbedFormatter(BoxView interactorsBox)
    {
        super(interactorsBox);
    }

    protected ReplacedElement createReplacedElement()
    {
        return new EmbedReplacedElement();
    }
}
