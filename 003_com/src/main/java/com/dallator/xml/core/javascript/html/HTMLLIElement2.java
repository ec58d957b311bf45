package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.HTMLElementProto;

/**
 * Prototype of the HTMLLIElement interface for scripts; its members come from HTMLElementProto.
 */
@ProtoInterface("HTMLLIElement")
public interface HTMLLIElement2 extends HTMLElementProto {
}
