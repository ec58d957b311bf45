/*
 * Maps an entity name to its character, and a character back to a name.
 */
package com.dallator.xml.core.model.dom.save;

public interface EntityConverter {

	char stringToChar(String name);

	//---------

	String charToString(char ch);

}
