package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.HTMLElementProto;

/**
 * Prototype of the HTMLStyleElement interface for scripts; its members come from HTMLElementProto.
 */
@ProtoInterface("HTMLStyleElement")
public interface HTMLStyleElement extends HTMLElementProto {
}
