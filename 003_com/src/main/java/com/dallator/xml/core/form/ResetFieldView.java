package com.dallator.xml.core.form;

/**
 * Representation of the "reset" button for HTML-forms. It will reset
 * the form - if available - to the default values.
 * 
 *
 */
public class ResetFieldView extends ButtonControl
{
	/**
	 * Constructor
	 * @param element form element used for this view
	 */
	public ResetFieldView(FormElement element)
	{
		super(element);

	}

	@Override
	public void onClick()
	{
		// Without a form manager the click has no effect. Otherwise the manager resets the form,
		// which may run the onreset script first.
		FormManager manager = getLayoutState();
		if (manager != null)
			manager.reset(getNode());
	}

}
