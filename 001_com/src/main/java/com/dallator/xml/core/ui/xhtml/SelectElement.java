package com.dallator.xml.core.ui.xhtml;

/**
 * Represents HTML or XHTML select elements (drop down menus or option lists).
 */
public abstract class SelectElement extends FormElement {

	/**
	 * Only passes the formatter on to FormElement; subclasses supply the option handling.
	 */
	public SelectElement(FormElementFormatter formatter) {
		super(formatter);
	}

}
