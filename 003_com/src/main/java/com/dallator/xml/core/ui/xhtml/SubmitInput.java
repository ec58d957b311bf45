/*
 * Submit button whose label is always "Submit", whatever its value attribute; a click submits the
 * enclosing form through the form controller, if one is available.
 */
package com.dallator.xml.core.ui.xhtml;

public class SubmitInput extends ButtonFormatter {

    public SubmitInput(FormElementFormatter controller) {
        super(controller);
    }

    @Override
    public String readValueAttribute() {
        return "Submit";
    }

    @Override
    public void handleClick() {
        FormController controller = getXHTMLModule();
        if (controller != null) {
            controller.submitForm(getForm(), getNode());
        }
    }

}
