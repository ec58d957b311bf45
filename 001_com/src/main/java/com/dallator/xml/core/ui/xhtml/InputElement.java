package com.dallator.xml.core.ui.xhtml;

/**
 * An abstract super class for the XHTML INPUT elements.
 */
public abstract class InputElement extends FormElement
{
	/**
	 * Creates the Input element.
	 */
	public InputElement(FormElementFormatter formatter)
	{
		super(formatter);
	}

	/**
	 * Returns an integer's value parsed from a textual thing, at least min.
	 * Returns -1 for "auto" and the default if the value is missing or not a
	 * number.
	 */
	public int getSizeValue(String value, int min, int deflt)
	{
		// Examples with min 1 and deflt 10: "auto" gives -1, "5" gives 5, "0" gives 1, and "abc"
		// or null gives 10. min is not applied to "auto" or to the default.
		if (value != null)
		{
			if (value.equalsIgnoreCase("auto"))
			{
				return -1;
			}
			try
			{
				return Math.max(min, Integer.parseInt(value));
			}
			catch (Exception e)
			{
			}
		}
		return deflt;
	}
}
