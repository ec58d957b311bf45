/*
 * Declares one DOMParser-named call, parseFromString, which takes exactly two strings, the text
 * and a mime value, and returns a W3C DOM Document.
 */
package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

import org.w3c.dom.Document;

@ProtoInterface("DOMParser")
public interface ProtoDOMParser {

    @IdlParams(validCounts = 2)
	Document parseFromString(String str, String mime);

}
