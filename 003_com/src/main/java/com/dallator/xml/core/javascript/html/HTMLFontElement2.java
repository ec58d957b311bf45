package com.dallator.xml.core.javascript.html;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.dom.HTMLElementProto;

/**
 * Prototype of the HTMLFontElement interface for scripts; its members come from HTMLElementProto.
 */
@ProtoInterface("HTMLFontElement")
public interface HTMLFontElement2 extends HTMLElementProto {
}
