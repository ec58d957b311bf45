/*
 * Gives a DOM node's display value and whitespace value as short codes.
 */
package com.dallator.xml.core.model.dom.save;

import org.w3c.dom.Node;

public interface StyleProvider {

	short getDisplayValue(Node node);

	//---------

	short getWhitespaceValue(Node node);

}
