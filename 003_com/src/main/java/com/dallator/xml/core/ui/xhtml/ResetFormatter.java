package com.dallator.xml.core.ui.xhtml;

/**
 * Reset button/input Formatter.
 */
public class ResetFormatter extends ButtonFormatter {

	/**
	 * Create a new controller.
	 * 
	 * @param	parent	The FormElementFormatter managing this renderer instance.
	 */
	public ResetFormatter(FormElementFormatter parent) {
		super(parent);
	}

	/**
	 * Return the value of value attribute.
	 * Should be overriden if it is not a direct mapping.
	 *
	 * @return	The value.
	 */
	@Override
	public String readValueAttribute() {
		String value = super.readValueAttribute();
		// A missing or empty value attribute shows "Reset" as the label.
		if (value == null || value.equals("")) {
			return "Reset";
		}

		return value;
	}

	/**
	 * Perform the button click action.
	 */
	@Override
	public void handleClick() {
		FormController method = getXHTMLModule();
		// Without a FormController the click does nothing.
		if (method != null) {
			method.resetForm(getForm());
		}
	}
}
