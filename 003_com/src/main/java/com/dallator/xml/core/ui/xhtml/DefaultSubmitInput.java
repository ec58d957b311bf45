/*
 * Renders a submit button labelled with the element's value attribute, or "Submit" when that is
 * missing or empty; a click asks the form controller, if there is one, to submit the enclosing
 * form.
 */
package com.dallator.xml.core.ui.xhtml;

public class DefaultSubmitInput extends ButtonFormatter {

    public DefaultSubmitInput(FormElementFormatter controller) {
        super(controller);
    }

    @Override
    public String readValueAttribute() {
        String value = super.readValueAttribute();
        if (value == null || value.equals("")) {
            value = "Submit";
        }
        return value;
    }

    @Override
    public void handleClick() {
        FormController controller = getXHTMLModule();
        if (controller != null) {
            controller.submitForm(getForm(), getNode());
        }
    }

}
