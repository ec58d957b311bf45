/*
 * A button whose click asks the XHTML module, when one is present, to submit the form from
 * getForm, passing this element's node.
 */
package com.dallator.xml.core.ui.xhtml;

public class ButtonSubmitElement extends ButtonElement {

    public ButtonSubmitElement(FormElementFormatter formatter) {
        super(formatter);
    }

    public void buttonClicked() {
        XHTMLModule module = getXHTMLModule();
        if (module != null) {
            module.submit(getForm(), this.getNode());
        }
    }

}
