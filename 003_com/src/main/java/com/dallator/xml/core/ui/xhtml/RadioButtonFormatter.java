package com.dallator.xml.core.ui.xhtml;

/**
 * Radio buttons differ from check boxes in their click handling.
 */
public class RadioButtonFormatter extends ButtonElement {

    public RadioButtonFormatter(FormElementFormatter formatter) {
        super(formatter);
    }

    @Override
    public void onClick() {
        // Clicking a radio button resets the whole enclosing form through the controller.
        FormController controller = this.getXHTMLModule();
        if (controller != null) {
            controller.resetForm(getForm());
        }
    }

}
