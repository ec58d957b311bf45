/*
 * A plain button whose click does nothing; it only renders through ButtonElement.
 */
package com.dallator.xml.core.ui.xhtml;

public class ButtonButtonElement extends ButtonElement {

    public ButtonButtonElement(FormElementFormatter formatter) {
        super(formatter);
    }

    public void buttonClicked() {
        // Nothing
    }

}
