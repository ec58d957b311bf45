/*
 * Makes this formatter's replaced content a QrCodeReplacedElement. The constructor passes the box
 * view to the superclass, and createReplacedElement builds a fresh element each call.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;
import com.dallator.xml.replacedElements.QrCodeReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

public class QrCodeFormatter extends ReplacedElementObjectFormatter
{
    public QrCodeFormatter(BoxView interactorsBox)
    {
        super(interactorsBox);
    }

    protected ReplacedElement createReplacedElement()
    {
        return new QrCodeReplacedElement();
    }
}
