/*
 * Resets its enclosing form through the form submitter when reset is called, and does nothing if
 * there is no submitter.
 */
package com.dallator.xml.core.ui.xhtml;

public class ResetButton extends InputButtonElement {
	public ResetButton(FormElementFormatter formatter) {
		super(formatter);
	}

	@Override
	public void reset() {
		FormSubmitter module = getXHTMLModule();
		if (module != null) {
			module.reset(getForm());
		}
	}
}
