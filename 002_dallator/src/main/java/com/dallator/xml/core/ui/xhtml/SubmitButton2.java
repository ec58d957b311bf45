/*
 * A form button that shows "Submit" when it has no label of its own, and on click passes its form
 * and node to the module for submission.
 */
package com.dallator.xml.core.ui.xhtml;

public class SubmitButton2 extends ButtonElement {

    public SubmitButton2(FormElementFormatter toolkit) {
        super(toolkit);
    }

    @Override
    public String readValue() {
        String text = super.readValue();
        if (text == null || text.equals("")) {
            return "Submit";
        }
        return text;
    }

    @Override
    public void onClick() {

        FormSubmitter module = getXHTMLModule();
        // Without a module, the click does nothing.
        if (module != null) {
            module.submit(getForm(), getNode());
        }

    }

}
