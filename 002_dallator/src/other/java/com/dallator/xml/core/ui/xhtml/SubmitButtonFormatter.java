/*
 * Button control that submits its enclosing form through the FormSubmitter, naming itself as the
 * submitter.
 */
package com.dallator.xml.core.ui.xhtml;

public class SubmitButtonFormatter extends ElementButtonBase {
    public SubmitButtonFormatter(FormElementFormatter element) {
        super(element);
    }

    // fire the submit action
    @Override
    public void fireAction() {
        // Unlike Enter in a password field, this passes the button node, so the module knows which
        // control submitted. Nothing happens without a module.
        FormSubmitter xhtmlModule = getXHTMLModule();
        if (xhtmlModule != null) {
            xhtmlModule.submit(getForm(), getNode());
        }
    }
}
