/*
 * A form element whose configure step does nothing, leaving behavior to ElementButtonBase.
 */
package com.dallator.xml.core.ui.xhtml;

public class PlainFormElement extends ElementButtonBase {

	public PlainFormElement(FormElementFormatter qView) {
		super(qView);
	}
	
	@Override
	public void configure() {
		// nothing
	}

}
