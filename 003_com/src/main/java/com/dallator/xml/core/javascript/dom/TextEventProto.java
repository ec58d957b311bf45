/*
 * Extends the Event prototype with TextEvent initializers; only the plain variant carries
 * argument-count rules, while the namespaced one is marked nonIdl.
 */
package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

@ProtoInterface("TextEvent")
public interface TextEventProto extends EventProto {

	/**
	 * Counting parameters from zero, nullable index 3 is viewArg; this matches how the mouse and
	 * mutation initializers mark their fourth argument.
	 */
	@IdlParams(validCounts = { 1, 2, 3, 4, 5 }, nonOptionalCount = 1, nullables = {3})
	public void initTextEvent(java.lang.String typeArg,
			boolean canBubbleArg, boolean cancelableArg,
			org.w3c.dom.views.AbstractView viewArg, java.lang.String dataArg);

	@IdlParams(nonIdl = true)
	public void initTextEventNS(java.lang.String namespaceURI,
			java.lang.String typeArg, boolean canBubbleArg,
			boolean cancelableArg, org.w3c.dom.views.AbstractView viewArg,
			java.lang.String dataArg);

}
