package com.dallator.xml.core.form;

/**
 * Representation of the "reset" input of HTML forms: a click resets the form, if available, to
 * its default values.
 */
public class ResetControl extends ButtonView
{
	public ResetControl(FormElement element)
	{
		super(element);
	}

	/** A missing or empty value attribute shows "Reset" as the label. */
	@Override
	public String readValue()
	{
		String value = super.readValue();
		return value == null || value.isEmpty() ? "Reset" : value;
	}

	@Override
	public void onClick()
	{
		FormManager manager = getLayoutState();
		if (manager != null)
			manager.reset(getNode());
	}
}
