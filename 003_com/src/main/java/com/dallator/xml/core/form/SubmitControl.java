package com.dallator.xml.core.form;

/**
 * Representation of the "submit" input of HTML forms: a click submits the form, if available.
 */
public class SubmitControl extends ButtonView
{
	public SubmitControl(FormElement element)
	{
		super(element);
	}

	/** A missing or empty value attribute shows "Submit" as the label. */
	@Override
	public String readValue()
	{
		String value = super.readValue();
		return value == null || value.isEmpty() ? "Submit" : value;
	}

	@Override
	public void onClick()
	{
		// Without a form manager the click has no effect.
		FormManager manager = getLayoutState();
		if (manager != null)
			manager.submit(getNode(), getElement());
	}
}
