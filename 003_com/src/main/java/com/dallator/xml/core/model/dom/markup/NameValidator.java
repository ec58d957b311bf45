/*
 * Declares separate name validity checks under XML rules and under HTML rules.
 */
package com.dallator.xml.core.model.dom.markup;

public interface NameValidator {

	boolean isXmlNameValid(String name);

	boolean isHtmlNameValid(String name);

}
