/*
 * Tells, per tag name, whether an end tag is forbidden or required.
 */
package com.dallator.xml.core.model.dom.save;

public interface DTDInfo {

	boolean isEndTagForbidden(String tagName);

	//--------

	boolean isEndTagRequired(String tagName);

}
