package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.HTMLElementProto;

/**
 * Prototype of the HTMLDListElement interface for scripts; its members come from HTMLElementProto.
 */
@ProtoInterface("HTMLDListElement")
public interface HTMLDListElement2 extends HTMLElementProto {
}
