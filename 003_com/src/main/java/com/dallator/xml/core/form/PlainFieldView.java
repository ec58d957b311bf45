package com.dallator.xml.core.form;

/**
 * A button control whose click does nothing.
 *
 */
public class PlainFieldView extends ButtonControl
{
	/**
	 * Constructor
	 * 
	 * @param element form element used for this view
	 */
	public PlainFieldView(FormElement element)
	{
		super(element);
	}

	/**
	 * The body is empty, so clicking this button neither submits nor resets anything.
	 */
	@Override
	public void onClick()
	{
		// do nothing
	}

}
