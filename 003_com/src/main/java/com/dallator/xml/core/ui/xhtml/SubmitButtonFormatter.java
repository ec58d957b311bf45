/*
 * Renders an XHTML submit button whose click submits the enclosing form, passing this button's
 * node as the submitter.
 */
package com.dallator.xml.core.ui.xhtml;

public class SubmitButtonFormatter extends ButtonElement {
    public SubmitButtonFormatter(FormElementFormatter element) {
        super(element);
    }

    @Override
    public void onClick() {
        FormController controller = getXHTMLModule();
        if(controller != null) {
            controller.submitForm(getForm(), getNode());
        }
    }
}
