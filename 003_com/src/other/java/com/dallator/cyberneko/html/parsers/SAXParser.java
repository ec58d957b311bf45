/*
 * Provides a SAX parser on AbstractSAXParser whose constructor passes a new HTMLConfiguration as
 * its configuration.
 */
package com.dallator.cyberneko.html.parsers;

import com.dallator.apache.xerces.parsers.AbstractSAXParser;
import com.dallator.cyberneko.html.HTMLConfiguration;

public class SAXParser extends AbstractSAXParser {

	//
	// Constructors
	//

	/** Default constructor. */
	public SAXParser() {
		super(new HTMLConfiguration());
	}

} // class SAXParser
