/*
 * Declares one callback method that receives a SubmitResponse.
 */
package com.dallator.xml.core.ui.xhtml;

public interface ElementVisitor {
	public void accept(SubmitResponse response);
}
