/*
 * Declares no methods; ProtoInterface only attaches the name HTMLCollection to this empty
 * interface.
 */
package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

@ProtoInterface("HTMLCollection")
public interface ProtoHTMLCollection {

}
