/*
 * A reset button whose label falls back to "Reset" when the inherited value is null or empty; a
 * click resets the owning form through the module, if there is one.
 */
package com.dallator.xml.core.ui.xhtml;

public class ResetElement extends ButtonElement {
    public ResetElement(FormElementFormatter formElement) {
        super(formElement);
    }

    @Override
    public String readValue() {
        String label = super.readValue();
        if ((label == null) || label.equals("")) {
            label = "Reset";
        }
        return label;
    }

    @Override
    public void onClick() {
        FormSubmitter xmod = getXHTMLModule();
        if (xmod != null) {
            xmod.reset(getForm());
        }
    }
}
