package com.dallator.xml.core.ui.xhtml;

/**
 * A button element of type "button": a push button whose click does nothing by itself.
 */
public class PushButtonFormatter extends ButtonElement {

    public PushButtonFormatter(FormElementFormatter formatter) {
        super(formatter);
    }
}
