/*
 * A button whose label is always "Submit"; a click submits its form through the form submitter,
 * passing this node along.
 */
package com.dallator.xml.core.ui.xhtml;

public class SubmitButton extends ButtonElement {
	public SubmitButton(FormElementFormatter formatter) {
		super(formatter);
	}

	@Override
	public String readValue() {
		return "Submit";
	}

	@Override
	public void onClick() {
		FormSubmitter module = getXHTMLModule();
		if (module != null) {
			module.submit(getForm(), getNode());
		}
	}
}
