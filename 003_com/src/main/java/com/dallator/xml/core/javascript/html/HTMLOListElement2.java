package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.HTMLElementProto;

/**
 * Prototype of the HTMLOListElement interface for scripts; its members come from HTMLElementProto.
 */
@ProtoInterface("HTMLOListElement")
public interface HTMLOListElement2 extends HTMLElementProto {
}
