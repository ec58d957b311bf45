package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.HTMLElementProto;

/**
 * Prototype of the HTMLMenuElement interface for scripts; its members come from HTMLElementProto.
 */
@ProtoInterface("HTMLMenuElement")
public interface HTMLMenuElement2 extends HTMLElementProto {
}
