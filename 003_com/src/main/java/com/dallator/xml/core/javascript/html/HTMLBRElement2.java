package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.HTMLElementProto;

/**
 * Prototype of the HTMLBRElement interface for scripts; its members come from HTMLElementProto.
 */
@ProtoInterface("HTMLBRElement")
public interface HTMLBRElement2 extends HTMLElementProto {
}
