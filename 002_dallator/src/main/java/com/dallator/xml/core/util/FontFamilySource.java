/*
 * An abstract font registry that also holds a list of family names. The list is stored exactly as
 * given to the setter and stays null until it is set.
 */
package com.dallator.xml.core.util;

import java.net.URLStreamHandler;
import java.util.List;
import java.util.logging.Logger;

public abstract class FontFamilySource extends FontRegistry {

	protected List<String> families;

	public FontFamilySource(URLStreamHandler urlStreamHandler, Logger logger){
		super(urlStreamHandler, logger);
	}

	public void setFamilies(final List<String> pFamilies) {
		families = pFamilies;
	}

	public List<String> getFamilies() {
		return families;
	}

}// end class
