/*
 * A button whose click asks the XHTML module, when one is present, to reset the form from getForm.
 */
package com.dallator.xml.core.ui.xhtml;

public class ButtonResetElement extends ButtonElement {

    public ButtonResetElement(FormElementFormatter formatter) {
        super(formatter);
    }

    public void buttonClicked() {
        XHTMLModule module = getXHTMLModule();
        if (module != null) {
            module.reset(getForm());
        }
    }

}
