package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;
import com.dallator.xml.replacedElements.LegacyBarcodeReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

/**
 * Formatter whose replaced element is a LegacyBarcodeReplacedElement; only the element type differs from
 * the base formatter.
 */
public class BarcodeFormatter extends ReplacedElementObjectFormatter
{
    public BarcodeFormatter(BoxView interactorsBox)
    {
        super(interactorsBox);
    }

    protected ReplacedElement createReplacedElement()
    {
        return new LegacyBarcodeReplacedElement();
    }
}
