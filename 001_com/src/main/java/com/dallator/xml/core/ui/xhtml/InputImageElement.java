/*
 * Image input drawn as a button always labelled "Submit". A click submits the form from getForm(),
 * with this node as the source, when an XHTML module is present.
 */
package com.dallator.xml.core.ui.xhtml;

public class InputImageElement extends InputBaseButtonElement {

    public InputImageElement(FormElementFormatter formatter) {
        super(formatter);
    }

    public String determineValue() {
        return "Submit";
    }

    public void buttonClicked() {
        XHTMLModule module = getXHTMLModule();
        if (module != null) {
            module.submit(getForm(), getNode());
        }
    }
    
}
