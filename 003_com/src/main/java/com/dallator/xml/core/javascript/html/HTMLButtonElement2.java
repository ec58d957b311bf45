package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.HTMLElementProto;

/**
 * Prototype of the HTMLButtonElement interface for scripts; its members come from HTMLElementProto.
 */
@ProtoInterface("HTMLButtonElement")
public interface HTMLButtonElement2 extends HTMLElementProto {
}
