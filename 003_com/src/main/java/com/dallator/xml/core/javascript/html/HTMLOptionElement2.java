package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.HTMLElementProto;

/**
 * Prototype of the HTMLOptionElement interface for scripts; its members come from HTMLElementProto.
 */
@ProtoInterface("HTMLOptionElement")
public interface HTMLOptionElement2 extends HTMLElementProto {
}
