package com.dallator.xml.core.model.dom.html;

/**
 * Only the type matters: any element implementing this is accepted by the form's control filter.
 */
public interface HTMLFormControl {

	// marker for elements collected by HTMLFormElementImpl#getElements()

}
