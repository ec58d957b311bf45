/*
 * Exposes the attributes of a button form control as typed properties. Access keys are cut to
 * their first character, disabled is true whenever the attribute is present, and tabindex is read
 * back as an int. There is no type setter here; the type getter only reads and capitalizes the
 * attribute.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLButtonElement;
import com.dallator.xml.core.javascript.html.HTMLButtonElement2;

public class HTMLButtonElementImpl extends HTMLElementImpl implements HTMLButtonElement, HTMLFormControl,HTMLButtonElement2 {

	private final static long serialVersionUID = -753685852948076730L;

 	public HTMLButtonElementImpl(final HTMLDocumentImpl ownerDocumentImpl,final String nameSpaceURI,final String qualifiedNameArg) {
	   	super(ownerDocumentImpl,nameSpaceURI,qualifiedNameArg);
	 }

	@Override
	public void setAccessKey( String access) {
		// Stores at most one character, so "ab" is written as "a"; null and empty strings pass
		// through unchanged.
		if( access != null && access.length() > 1) {
			access=access.substring(0,1);
		}
		setAttribute("accesskey",access);
	}

	public String getAccessKey() {
		String accessKey = getAttribute("accesskey");
		// Markup can still hold a longer value, so the read side truncates the same way as the
		// setter.
		if( accessKey != null && accessKey.length() > 1) {
			accessKey = accessKey.substring(0,1);
		}
		return accessKey;
	}

	public void setDisabled( boolean disabled) {
		setBooleanAttribute("disabled", disabled);
	}

	public boolean getDisabled() {
	    // Presence alone counts, so disabled="false" still reads as true.
	    return hasNamedAttribute("disabled");
	}

	public void setName(String name) {
		setAttribute( "name", name);
	}

	public String getName() {
	    return getAttribute("name");
	}

	public void setTabIndex(int tabindex) {
		setAttribute( "tabindex", String.valueOf(tabindex));
	}

	public int getTabIndex() {
	    // A missing attribute makes Integer.parseInt receive null, which throws
	    // NumberFormatException, so both absent and non-numeric values such as "x" yield 0.
	    try {
            return Integer.parseInt(getAttribute("tabindex"));
        } catch( NumberFormatException e) {
            // invalid tabindex -> return 0
        }
        return 0;
	}

	public String getType() {
		return Utils.capitalize(getAttribute("type"));
	}

	public void setValue( String value) {
	    setAttribute("value",value);
	}

	public String getValue() {
	    return getAttribute("value");
	}

}
