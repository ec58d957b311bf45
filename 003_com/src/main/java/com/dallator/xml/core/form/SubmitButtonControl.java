package com.dallator.xml.core.form;

/**
 * Representation of a "button" element of type submit (the default type): a click submits the
 * form, if available.
 */
public class SubmitButtonControl extends ButtonControl
{
	public SubmitButtonControl(FormElement element)
	{
		super(element);
	}

	@Override
	public void onClick()
	{
		FormManager manager = getLayoutState();
		if (manager != null)
			manager.submit(getNode(), getElement());
	}
}
