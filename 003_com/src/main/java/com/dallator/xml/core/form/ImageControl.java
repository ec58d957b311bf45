package com.dallator.xml.core.form;

/**
 * Representation of the "image" input of HTML forms: a submit button whose label is always
 * "Submit" (the value attribute is ignored); a click submits the form, if available.
 */
public class ImageControl extends ButtonView
{
	public ImageControl(FormElement element)
	{
		super(element);
	}

	@Override
	public String readValue()
	{
		return "Submit";
	}

	@Override
	public void onClick()
	{
		FormManager manager = getLayoutState();
		if (manager != null)
			manager.submit(getNode(), getElement());
	}
}
