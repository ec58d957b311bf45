/*
 * Holds a mutable pair of name and value strings, both starting empty rather than null.
 */
package com.dallator.xml.html;

public class NamedValue
{
	//class members
	private String name = "";
	private String value = "";

	//methods
	public void setName (String strName) {
		// Stores the argument as given, so passing null replaces the empty default.
		name = strName;
	}
	public String getName () {
		return name;
	}

	public void setValue (String strValue) {
		value = strValue;
	}
	public String getValue () {
		return value;
	}
}
