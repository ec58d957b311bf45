package com.dallator.edf.inline;

/**
 * Defaults returning null; override to name inline and line break elements.
 */
public class InlineConfig {

	/**
	 * Returns the names of the inline elements. The default is <code>null</code>.
	 */
	public String[] getInlineElements() {
		return null;
	}

	/**
	 * Returns the name of the default inline element.
	 */
	public String  getDefaultInlineElement() {
		return null;
	}

	/**
	 * Returns the names of the line break elements. The default is
	 * <code>null</code>.
	 */
	public String[] getLineBreakElements() {
		return null;
	}

	/**
	 * Returns the name of the default line break element.
	 */
	public String  getDefaultLineBreakElement() {
		return null;
	}
}
